/*
 * Prints the current epoch milliseconds, a fixed date string parsed by Timestamp.parse, the
 * current time in a 12-hour "hh" pattern, and that time one day earlier.
 */
package archive;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class converTime {
	
	public static void main(String[] args) {
		long tTime = System.currentTimeMillis();
		System.out.println(tTime+"");
		Calendar tCalendar = Calendar.getInstance();
		long tTimestamp = Timestamp.parse("2009/09/25 09:46:33");
		System.out.println(tTimestamp+"");
		SimpleDateFormat tDateFormat = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
		Date tNow = tCalendar.getTime();
		String tDateString = tDateFormat.format(tNow);
		System.out.println("a:" +tDateString);
		// Moving tCalendar back a day leaves tNow unchanged, so the last line repeats the first
		// formatted time.
		tCalendar.add(Calendar.DATE, -1);
		System.out.println(tDateFormat.format(tCalendar.getTime()));
		System.out.println("a:" +tDateFormat.format(tNow));
	}
}
