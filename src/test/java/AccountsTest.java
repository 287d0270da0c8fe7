/*
 * Adds, renames and deletes accounts through the app's screens, and checks that the account form
 * refuses an empty name, a name already taken and an empty required field. addAccount opens the
 * Account menu, picks a service, names the account, optionally fills one field, and asserts that
 * no field marked "Kosong" is on the form before saving. The first test also follows the
 * default-account setting through the first add, a rename and a delete.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountsTest {

    static void addAccountForm(String service, String name) throws Exception {
        Ui.menu("Account");
        Ui.fire("Tambah");
        Ui.pick(service, true);
        Ui.set("\nNama account:", name);
    }

    static void addAccount(String service, String name, String label, String value) throws Exception {
        addAccountForm(service, name);
        if (label != null) Ui.set(label, value);
        // a field that the service marks unused is not asked for
        assertFalse(Ui.describe(), Ui.describe().contains("Kosong"));
        Ui.fire("Simpan");
    }

    @Test
    public void accountIsAddedModifiedAndDeleted() throws Exception {
        JackSMS app = Ui.start();
        // Clearing the default makes the next account added become the default through
        // registerAccount.
        app.setSetting("account", "");
        addAccount("Vodafone-MMS", "Kantor", "Mittente", "08123");
        // nor required
        Ui.awaitText("|Kantor|");
        assertEquals("Kantor", app.getSetting("account"));

        Ui.pick("Kantor", true);
        assertTrue(Ui.describe(), Ui.describe().contains("Mittente08123"));
        Ui.set("\nNama account:", "Rumah");
        Ui.fire("Simpan");
        Ui.awaitText("Rumah");
        assertEquals("Rumah", app.getSetting("account"));

        Ui.pick("Rumah", false);
        Ui.fire("Hapus");
        Ui.await(() -> Ui.describe().contains("Rumah") ? null : "");
        assertEquals("", app.getSetting("account"));
    }

    @Test
    public void emptyTakenNameAndMissingFieldAreRefused() throws Exception {
        Ui.start();
        // The empty name is refused while the form stays open, so the same form is then completed
        // and saved as "Ganda".
        addAccount("Vodafone-SMS", "", null, null);
        Ui.awaitText("Nama account kosong.");
        Ui.dismiss();
        Ui.set("\nNama account:", "Ganda");
        Ui.set("Username", "u");
        Ui.set("Password", "p");
        Ui.set("Sim", "s");
        Ui.fire("Simpan");
        Ui.awaitText("Ganda");

        // Saving a second "Ganda" is refused; after the rename, the emptied Username field is
        // reported as "AreaUsername Kosong.".
        addAccount("Vodafone-SMS", "Ganda", "Username", "u");
        Ui.awaitText("sudah digunakan");
        Ui.dismiss();
        Ui.set("\nNama account:", "Ganda 2");
        Ui.set("Username", "");
        Ui.fire("Simpan");
        Ui.awaitText("AreaUsername Kosong.");
        Ui.dismiss();
        // Going back twice leaves without saving, so "Ganda 2" must not appear.
        Ui.fire("Kembali");
        Ui.fire("Kembali");
        assertFalse(Ui.describe().contains("Ganda 2"));
    }
}
