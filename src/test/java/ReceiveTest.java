/*
 * Checks receiving, both by polling the inbox over HTTP and over the live connection on port 5551,
 * where a raw socket acts as a second user. login writes the credentials straight into the app's
 * settings, and poll opens the inbox and fires the receive command. Messages given to
 * Ui.gateway.deliver before a poll wait in the gateway until that poll takes them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class ReceiveTest {

    static void login(String user, String password) throws Exception {
        Ui.start();
        Ui.app.setSetting("username", user);
        Ui.app.setSetting("password", password);
    }

    static void poll() throws Exception {
        Ui.menu("Kotak masuk");
        Ui.fire("Terima");
    }

    @Test
    public void pollingShowsEachMessageThenTheCount() throws Exception {
        login("alice", "rahasia");
        Ui.gateway.deliver("budi", "alice", "Halo satu");
        Ui.gateway.deliver("budi", "alice", "Halo dua");
        poll();
        // Each message appears as its own alert of sender and text, in delivery order; dismissing
        // one alert shows the next, and the count comes last.
        Ui.awaitText("budi\nHalo satu");
        Ui.dismiss();
        Ui.awaitText("budi\nHalo dua");
        Ui.dismiss();
        Ui.awaitText("Laporan: Diterima 2Pesan");
    }

    @Test
    public void pollingReportsBadLoginAndNothingWaiting() throws Exception {
        // A wrong password makes the gateway answer KO, which should appear as the login error.
        login("alice", "salah");
        poll();
        Ui.awaitText("username atau password tidak valid");
        login("alice", "rahasia");
        poll();
        // The gateway answers "0" when the inbox holds nothing, and the report shows that as
        // empty.
        Ui.awaitText("Laporan: Kode pesan kosong");
    }

    @Test
    public void liveConnectionReceivesRepliesAndReportsItsLoss() throws Exception {
        login("alice", "rahasia");
        Ui.menu("Koneksi langsung");
        Ui.awaitText("Koneksi: Ok");
        // budi logs in on the live port, and a "W" line acknowledges the login.
        try (Socket budi = new Socket("127.0.0.1", 5551)) {
            OutputStream out = budi.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(budi.getInputStream(), "UTF-8"));
            out.write("ID budi\tsandi\n".getBytes());
            assertEquals("W", in.readLine());
            // An S line with recipient and text goes to alice, whom the gateway reaches over her
            // open live stream.
            out.write("S\talice\tHalo live\n".getBytes());
            Ui.awaitText("Da: budi\nHalo live");
            Ui.dismiss();
            Ui.fire("Balas");
            Ui.awaitText("Kepada: budi");
            Ui.set("Pesan:", "Balik");
            Ui.fire("Kirim");
            // The reply reaches budi as an R line carrying the sender and the text.
            assertEquals("R alice\tBalik", in.readLine());
        }
        Ui.fire("Keluar");
        // The message received live is still listed in the inbox after the connection screen is
        // left.
        Ui.menu("Kotak masuk");
        Ui.awaitText("Da: budi\nHalo live");

        // Stopping the gateway closes alice's live stream, and the app must report the loss.
        Ui.gateway.stop();
        Ui.awaitText("Koneksi terputus");
        // A fresh gateway is started for the tests that follow.
        Ui.startGateway();
    }

    @Test
    public void liveConnectionShowsTheServerErrorLineAndAFailedConnect() throws Exception {
        login("alice", "salah");
        Ui.menu("Koneksi langsung");
        // The gateway answers a bad login with an E line and closes the socket.
        Ui.awaitText("Koneksi terputus");
        Ui.dismiss();
        // Under the alert, the receiving screen shows the server's error text.
        assertTrue(Ui.describe(), Ui.awaitText("Username atau password salah.").startsWith("Menerima pesan|"));

        Ui.gateway.stop();
        try {
            Ui.menu("Koneksi langsung");
            Ui.awaitText("Koneksi: Gagal");
            // The pause gives the receiver time to settle before the flag is checked.
            Thread.sleep(500);
            assertFalse("no connection, so the receiver is not active", Ui.app.receiverActive);
        } finally {
            Ui.startGateway();
        }
    }
}
