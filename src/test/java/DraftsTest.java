/*
 * Drives the MIDlet's draft screens through the Ui helpers as a user would. It covers adding,
 * editing, using and deleting drafts, cutting a long draft to the service's length, and telling
 * apart drafts whose texts overlap. The MIDlet and its in-memory record stores stay alive between
 * tests, so a test can find drafts and accounts left by earlier ones. SendTest.account creates the
 * EuroSMS account only when it is missing.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class DraftsTest {
    /**
     * At more than 25 characters, the draft list is expected to show its first 25 characters
     * followed by "...", which is what the picks below look for.
     */
    static final String LONG = "Rapat dipindah ke hari Jumat jam tiga sore";

    @Test
    public void draftsAreAddedModifiedUsedAndDeleted() throws Exception {
        SendTest.account("EuroSMS", "Euro");
        Ui.menu("Draf");
        Ui.fire("Tambah");
        Ui.set("Teks:", LONG);
        Ui.fire("Simpan");
        // the list shortens it, and the shortened entry is found again
        Ui.pick(LONG.substring(0, 25) + "...", false);
        Ui.fire("Ubah");
        Ui.set("Teks:", LONG + " ya");
        Ui.fire("Simpan");
        Ui.pick(LONG.substring(0, 25) + "...", false);
        // Pakai sends the draft onward: an account is picked and a number given, and the text box
        // then holds the edited draft text.
        Ui.fire("Pakai");
        Ui.pick("Euro", true);
        Ui.set("Nomor:", "0811");
        Ui.fire("Lanjut");
        // The probe gives "" once the current screen is a TextBox, which ends the wait; until then
        // null keeps it polling.
        Ui.await(() -> Ui.current() instanceof TextBox ? "" : null);
        assertEquals(LONG + " ya", ((TextBox) Ui.current()).getString());

        Ui.menu("Draf");
        // pick matches with contains, so this prefix finds the shortened entry without the dots.
        Ui.pick(LONG.substring(0, 25), false);
        Ui.fire("Hapus");
        // The probe gives "" only once no text on the screen holds the prefix, so the wait ends
        // when the entry is gone.
        Ui.await(() -> Ui.describe().contains(LONG.substring(0, 25)) ? null : "");
    }

    @Test
    public void draftPickedIntoTheTextBoxIsCutToItsSize() throws Exception {
        SendTest.account("EuroSMS", "Euro");
        StringBuilder text = new StringBuilder();
        while (text.length() < 150) text.append("abcdefghij");
        Ui.menu("Draf");
        Ui.fire("Tambah");
        Ui.set("Teks:", text.toString());
        Ui.fire("Simpan");
        Ui.menu("Kirim SMS");
        Ui.pick("Euro", true);
        Ui.set("Nomor:", "0811");
        Ui.fire("Lanjut");
        // Draf on the text box lists the drafts, and selecting one fills the box.
        Ui.fire("Draf");
        // pick selects the first entry that contains the text; only the long draft here holds
        // these letters.
        Ui.pick("abcdefghij", true);
        Ui.await(() -> Ui.current() instanceof TextBox ? "" : null);
        // the service's maximum length is 96
        assertEquals(text.substring(0, 96), ((TextBox) Ui.current()).getString());
    }

    @Test
    public void overlappingDraftsAreToldApart() throws Exception {
        // No account is needed, because only the draft list is used.
        Ui.start();
        String shared = "Besok pagi kita berangkat";
        // each earlier in the list than the one added after it
        for (String text : new String[] {"Halo", "Halo dunia", shared + " dua", shared + " satu"}) {
            Ui.menu("Draf");
            Ui.fire("Tambah");
            Ui.set("Teks:", text);
            Ui.fire("Simpan");
        }
        // The first entry holding "Halo" is the draft "Halo" itself, because it was added first.
        Ui.pick("Halo", false);
        Ui.fire("Hapus");
        // describe puts bars around each list entry, so "|Halo|" matches only an entry that is
        // exactly "Halo", not "Halo dunia".
        Ui.await(() -> Ui.describe().contains("|Halo|") ? null : "");
        // The wait times out if deleting also removed the longer entry.
        Ui.pick("Halo dunia", false);
        // Both shared drafts contain this text, and the first one ("dua", added earlier) is
        // selected.
        Ui.pick(shared, false);
        Ui.fire("Ubah");
        assertEquals(shared + " dua", ((TextField) Ui.item("Teks:")).getString());
        Ui.set("Teks:", "Lusa");
        Ui.fire("Simpan");
        // With "dua" now changed to "Lusa", the same text can only find "satu".
        Ui.pick(shared, false);
        Ui.fire("Ubah");
        assertEquals(shared + " satu", ((TextField) Ui.item("Teks:")).getString());
    }
}
