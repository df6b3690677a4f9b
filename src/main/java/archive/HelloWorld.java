/*
 * Prints three demo values: a string without its leading semicolon, a rounded decimal sum, and the
 * text before "$".
 */
package archive;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class HelloWorld {
	
	public static void main(String[] args) {
		String t = ";Hello World";
		if(t.startsWith(";"))
			t = t.substring(1, t.length());
		System.out.println(t + "");
		NumberFormat.getInstance();
		float tFloat = new Float("4.5").floatValue();
		double tDf = tFloat * 0.03;
		double tDouble = new Double("2.3").doubleValue();
		BigDecimal tBigDecimal = new BigDecimal(tDouble+tDf);
		tBigDecimal.setScale(3, 2);
		// Mode 2 is BigDecimal.ROUND_CEILING, so the sum of 2.3 and about 0.135 is rounded up to
		// three decimals.
		System.out.println(tBigDecimal.setScale(3, 2).doubleValue() + "");
		String tSr = "廣告網$3000";
		int tIndex = tSr.indexOf("$");
		System.out.println(tSr.substring(0,tIndex) + "");
	}

}
