/*
 * Checks that settings survive ending and restarting the MIDlet, and that Keluar on a form ends
 * the MIDlet. restart waits until the emulator no longer runs a JackSMS, then calls initMIDlet on
 * the emulator's Common. It then waits for a new JackSMS instance and makes it Ui.app for the
 * tests that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.MIDletBridge;

public class SettingsTest {

    /** Waits for the MIDlet to end, then has the emulator start it again. */
    static void restart() throws Exception {
        // The probe gives "" only once the current MIDlet is no longer a JackSMS.
        Ui.await(() -> MIDletBridge.getCurrentMIDlet() instanceof JackSMS ? null : "");
        // Common keeps its single instance in a private static field, which is read by reflection.
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        // Comparing with the old Ui.app keeps the ended instance from being taken for the new one.
        Ui.app = (JackSMS) Ui.await(() -> MIDletBridge.getCurrentMIDlet() != Ui.app && MIDletBridge.getCurrentMIDlet() instanceof JackSMS ? MIDletBridge.getCurrentMIDlet() : null);
        // This waits until the new instance shows its main menu.
        Ui.pick("Kirim SMS", false);
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        SendTest.account("EuroSMS", "Euro");
        Ui.menu("Pengaturan");
        Ui.set("Username:", "budi");
        Ui.set("Password:", "sandi");
        ChoiceGroup options = (ChoiceGroup) Ui.item("Opsi:");
        options.setSelectedIndex(0, true);
        options.setSelectedIndex(1, true);
        Ui.fire("Simpan");
        Ui.pick("Kirim SMS", false);
        Ui.fire("Keluar");
        restart();

        Ui.menu("Pengaturan");
        assertEquals("budi", ((TextField) Ui.item("Username:")).getString());
        assertEquals("sandi", ((TextField) Ui.item("Password:")).getString());
        options = (ChoiceGroup) Ui.item("Opsi:");
        assertTrue(options.isSelected(0) && options.isSelected(1));
        // light: lists without icons
        Ui.menu("Account");
        Ui.pick("Euro", false);
        assertNull(((List) Ui.current()).getImage(0));
        Ui.fire("Daftar layanan");
        Ui.pick("EuroSMS", false);
        assertNull(((List) Ui.current()).getImage(0));
        // The options and stored settings are reset for later tests that share the app; setSetting
        // changes what is stored directly.
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(1, false);
        Ui.app.setSetting("light", "0");
        Ui.app.setSetting("misc_closeafter", "0");
    }

    @Test
    public void keluarOnAFormEndsTheMidlet() throws Exception {
        Ui.start();
        Ui.menu("Update layanan");
        Ui.awaitText("Hasil: ");
        // restart then confirms that the MIDlet ended.
        Ui.fire("Keluar");
        restart();
    }
}
