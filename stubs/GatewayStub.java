/*
 * Stand-in for the SMS gateway's servers, which can't be had here. It follows the protocol that
 * the app speaks: HTTP on port 80 (send, image code, poll, update, connection test), the live
 * receiver on 5551 and the direct sender on 5552. Users, settings and the service list come from
 * the data files beside it. Run alone, or with a MIDlet class name to start it in the emulator
 * window pointed at this stand-in.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

public class GatewayStub {
    // stock message indexes of the app's table
    static final int SENT = 0, EMPTY = 1, BAD_RECIPIENT = 2, BAD_CODE = 3, BAD_LOGIN = 4, NO_SESSION = 6;

    final Properties users = new Properties();
    final Properties settings = new Properties();
    final Map<String, List<String>> inboxes = new HashMap<>();
    final Map<String, OutputStream> live = new HashMap<>();
    final Map<String, String[]> sessions = new HashMap<>();
    final List<String> outbox = new ArrayList<>();
    final Random random = new Random();
    String lastCode;
    private ServerSocket httpServer, liveServer, directServer;
    private final List<Thread> acceptors = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        new GatewayStub().start();
        if (args.length > 0) {
            System.setProperty("gateway.host", "localhost");
            TabKeepingHttp.register();
            org.microemu.app.Main.main(new String[] {args[0]});
        }
    }

    public void start() throws IOException {
        try (InputStream in = new FileInputStream("stubs/users.properties")) {
            users.load(in);
        }
        try (InputStream in = new FileInputStream("stubs/gateway.properties")) {
            settings.load(in);
        }
        httpServer = listen(80, 'h');
        liveServer = listen(5551, 'l');
        directServer = listen(5552, 'd');
    }

    public synchronized void stop() {
        close(httpServer);
        close(liveServer);
        close(directServer);
        for (OutputStream out : live.values()) close(out);
        live.clear();
        // a port is free only once its acceptor has left accept()
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    private ServerSocket listen(int port, char kind) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket, kind));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        acceptors.add(acceptor);
        return server;
    }

    boolean login(String user, String password) {
        return user != null && password != null && password.equals(users.getProperty(user));
    }

    // ---- sending ----

    /** Handles a J-R request; returns {status, message[, param]} or {"2", session, code} for an image code. */
    synchronized String[] request(String header) {
        String[] f = header.split("\t", -1);
        if (f[0].equals("1") && f.length >= 4) {
            String[] held = sessions.get(f[3]);
            if (held == null) return new String[] {"0", "" + NO_SESSION};
            if (!held[0].equals(f[2].trim())) return new String[] {"0", "" + BAD_CODE};
            sessions.remove(f[3]);
            return deliver(held[1], held[2], held[3]);
        }
        if (!f[0].equals("0") || f.length < 7) return new String[] {"0", "" + EMPTY};
        String to = f[1].trim(), from = f[2], service = f[4], text = f[6].trim();
        if (text.isEmpty()) return new String[] {"0", "" + EMPTY};
        if (!to.matches("\\+?[0-9]{3,15}") && !users.containsKey(to)) return new String[] {"0", "" + BAD_RECIPIENT, to};
        if (Arrays.asList(settings.getProperty("code.services", "").split(",")).contains(service)) {
            String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            lastCode = "" + (10000 + random.nextInt(90000));
            sessions.put(session, new String[] {lastCode, from, to, text});
            return new String[] {"2", session, lastCode};
        }
        return deliver(from, to, text);
    }

    /** To a known user's inbox (or live connection), else to the outbox. */
    synchronized String[] deliver(String from, String to, String text) {
        if (users.containsKey(to)) {
            OutputStream out = live.get(to);
            try {
                if (out == null) throw new IOException();
                out.write(("R " + from + "\t" + text + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                live.remove(to);
                inboxes.computeIfAbsent(to, k -> new ArrayList<>()).add(from + "\t" + text);
            }
        } else {
            String line = from + " -> " + to + ": " + text;
            outbox.add(line);
            System.out.println("outbox: " + line);
            try (FileWriter w = new FileWriter(settings.getProperty("outbox", "outbox.txt"), true)) {
                w.write(line + "\n");
            } catch (IOException e) {
                System.out.println("outbox file: " + e);
            }
        }
        return new String[] {"1", "" + SENT, to};
    }

    byte[] codeImage(String code) throws IOException {
        // seven segments a digit: top, upper left, upper right, middle, lower left, lower right, bottom
        String[] segments = {"1110111", "0010010", "1011101", "1011011", "0111010", "1101011", "1101111", "1010010", "1111111", "1111011"};
        BufferedImage image = new BufferedImage(20 * code.length() + 10, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            String s = segments[code.charAt(i) - '0'];
            int x = 8 + 20 * i, y = 6;
            if (s.charAt(0) == '1') g.fillRect(x, y, 12, 3);
            if (s.charAt(1) == '1') g.fillRect(x, y, 3, 14);
            if (s.charAt(2) == '1') g.fillRect(x + 9, y, 3, 14);
            if (s.charAt(3) == '1') g.fillRect(x, y + 12, 12, 3);
            if (s.charAt(4) == '1') g.fillRect(x, y + 12, 3, 14);
            if (s.charAt(5) == '1') g.fillRect(x + 9, y + 12, 3, 14);
            if (s.charAt(6) == '1') g.fillRect(x, y + 24, 12, 3);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- HTTP ----

    /** Reads one request (its headers are kept as sent: tabs and all) and answers it. */
    private void handleHttp(InputStream in, OutputStream out) throws IOException {
        String requestLine = TabKeepingHttp.readLine(in);
        if (requestLine == null) return;
        Map<String, String> headers = new HashMap<>();
        String line;
        while ((line = TabKeepingHttp.readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        String target = requestLine.split(" ")[1];
        String query = target.indexOf('?') == -1 ? "" : target.substring(target.indexOf('?') + 1);
        Map<String, String> q = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String jr = headers.get("j-r");
        String action = q.getOrDefault("action", "");
        StringBuilder extra = new StringBuilder();
        if (action.equals("Receive")) {
            String[] login = (jr == null ? "" : jr).split("\t", -1);
            if (login.length < 2 || !login(login[0], login[1])) {
                reply(out, "text/plain", "", "KO".getBytes());
                return;
            }
            List<String> waiting;
            synchronized (this) {
                waiting = inboxes.remove(login[0]);
            }
            if (waiting == null || waiting.isEmpty()) {
                reply(out, "text/plain", "", "0".getBytes());
                return;
            }
            for (int i = 0; i < waiting.size(); i++) extra.append(i).append(": ").append(waiting.get(i)).append("\r\n");
            reply(out, "text/plain", extra.toString(), ("OK " + waiting.size()).getBytes());
        } else if (action.equals("Update")) {
            List<String> have = Arrays.asList(q.getOrDefault("s", "").split(","));
            StringBuilder body = new StringBuilder();
            for (String service : Files.readAllLines(Paths.get("stubs/services.txt"), StandardCharsets.UTF_8)) {
                if (!service.trim().isEmpty() && !have.contains(service.substring(0, service.indexOf('|')))) body.append(service).append('\n');
            }
            String newest = settings.getProperty("version");
            if (!newest.equals(q.get("v"))) extra.append("J-V: ").append(newest).append("\r\n");
            reply(out, "text/plain", extra.toString(), (body.length() == 0 ? "OK" : body.toString()).getBytes(StandardCharsets.UTF_8));
        } else if (jr == null) {
            reply(out, "text/plain", "", "OK".getBytes());
        } else {
            String[] result = request(jr);
            if (result[0].equals("2")) reply(out, "image/png", "J-S: " + result[1] + "\r\n", codeImage(result[2]));
            else reply(out, "text/plain", "", String.join("\t", result).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(OutputStream out, String type, String headers, byte[] body) throws IOException {
        String head = "HTTP/1.1 200 OK\r\nContent-type: " + type + "\r\nContent-Length: " + body.length + "\r\n" + headers + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    // ---- sockets ----

    private void serve(Socket socket, char kind) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            if (kind == 'h') {
                handleHttp(in, out);
                return;
            }
            String line = TabKeepingHttp.readLine(in);
            if (line == null) return;
            if (kind == 'd') {
                String[] result = request(line);
                if (result[0].equals("2")) {
                    byte[] png = codeImage(result[2]);
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    all.write(("2\t" + png.length + "\t" + result[1] + "\n").getBytes());
                    all.write(png);
                    out.write(all.toByteArray());
                } else {
                    out.write((String.join("\t", result) + "\n").getBytes(StandardCharsets.UTF_8));
                }
                out.flush();
                return;
            }
            String[] login = line.startsWith("ID ") ? line.substring(3).split("\t", -1) : new String[0];
            if (login.length < 2 || !login(login[0], login[1])) {
                out.write("E Username atau password salah.\n".getBytes());
                return;
            }
            String user = login[0];
            List<String> waiting;
            synchronized (this) {
                out.write("W\n".getBytes());
                live.put(user, out);
                waiting = inboxes.remove(user);
            }
            if (waiting != null) {
                for (String m : waiting) deliver(m.substring(0, m.indexOf('\t')), user, m.substring(m.indexOf('\t') + 1));
            }
            while ((line = TabKeepingHttp.readLine(in)) != null) {
                String[] f = line.split("\t", 3);
                if (f.length == 3 && f[0].equals("S")) deliver(user, f[1], f[2]);
            }
            synchronized (this) {
                if (live.get(user) == out) live.remove(user);
            }
        } catch (IOException e) {
            // the peer went away
        }
    }
}
