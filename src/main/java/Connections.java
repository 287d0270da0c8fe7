import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Readies the connections: the address to open, and the request before it is sent.
 */
final class Connections {

    /**
     * Returns the URL as given, or, where the system property "gateway.host" is set, the same URL
     * with its host replaced (port and path kept).
     */
    public static String resolveUrl(String url) {
        String host = System.getProperty("gateway.host");
        int start = url.indexOf("://");
        if (host == null || host.equals("") || start == -1) return url;
        start += 3;
        int end = start;
        while (end < url.length() && url.charAt(end) != ':' && url.charAt(end) != '/' && url.charAt(end) != '?') end++;
        return url.substring(0, start) + host + url.substring(end);
    }

    /**
     * Sets the request method; the request goes out when the reply is first read.
     */
    public static void prepareRequest(HttpConnection connection) throws IOException {
        connection.setRequestMethod(HttpConnection.GET);
    }
}
