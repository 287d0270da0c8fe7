/*
 * Adds, edits and deletes contacts through the app's screens and checks how they appear in the
 * send flow. The expected texts show favourites listed with a "* " prefix and spaces inside names
 * shown as non-breaking spaces. The second test checks that the contact picker fills the number
 * field, that leaving the picker keeps a typed number, and that a chosen favourite becomes the
 * recipient shown in the text box title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ContactsTest {

    static void addContact(String name, String number, boolean favorite) throws Exception {
        Ui.menu("Kontak");
        Ui.fire("Tambah");
        Ui.set("Nama:", name);
        Ui.set("Nomor:", number);
        ((ChoiceGroup) Ui.item("")).setSelectedIndex(0, favorite);
        Ui.fire("Simpan");
    }

    @Test
    public void contactsAreAddedListedModifiedAndDeleted() throws Exception {
        Ui.start();
        addContact("Ani Lestari", "0811", true);
        addContact("Budi", "0822", false);
        Ui.awaitText("|* Ani\u00a0Lestari 0811|");
        Ui.awaitText("|Budi 0822|");

        // a name with spaces is found again for modify and delete
        Ui.pick("* Ani", false);
        Ui.fire("Ubah");
        assertEquals("Ani\u00a0Lestari", ((TextField) Ui.item("Nama:")).getString());
        Ui.set("Nomor:", "0812");
        ((ChoiceGroup) Ui.item("")).setSelectedIndex(0, false);
        Ui.fire("Simpan");
        Ui.awaitText("|Ani\u00a0Lestari 0812|");
        Ui.pick("Ani", false);
        Ui.fire("Hapus");
        Ui.await(() -> Ui.describe().contains("Ani") ? null : "");
        Ui.fire("Kembali");
        Ui.pick("Kirim SMS", false);
    }

    @Test
    public void sendFlowOffersFavouritesAndThePicker() throws Exception {
        SendTest.account("EuroSMS", "Euro");
        addContact("Citra", "0833", true);
        Ui.menu("Kirim SMS");
        Ui.pick("Euro", true);
        Ui.awaitText("Citra 0833");
        Ui.fire("Kontak");
        Ui.pick("Citra", true);
        Ui.awaitText("Nomor:0833");
        Ui.set("Nomor:", "0844");
        Ui.fire("Kontak");
        Ui.fire("Kembali");
        Ui.awaitText("Nomor:0844");
        assertFalse(Ui.describe().contains("Nomor:0833"));
        // a favourite chosen is the recipient
        ChoiceGroup favorites = (ChoiceGroup) Ui.item("Favorit:");
        // Only the "Citra 0833" entry is selected in the exclusive group, so Lanjut takes the
        // favourite instead of the typed 0844.
        for (int i = 0; i < favorites.size(); i++) favorites.setSelectedIndex(i, favorites.getString(i).equals("Citra 0833"));
        Ui.fire("Lanjut");
        Ui.awaitText("Pesan ke 0833|");
    }
}
