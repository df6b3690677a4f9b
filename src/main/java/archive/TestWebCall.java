/*
 * Sends a GET request with an empty parameter map through WebApplicationAgent.HttpMessage to one
 * fixed URL. It prints the response's content type, date, status code and message, then the input
 * stream object itself rather than its content. If the request fails, the error is printed and the
 * four values keep their initial null or 0.
 */
package archive;

import com.dsc.nana.services.tool_agent.WebApplicationAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.TreeMap;

public class TestWebCall {
	public static void main(String[] args) {
		String tContentType = null;
		Date tDate = null;
		int tResCode = 0;
		String tResMeg = null;
		
		HttpURLConnection tHttpURLConn = null;
		
		try {
			URL tURL = new URL("http://www.google.com.tw/");
			WebApplicationAgent.HttpMessage tHttpMsg = new WebApplicationAgent.HttpMessage(tURL);
			tHttpURLConn = tHttpMsg.sendGetMessage1(new TreeMap<String, String>());
			
			tContentType = tHttpURLConn.getContentType();
			// getDate gives milliseconds since the epoch, or 0 when the response has no Date
			// header, so a missing header prints as the epoch.
			tDate = new Date(tHttpURLConn.getDate());
			tResCode = tHttpURLConn.getResponseCode();
			tResMeg = tHttpURLConn.getResponseMessage();
			
		} catch (Exception e) {
			System.out.println(new StringBuilder().append("Error occurred.")
					.append(e.getMessage()).toString());
		}

		System.out.println(new StringBuilder().append("Content Type: ")
				.append(tContentType).toString());
		System.out.println(new StringBuilder().append("Date: ")
				.append(tDate).toString());
		System.out.println(new StringBuilder().append("Response Code: ")
				.append(tResCode).toString());
		System.out.println(new StringBuilder().append("Response Message: ")
				.append(tResMeg).toString());
		
        InputStream tInputStream;
		try {
			tInputStream = tHttpURLConn.getInputStream();
			System.out.println(tInputStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
     }
}
