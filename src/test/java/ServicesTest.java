/*
 * Exercises the service list reached from Account: adding, showing, editing and deleting a
 * service, the limits on a service an account uses, and refusal of forms with a bad URL or no
 * description. fillForm fills every field with a fixed ID, length and data labels, so each test
 * varies only the name, URL and description. addService adds a service and waits until the list
 * shows it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServicesTest {

    static void openServices() throws Exception {
        Ui.start();
        Ui.menu("Account");
        Ui.fire("Daftar layanan");
    }

    static void fillForm(String name, String url, String description) throws Exception {
        Ui.set("Nama layanan:", name);
        Ui.set("ID:", "77");
        Ui.set("Panjang maksimum SMS:", "100");
        Ui.set("URL:", url);
        // The data labels are what the account form asks for; the test below expects "Kosong" to
        // be left out.
        Ui.set("Data n.1:", "Nomor");
        Ui.set("Data n.2:", "Sandi");
        Ui.set("Data n.3:", "Kosong");
        Ui.set("Deskripsi:", description);
    }

    static void addService(String name) throws Exception {
        openServices();
        Ui.fire("Tambah");
        fillForm(name, "http://gerbang.example/", "Uji");
        Ui.fire("Simpan");
        // pick fails by timeout if the new name never appears in the list.
        Ui.pick(name, false);
    }

    @Test
    public void serviceIsAddedShownModifiedAndDeleted() throws Exception {
        addService("Gerbang");
        // Selecting the entry opens the service's details.
        Ui.pick("Gerbang", true);
        Ui.awaitText("Data 1: Nomor");
        Ui.fire("Ubah");
        Ui.set("URL:", "http://gerbang.example/");
        Ui.set("Panjang maksimum SMS:", "90");
        Ui.fire("Simpan");
        Ui.pick("Gerbang", true);
        Ui.awaitText("Panjang SMS: 90");
        Ui.fire("Kembali");
        Ui.pick("Gerbang", false);
        Ui.fire("Hapus");
        // The wait ends once no text on the screen contains the name.
        Ui.await(() -> Ui.describe().contains("Gerbang") ? null : "");
    }

    @Test
    public void serviceUsedByAnAccountKeepsItsNameAndRecord() throws Exception {
        addService("Jalur");
        // The account J1 uses the new service, which ties the two together.
        AccountsTest.addAccountForm("Jalur", "J1");
        // the account form asks for the service's own data labels
        String form = Ui.describe();
        assertTrue(form, form.contains("Nomor") && form.contains("Sandi") && !form.contains("Kosong"));
        Ui.set("Nomor", "0812");
        Ui.set("Sandi", "x");
        Ui.fire("Simpan");
        Ui.awaitText("J1");

        openServices();
        Ui.pick("Jalur", false);
        Ui.fire("Hapus");
        // A service that an account uses cannot be deleted.
        Ui.awaitText("hapus dulu semua account");
        Ui.dismiss();
        Ui.pick("Jalur", false);
        Ui.fire("Ubah");
        Ui.set("Nama layanan:", "Jalur Baru");
        Ui.set("URL:", "http://gerbang.example/");
        Ui.fire("Simpan");
        // The service cannot be renamed either, and the list keeps the old name.
        Ui.awaitText("gak bisa mengubah nama");
        openServices();
        assertFalse(Ui.describe().contains("Jalur Baru"));
        Ui.pick("Jalur", false);
    }

    @Test
    public void missingOrInvalidFieldsAreRefused() throws Exception {
        openServices();
        Ui.fire("Tambah");
        // An ftp URL is refused in the same way as an empty one.
        fillForm("Cacat", "ftp://x", "Uji");
        Ui.fire("Simpan");
        Ui.awaitText("URL kosong ato gak valid");
        Ui.dismiss();
        // With a valid URL and no description, the form is still refused.
        fillForm("Cacat", "http://x/", "");
        Ui.fire("Simpan");
        Ui.awaitText("Gak ada deskripsi.");
        openServices();
        // Neither refused form was saved.
        assertFalse(Ui.describe().contains("Cacat"));
    }
}
