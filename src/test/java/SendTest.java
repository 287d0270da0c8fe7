/*
 * Covers sending by HTTP and over the direct socket on port 5552, including the image code some
 * services ask for, refused messages, and lost or silent servers. account reuses an existing
 * account or creates one with the alice/rahasia login, and compose walks the send screens to the
 * text box and fills it. Tests that stop Ui.gateway start a new one in finally, because later
 * tests depend on it. directReply takes port 5552 for one scripted answer once the stopped gateway
 * has released it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SendTest {

    /** Makes sure an account of this name exists for the service. */
    static void account(String service, String name) throws Exception {
        Ui.start();
        Ui.menu("Account");
        // Waiting for the account list makes the check below read that list rather than the menu.
        Ui.await(() -> Ui.current() instanceof javax.microedition.lcdui.List ? "" : null);
        // The bars match one whole entry, so an account whose name merely starts with this name
        // does not count.
        if (Ui.describe().contains("|" + name + "|")) return;
        AccountsTest.addAccountForm(service, name);
        Ui.set("Username", "alice");
        Ui.set("Password", "rahasia");
        Ui.fire("Simpan");
        Ui.awaitText("|" + name + "|");
    }

    static void compose(String account, String to, String text) throws Exception {
        Ui.menu("Kirim SMS");
        Ui.pick(account, true);
        Ui.set("Nomor:", to);
        // Lanjut leads to the text box, and compose sets its text directly once the box shows.
        Ui.fire("Lanjut");
        ((TextBox) Ui.await(() -> Ui.current() instanceof TextBox ? Ui.current() : null)).setString(text);
    }

    @Test
    public void sendOverHttpIsReportedAndKeepsTheAccount() throws Exception {
        account("EuroSMS", "Euro");
        // Clearing the stored account lets the last assertion show that sending stores the account
        // that was used.
        Ui.app.setSetting("account", "");
        compose("Euro", "0811", "Halo http");
        Ui.fire("Kirim");
        // the stock message with the recipient as its param
        String report = Ui.awaitText("Laporan: SMS terkirim ke 0811.");
        // The report starts with its title and then the time taken, in seconds.
        assertTrue(report, report.startsWith("SMS terkirim|Waktu: ") && report.contains(" detik"));
        // The gateway's outbox records each message as "sender -> recipient: text".
        assertTrue(Ui.gateway.outbox.contains("alice -> 0811: Halo http"));
        assertEquals("Euro", Ui.app.getSetting("account"));
        // Kembali is expected to return to an emptied text box.
        Ui.fire("Kembali");
        assertEquals("", ((TextBox) Ui.current()).getString());
    }

    @Test
    public void sendOverTheDirectSocketIsReported() throws Exception {
        account("EuroSMS", "Euro");
        // "é" takes two bytes: the request goes out by its length in bytes, not in characters
        compose("Euro", "0812", "Halo langsung dari kafé");
        Ui.fire("Kirim langsung");
        Ui.awaitText("Laporan: SMS terkirim ke 0812.");
        assertTrue(Ui.gateway.outbox.contains("alice -> 0812: Halo langsung dari kafé"));
    }

    /** In the stand-in's place, answers one direct request with these pieces, a pause after each. */
    static Thread directReply(byte[]... pieces) throws Exception {
        // The port can be bound only after the gateway has been stopped, so this waits until
        // binding succeeds.
        ServerSocket server = Ui.listen(5552);
        Thread reply = new Thread(() -> {
            // The try closes both sockets once all pieces are written, and the app sees that close
            // as the end of the reply.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                // The request line is read and dropped before answering.
                TabKeepingHttp.readLine(socket.getInputStream());
                for (byte[] piece : pieces) {
                    socket.getOutputStream().write(piece);
                    socket.getOutputStream().flush();
                    // The pause after each piece makes the app receive the reply in separate
                    // chunks.
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                // the test waits in vain and says so
            }
        });
        reply.start();
        return reply;
    }

    @Test
    public void directReplyEndingEarlyOrInPiecesIsRead() throws Exception {
        account("EuroSMS", "Euro");
        // Stopping the gateway frees port 5552 for directReply.
        Ui.gateway.stop();
        try {
            // A status and one field arrive with no newline before the socket closes.
            directReply("1\t0".getBytes());
            compose("Euro", "0818", "Tanpa akhir baris");
            Ui.fire("Kirim langsung");
            // The unfinished line is reported as a read error, and after that as no reply.
            Ui.awaitText("Kesalahan membaca");
            Ui.dismiss();
            Ui.awaitText("Gak ada respon.");

            // This is a real code image, sent as a header line with its byte length and session,
            // followed by the image in two halves.
            byte[] png = Ui.gateway.codeImage("12345");
            byte[] head = ("2\t" + png.length + "\tsesi\n").getBytes();
            // For a 400-byte image, the first piece holds the header plus bytes 0 to 199, and the
            // second piece holds bytes 200 to 399.
            byte[] first = Arrays.copyOf(head, head.length + png.length / 2);
            System.arraycopy(png, 0, first, head.length, png.length / 2);
            Thread reply = directReply(first, Arrays.copyOfRange(png, png.length / 2, png.length));
            compose("Euro", "0819", "Gambar sepotong-sepotong");
            Ui.fire("Kirim langsung");
            // The code form showing up is the sign that the split reply was read.
            Ui.item("Codice:");
            // Waiting for the reply thread, which closes its server socket, lets the new gateway
            // bind port 5552.
            reply.join(5000);
        } finally {
            Ui.startGateway();
        }
    }

    @Test
    public void refusedMessageIsReportedOnBothSenders() throws Exception {
        account("EuroSMS", "Euro");
        // The text is not a phone number, so the gateway refuses it and names the bad recipient.
        compose("Euro", "bukan-nomor", "Halo");
        Ui.fire("Kirim");
        Ui.awaitText("Kirim SMS: Gagal|\nLaporan: Nomor tujuan bukan-nomor tidak valid.");
        // A text of a single space is reported as an empty message.
        compose("Euro", "0813", " ");
        Ui.fire("Kirim langsung");
        Ui.awaitText("Mengirim SMS: Gagal|\nLaporan: Pesan kosong.");
    }

    @Test
    public void imageCodeIsAskedAndConfirmedOnBothSenders() throws Exception {
        account("Vodafone-SMS", "Voda");
        compose("Voda", "0814", "Pakai kode");
        Ui.fire("Kirim");
        Ui.item("Kode:");
        // lastCode is the code the gateway drew most recently, so the test can type it in.
        Ui.set("Kode:", Ui.gateway.lastCode);
        Ui.fire("Conferma");
        Ui.awaitText("Laporan: SMS terkirim ke 0814.");

        compose("Voda", "0815", "Kode langsung");
        Ui.fire("Kirim langsung");
        // The direct sender's code field has a different label from the HTTP one.
        Ui.item("Codice:");
        Ui.set("Codice:", Ui.gateway.lastCode);
        Ui.fire("Conferma");
        Ui.awaitText("Laporan: SMS terkirim ke 0815.");
        assertTrue(Ui.gateway.outbox.contains("alice -> 0815: Kode langsung"));
    }

    @Test
    public void emptyAndWrongCodesAreRefused() throws Exception {
        account("Vodafone-SMS", "Voda");
        compose("Voda", "0816", "Kode salah");
        Ui.fire("Kirim");
        Ui.item("Kode:");
        // An empty code is refused with a prompt, and the code form stays open for another try.
        Ui.fire("Conferma");
        Ui.awaitText("Kodenya masukin donk boz..");
        Ui.dismiss();
        // The gateway draws codes from 10000 to 99999, so "00000" never matches.
        Ui.set("Kode:", "00000");
        Ui.fire("Conferma");
        Ui.awaitText("Laporan: Kode optik salah.");
        // The refused code means nothing for this text reached the outbox.
        assertTrue(Ui.gateway.outbox.stream().noneMatch(l -> l.endsWith("Kode salah")));
    }

    @Test
    public void noReplyIsTriedThreeTimesAndNoGatewayIsAConnectionError() throws Exception {
        account("EuroSMS", "Euro");
        Ui.gateway.stop();
        try {
            compose("Euro", "0817", "Tanpa server");
            Ui.fire("Kirim");
            // With nothing listening on port 80, the connection fails outright.
            Ui.awaitText("Kesalahan koneksi ke server.");

            AtomicInteger tries = new AtomicInteger();
            // This server on port 80 answers 200 with no body and counts each request it gets.
            HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 10);
            silent.createContext("/", ex -> {
                tries.incrementAndGet();
                ex.sendResponseHeaders(200, -1);
                ex.close();
            });
            silent.start();
            try {
                compose("Euro", "0817", "Tanpa jawaban");
                Ui.fire("Kirim");
                Ui.awaitText("Tidak ada respon");
                // The app is expected to ask three times before reporting no reply.
                assertEquals(3, tries.get());
            } finally {
                silent.stop(0);
            }
        } finally {
            Ui.startGateway();
        }
    }
}
