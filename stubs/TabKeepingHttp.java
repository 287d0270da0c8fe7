/*
 * Stand-in for a phone's HTTP client inside the emulator host. MicroEmulator hands HTTP to the
 * JDK's client, which turns every tab in a reply header into a space; a phone passes headers on
 * as sent, and the gateway's poll reply carries its messages as tab-separated header values.
 * This plain HTTP/1.0 client keeps them whole. The stand-in's launcher and the tests register it
 * for "http" before the emulator starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TabKeepingHttp extends HttpURLConnection {
    private static boolean registered;
    private final Map<String, String> request = new LinkedHashMap<>();
    private final List<String[]> headers = new ArrayList<>();
    private byte[] body;

    /** Makes new http URLs open through this client; once a JVM. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
            protected URLConnection openConnection(URL u) {
                return new TabKeepingHttp(u);
            }
        });
    }

    TabKeepingHttp(URL url) {
        super(url);
    }

    public void setRequestProperty(String key, String value) {
        request.put(key, value);
    }

    public String getRequestProperty(String key) {
        return request.get(key);
    }

    public void connect() throws IOException {
        if (connected) return;
        try (Socket socket = new Socket(url.getHost(), url.getPort() == -1 ? 80 : url.getPort())) {
            StringBuilder head = new StringBuilder(method + " " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n");
            for (Map.Entry<String, String> e : request.entrySet()) head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = readLine(in);
            if (status == null) throw new IOException("no reply");
            headers.add(new String[] {null, status});
            String[] parts = status.split(" ", 3);
            responseCode = Integer.parseInt(parts[1]);
            responseMessage = parts.length > 2 ? parts[2] : "";
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) data.write(buffer, 0, n);
            body = data.toByteArray();
        }
        connected = true;
    }

    /** One line without its CR LF; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c == -1) return line.size() == 0 ? null : line.toString("UTF-8");
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    private String[] header(int n) {
        try {
            connect();
        } catch (IOException e) {
            return null;
        }
        return n < headers.size() ? headers.get(n) : null;
    }

    public String getHeaderFieldKey(int n) {
        String[] h = header(n);
        return h == null ? null : h[0];
    }

    public String getHeaderField(int n) {
        String[] h = header(n);
        return h == null ? null : h[1];
    }

    public String getHeaderField(String name) {
        for (int i = 1; header(i) != null; i++) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) return headers.get(i)[1];
        }
        return null;
    }

    public int getResponseCode() throws IOException {
        connect();
        return responseCode;
    }

    public InputStream getInputStream() throws IOException {
        connect();
        return new ByteArrayInputStream(body);
    }

    public void disconnect() {
    }

    public boolean usingProxy() {
        return false;
    }
}
