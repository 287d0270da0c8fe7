/*
 * Covers the service update and the connection test against the gateway. An update adds the
 * services missing from the request once and reports a newer version. The connection test checks
 * HTTP and the direct socket, closes the socket it opens, and reports an error for each check when
 * the gateway is stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class UpdateTest {

    @Test
    public void updateAddsNewServicesOnceAndShowsTheNewVersion() throws Exception {
        Ui.start();
        Ui.menu("Update layanan");
        String form = Ui.awaitText("Hasil: ");
        assertTrue(form, form.contains("Layanan baru: Kirim-Bebas") && form.contains("Layanan baru: Pesan-Kilat"));
        assertTrue(form, form.contains("Hasil: Telah ditambahkan 2 Layanan baru.") && form.contains("Versi baru: 1.1"));
        // The gateway leaves out services the request already names, so a second update finds
        // nothing new.
        Ui.menu("Update layanan");
        Ui.awaitText("Hasil: Tidak ada layanan baru yang tersedia.");
        // a service added this way serves a new account
        AccountsTest.addAccount("Kirim-Bebas", "Bebas", "Username", "alice");
        Ui.awaitText("|Bebas|");
    }

    @Test
    public void connectionTestReportsBothConnections() throws Exception {
        Ui.start();
        Ui.menu("Tes koneksi");
        Ui.awaitText("Koneksi http berfungsi");
        Ui.awaitText("Koneksi langsung berfungsi");
    }

    @Test
    public void connectionTestClosesTheDirectSocket() throws Exception {
        Ui.start();
        Ui.gateway.stop();
        // Listening on the direct port in the gateway's place shows what the connection test does
        // with its socket.
        try (ServerSocket direct = Ui.listen(5552)) {
            direct.setSoTimeout(10000);
            Ui.menu("Tes koneksi");
            try (Socket socket = direct.accept()) {
                socket.setSoTimeout(5000);
                // A read of -1 means the app closed its side without sending anything.
                assertEquals(-1, socket.getInputStream().read());
            }
            Ui.awaitText("Koneksi langsung berfungsi");
        } finally {
            Ui.startGateway();
        }
    }

    @Test
    public void withoutTheGatewayEachCheckReportsItsError() throws Exception {
        Ui.start();
        Ui.gateway.stop();
        try {
            Ui.menu("Tes koneksi");
            // With the gateway down, both checks report the connection error, the HTTP check
            // first.
            String form = Ui.awaitText("Tes koneksi langsung\n|Error: Error selama koneksi");
            assertTrue(form, form.startsWith("Tes koneksi|Tes koneksi HTTP\n|Error: Error selama koneksi"));
            Ui.menu("Update layanan");
            // The update screen reports the failure in its title.
            Ui.awaitText("Update: Gagal|\nHasil: ");
        } finally {
            Ui.startGateway();
        }
    }
}
