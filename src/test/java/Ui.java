import static org.junit.Assert.fail;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Test helper: the gateway stand-in and the MIDlet, started once, driven as a user does. */
class Ui {
    static GatewayStub gateway;
    static JackSMS app;

    static synchronized JackSMS start() throws Exception {
        if (gateway == null) {
            TabKeepingHttp.register();
            startGateway();
        }
        if (app == null) {
            Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JackSMS"}));
            emulator.setDaemon(true);
            emulator.start();
            app = (JackSMS) await(() -> MIDletBridge.getCurrentMIDlet() instanceof JackSMS ? MIDletBridge.getCurrentMIDlet() : null);
            await(() -> current() instanceof List ? current() : null);
        }
        app.showMenu();
        await(() -> describe().startsWith("Menu|") ? "" : null);
        return app;
    }

    /** Starts a fresh gateway stand-in (after a test stopped the last one). */
    static void startGateway() throws Exception {
        gateway = new GatewayStub();
        gateway.start();
    }

    /** Listens on the port of this machine once the stand-in's acceptor has let go of it. */
    static ServerSocket listen(int port) throws Exception {
        return (ServerSocket) await(() -> {
            try {
                return new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                return null;
            }
        });
    }

    interface Probe {
        Object get() throws Exception;
    }

    /** Polls until the probe gives something, ten seconds at most. */
    static Object await(Probe probe) throws Exception {
        for (int i = 0; i < 200; i++) {
            Object o = probe.get();
            if (o != null) return o;
            Thread.sleep(50);
        }
        fail("timed out; screen: " + describe());
        return null;
    }

    /** The MIDlet's own screen, null until its startApp has made its Display (Display.getDisplay here could make a second one). */
    static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Fires the command on the current screen, then gives the screen a moment to change. */
    static void fire(Command c) throws Exception {
        Displayable before = current();
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, before);
        for (int i = 0; i < 40 && current() == before; i++) Thread.sleep(50);
    }

    /** Fires the command with this label once the current screen shows one. */
    static void fire(String label) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        fire((Command) await(() -> {
            Displayable d = current();
            if (d == null) return null;
            for (Object c : (java.util.Vector) commands.invoke(d)) {
                if (((Command) c).getLabel().equals(label)) return c;
            }
            return null;
        }));
    }

    /** Selects the entry that holds the text in the current list; fire = select it too. */
    static void pick(String text, boolean fire) throws Exception {
        List l = (List) await(() -> {
            if (!(current() instanceof List)) return null;
            List list = (List) current();
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).contains(text)) {
                    list.setSelectedIndex(i, true);
                    return list;
                }
            }
            return null;
        });
        if (fire) fire(List.SELECT_COMMAND);
    }

    static void menu(String item) throws Exception {
        app.showMenu();
        pick(item, true);
    }

    static Item item(String label) throws Exception {
        return (Item) await(() -> {
            if (!(current() instanceof Form)) return null;
            Form f = (Form) current();
            for (int i = 0; i < f.size(); i++) {
                if (label.equals(f.get(i).getLabel())) return f.get(i);
            }
            return null;
        });
    }

    static void set(String label, String value) throws Exception {
        ((TextField) item(label)).setString(value);
    }

    /** The current screen as text: title, then each item's label and content or each entry. */
    static String describe() {
        Displayable d = current();
        if (d == null) return "(none)";
        StringBuilder s = new StringBuilder(d.getTitle() + "|");
        if (d instanceof Alert) s.append(((Alert) d).getString());
        if (d instanceof TextBox) s.append(((TextBox) d).getString());
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) s.append(((List) d).getString(i)).append("|");
        }
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                s.append(it.getLabel()).append(it instanceof StringItem ? ((StringItem) it).getText() : it instanceof TextField ? ((TextField) it).getString() : "").append("|");
                for (int j = 0; it instanceof ChoiceGroup && j < ((ChoiceGroup) it).size(); j++) s.append(((ChoiceGroup) it).getString(j)).append("|");
            }
        }
        return s.toString();
    }

    /** Closes the alert on the screen and returns to the screen under it. */
    static void dismiss() throws Exception {
        await(() -> current() instanceof Alert ? current() : null);
        fire(Alert.DISMISS_COMMAND);
    }

    /** Waits until the screen's text holds the given text. */
    static String awaitText(String text) throws Exception {
        return (String) await(() -> describe().contains(text) ? describe() : null);
    }
}
