/*
 * Stand-in for the BPM product's com.dsc.nana.services.tool_agent.WebApplicationAgent:
 * only the nested HttpMessage the tools call. It sends a GET with the map as its query.
 */
package com.dsc.nana.services.tool_agent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class WebApplicationAgent {

    public static class HttpMessage {
        private URL url;

        public HttpMessage(URL pURL) {
            url = pURL;
        }

        public HttpURLConnection sendGetMessage1(TreeMap<String, String> pParameters) throws IOException {
            StringBuilder tQuery = new StringBuilder();
            Iterator<Map.Entry<String, String>> tEntries = pParameters.entrySet().iterator();
            while (tEntries.hasNext()) {
                Map.Entry<String, String> tEntry = tEntries.next();
                tQuery.append(tQuery.length() == 0 ? "?" : "&").append(URLEncoder.encode(tEntry.getKey(), "UTF-8"))
                        .append("=").append(URLEncoder.encode(tEntry.getValue(), "UTF-8"));
            }
            HttpURLConnection tConnection = (HttpURLConnection) new URL(url.toString() + tQuery).openConnection();
            tConnection.setRequestMethod("GET");
            tConnection.connect();
            return tConnection;
        }
    }
}
