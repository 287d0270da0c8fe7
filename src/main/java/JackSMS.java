/*
 * Runs the application's own screens and shares its state with the other screen classes. startApp
 * opens five record stores and builds the service and account managers. Every command from the
 * menu, the settings, the inbox and the three send steps then returns through commandAction, which
 * branches first on the screen field and then on the command label, so each show method sets
 * screen before showing its displayable. Settings are stored as "key=value" records and found by
 * scanning the store. Sending, receiving, updating and testing run on new threads built from the
 * state collected here, and other classes call back through the public helpers and showScreen.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The main MIDlet: opens the record stores, shows the main menu and runs the send flow, the
 * settings and the inbox; the other screens belong to the managers it starts.
 */
public class JackSMS extends MIDlet implements CommandListener {

    public static final String version = "1.0";

    // Stock messages that the gateway names by index; <param> stands for its param
    public static final String[] responseMessages = {
        "SMS terkirim ke <param>.",
        "Pesan kosong.",
        "Nomor tujuan <param> tidak valid.",
        "Kode optik salah.",
        "Username atau password salah.",
        "Layanan tidak dikenal.",
        "Sesi kode optik sudah habis."};

    public static final int responseMessageCount = responseMessages.length;

    /**
     * These labels also act as commands: commandAction compares the highlighted item's text with
     * these exact strings, so renaming a label here means renaming the string it is matched
     * against as well.
     */
    private static final String[] MENU = {"Kirim SMS", "Kotak masuk", "Koneksi langsung", "Kontak", "Draf",
        "Account", "Pengaturan", "Update layanan", "Tes koneksi", "Keluar"};

    /**
     * Public so that classes holding this MIDlet can reach them; each stays null until startApp
     * opens it.
     */
    public RecordStore accountStore;
    public RecordStore servicesRecordStore;
    public RecordStore contactStore;
    public RecordStore draftStore;
    private RecordStore settingStore;

    /**
     * ProgressMonitor reads this every second for its traffic line; nothing in this class writes
     * it.
     */
    public int trafficBytes;
    /**
     * LiveMessageReceiver sets this to true when the server confirms the connection, and back to
     * false when the connection ends or fails.
     */
    public boolean receiverActive;
    /**
     * showScreen("Models_OK") copies this into pendingText, so the draft that was picked becomes
     * the start text of a new send.
     */
    public String selectedDraft = "";

    private Display display;
    /**
     * Name of the screen last shown; commandAction dispatches on it, and showScreen also accepts
     * some of these names from other classes.
     */
    private String screen = "";
    private ServiceStore services;
    private AccountManager accounts;
    private List menu;
    /**
     * addReceivedMessage appends to the end, and showInbox walks the vector backwards so the
     * newest message is listed first.
     */
    private Vector inbox = new Vector();

    // settings screen
    private TextField userField;
    private TextField passField;
    private ChoiceGroup optionsChoice;

    // send flow
    private String account = "";
    private String recipient = "";
    private String pendingText = "";
    /**
     * Favourite entries shown in step 2; favorites[k-1] belongs to choice k, because choice 0
     * stands for the typed number.
     */
    private String[] favorites;
    private Form recipientForm;
    private TextField numberField;
    private ChoiceGroup favoriteChoice;
    /**
     * Built in showTextBox and null until step 3 is first reached; showScreen checks for null
     * before returning to it.
     */
    private TextBox textBox;

    /**
     * Returning at once when display is already set means a resume after pauseApp neither reopens
     * the stores nor rebuilds the menu. If any store fails to open, an alert is shown and the
     * managers are never built.
     */
    protected void startApp() {
        if (display != null) return;
        display = Display.getDisplay(this);
        try {
            accountStore = RecordStore.openRecordStore("accounts", true);
            servicesRecordStore = RecordStore.openRecordStore("services", true);
            contactStore = RecordStore.openRecordStore("contacts", true);
            draftStore = RecordStore.openRecordStore("drafts", true);
            settingStore = RecordStore.openRecordStore("settings", true);
        } catch (Exception e) {
            showAlert(e.toString());
            return;
        }
        services = new ServiceStore(this);
        accounts = new AccountManager(this);
        showMenu();
    }

    protected void pauseApp() {
    }

    /**
     * Each non-null store is closed in its own try, so one failed close does not stop the others
     * from closing.
     */
    protected void destroyApp(boolean unconditional) {
        RecordStore[] stores = {accountStore, servicesRecordStore, contactStore, draftStore, settingStore};
        for (int i = 0; i < stores.length; i++) {
            try {
                if (stores[i] != null) stores[i].closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The alert waits for the user, and because no next screen is passed, MIDP shows the previous
     * screen again once it is dismissed; screen is left unchanged, so later commands still go to
     * that screen's branch.
     */
    public void showAlert(String text) {
        Alert alert = new Alert("Peringatan", text, null, AlertType.WARNING);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    //
    // ----------------
    // Settings
    // ----------------
    //

    /**
     * Returns the record id of a setting, 0 when it is unset
     */
    private int findSetting(String key) {
        // Matching on key + "=" keeps "user" from matching a "username=" record. The first match
        // is returned. Record ids start at 1, so 0 can mean unset, and any read error also gives
        // 0.
        try {
            RecordEnumeration recEnum = settingStore.enumerateRecords(null, null, false);
            while (recEnum.hasNextElement()) {
                int id = recEnum.nextRecordId();
                if (new String(settingStore.getRecord(id)).startsWith(key + "=")) return id;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * The value is whatever follows "key=", found by position; for example, key "light" with the
     * record "light=1" gives "1". An unset key or a read error gives "".
     */
    public String getSetting(String key) {
        int id = findSetting(key);
        try {
            if (id != 0) return new String(settingStore.getRecord(id)).substring(key.length() + 1);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * An existing record is overwritten in place and otherwise a new one is added, so each key
     * keeps a single record; a store error shows an alert.
     */
    public void setSetting(String key, String value) {
        byte[] data = (key + "=" + value).getBytes();
        int id = findSetting(key);
        try {
            if (id == 0) settingStore.addRecord(data, 0, data.length);
            else settingStore.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            showAlert(e.toString());
        }
    }

    /**
     * The two checkboxes mirror the settings "light" and "misc_closeafter", stored as "1" or "0".
     * Simpan saves them in commandAction's "Settings" branch, and Kembali is caught earlier in
     * that method.
     */
    private void showSettings() {
        screen = "Settings";
        Form form = new Form("Pengaturan");
        userField = new TextField("Username:", getSetting("username"), 50, TextField.ANY);
        passField = new TextField("Password:", getSetting("password"), 50, TextField.PASSWORD);
        String[] options = {"Tanpa ikon", "Tutup koneksi setelah dipakai"};
        optionsChoice = new ChoiceGroup("Opsi:", Choice.MULTIPLE, options, null);
        optionsChoice.setSelectedIndex(0, getSetting("light").equals("1"));
        optionsChoice.setSelectedIndex(1, getSetting("misc_closeafter").equals("1"));
        form.append(userField);
        form.append(passField);
        form.append(optionsChoice);
        form.addCommand(new Command("Simpan", Command.OK, 1));
        form.addCommand(new Command("Kembali", Command.BACK, 2));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    //
    // ----------------
    // Helpers for the other classes
    // ----------------
    //

    /**
     * Returns the resource path of a service key's icon, or of the "x" icon where none ships
     */
    public static String iconPath(String key) {
        // The stream is opened only to test whether the resource exists and is closed at once; for
        // example, key "abc" gives "/icons/abc.png" when that file is bundled.
        String path = "/icons/" + key + ".png";
        InputStream in = JackSMS.class.getResourceAsStream(path);
        if (in == null) return "/icons/x.png";
        try {
            in.close();
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * Replaces matches from left to right without overlap; for example, "a<param>b" with find
     * "<param>" and with "X" gives "aXb". find must be non-empty, because start only moves forward
     * by find's length.
     */
    public static String replaceAll(String text, String find, String with) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int pos;
        while ((pos = text.indexOf(find, start)) != -1) {
            result.append(text.substring(start, pos)).append(with);
            start = pos + find.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * Keeps the default account on a live account: a new account becomes the default when none is set
     */
    public void registerAccount(String name) {
        if (getSetting("account").equals("")) setSetting("account", name);
    }

    /**
     * The default is cleared only when the removed account is the default, so removing any other
     * account leaves the default as it is.
     */
    public void unregisterAccount(String name) {
        if (getSetting("account").equals(name)) setSetting("account", "");
    }

    public void notifyNewMessage() {
        display.vibrate(500);
    }

    public void addReceivedMessage(String text) {
        inbox.addElement(text);
    }

    public String getQueryParams() {
        return services.getServiceIdsParam();
    }

    public String[] getServiceNames() {
        return services.loadAllNames();
    }

    /**
     * The line is stored as raw bytes in a new record without checking its format; a store error
     * shows an alert.
     */
    public void addService(String line) {
        try {
            servicesRecordStore.addRecord(line.getBytes(), 0, line.getBytes().length);
        } catch (Exception e) {
            showAlert(e.toString());
        }
    }

    //
    // ----------------
    // Screens
    // ----------------
    //

    public void showMenu() {
        // The list is built once and reused, so the highlighted item is kept between visits.
        screen = "Menu";
        if (menu == null) {
            menu = new List("Menu", List.IMPLICIT, MENU, null);
            menu.addCommand(new Command("Keluar", Command.EXIT, 2));
            menu.setCommandListener(this);
        }
        display.setCurrent(menu);
    }

    /**
     * Shows the screen that another part names when it is left
     */
    public void showScreen(String name) {
        // Names not handled here, such as "Connect", fall back to the menu; "Send_3" and
        // "Models_Select" return to the existing text box only if one has been built.
        if (name.equals("Services")) {
            services.showList();
        } else if (name.equals("Layanan")) {
            accounts.showAccountList();
        } else if ((name.equals("Send_3") || name.equals("Models_Select")) && textBox != null) {
            screen = "Send_3";
            display.setCurrent(textBox);
        } else if (name.equals("Models_OK")) {
            // A draft chosen from the menu starts the send flow at step 1 with its text waiting to
            // fill step 3.
            pendingText = selectedDraft;
            showAccountChoice();
        } else if (name.equals("Receiver")) {
            showInbox();
        } else {
            showMenu();
        }
    }

    /**
     * The Terima command is handled in commandAction's "Receiver" branch, which starts a
     * MessageReceiver with the stored username and password.
     */
    private void showInbox() {
        screen = "Receiver";
        Form form = new Form("Kotak masuk");
        if (inbox.size() == 0) form.append("Belum ada pesan.");
        for (int i = inbox.size() - 1; i >= 0; i--) {
            form.append(new StringItem("", inbox.elementAt(i) + "\n"));
        }
        form.addCommand(new Command("Terima", Command.OK, 1));
        form.addCommand(new Command("Kembali", Command.BACK, 2));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Send flow, step 1: the account
     */
    private void showAccountChoice() {
        String[] names = accounts.getAccountNames();
        // With no accounts the flow stops at an alert and screen keeps its old value.
        if (names.length == 0) {
            showAlert("Belum ada account. Tambahkan dulu di menu Account.");
            return;
        }
        screen = "Send_1";
        // Icons are left out when the "light" setting is "1".
        List list = new List("Pilih account", List.IMPLICIT, names, getSetting("light").equals("1") ? null : accounts.getServiceImages());
        list.addCommand(new Command("Kembali", Command.BACK, 2));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Send flow, step 2: the recipient, typed, a favourite or picked from the contacts
     */
    private void showRecipientForm() {
        screen = "Send_2";
        recipientForm = new Form("Penerima");
        numberField = new TextField("Nomor:", "", 50, TextField.ANY);
        recipientForm.append(numberField);
        // The favourites are loaded again each time this step is shown. favoriteChoice stays null
        // when there are none, and commandAction then treats the choice as 0, the typed number.
        ContactManager contacts = new ContactManager(this, true);
        favorites = contacts.loadFavorites(contacts.countFavorites());
        favoriteChoice = null;
        if (favorites.length > 0) {
            favoriteChoice = new ChoiceGroup("Favorit:", Choice.EXCLUSIVE);
            favoriteChoice.append("Nomor di atas", null);
            for (int i = 0; i < favorites.length; i++) favoriteChoice.append(favorites[i], null);
            recipientForm.append(favoriteChoice);
        }
        recipientForm.addCommand(new Command("Lanjut", Command.OK, 1));
        recipientForm.addCommand(new Command("Kontak", Command.SCREEN, 2));
        recipientForm.addCommand(new Command("Kembali", Command.BACK, 3));
        recipientForm.setCommandListener(this);
        display.setCurrent(recipientForm);
    }

    /**
     * Takes the number after the entry's last space; "" means the pick was cancelled
     */
    public void onContactSelected(String entry) {
        if (!entry.equals("")) {
            // For example, "Citra 0833" gives "0833". Choice 0 is selected again so that the
            // picked number takes the place of any favourite chosen before.
            numberField.setString(entry.substring(entry.lastIndexOf(' ') + 1));
            if (favoriteChoice != null) favoriteChoice.setSelectedIndex(0, true);
        }
        screen = "Send_2";
        display.setCurrent(recipientForm);
    }

    /**
     * Send flow, step 3: the text, sized by the service's maximum length
     */
    private void showTextBox() {
        // The size falls back to 160 when the service gives 0 or less, and pendingText is cut to
        // that size because a TextBox rejects start text longer than its maximum; for example,
        // size 70 with 100 characters keeps the first 70.
        screen = "Send_3";
        int size = accounts.getMaxSmsLength(account);
        if (size <= 0) size = 160;
        String text = pendingText.length() > size ? pendingText.substring(0, size) : pendingText;
        textBox = new TextBox("Pesan ke " + recipient, text, size, TextField.ANY);
        textBox.addCommand(new Command("Kirim", Command.OK, 1));
        textBox.addCommand(new Command("Kirim langsung", Command.SCREEN, 2));
        textBox.addCommand(new Command("Draf", Command.SCREEN, 3));
        textBox.addCommand(new Command("Kembali", Command.BACK, 4));
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    /**
     * "Kirim langsung" runs an SmsSender and "Kirim" runs an SmsSendTask. Both get the chosen
     * account's server data, the recipient and the current text, and run on a new thread so the UI
     * thread is not blocked.
     */
    private void send(boolean direct) {
        String url = accounts.getServerUrl(account);
        String id = accounts.getServiceId(account);
        String data1 = accounts.getAccountArea1(account);
        String data2 = accounts.getAccountArea2(account);
        String data3 = accounts.getAccountArea3(account);
        Runnable task;
        if (direct) task = new SmsSender(this, url, id, recipient, data1, data2, data3, textBox.getString(), "");
        else task = new SmsSendTask(this, url, id, recipient, data1, data2, data3, textBox.getString(), "");
        new Thread(task).start();
    }

    /**
     * Keeps the account used as the default and empties the text
     */
    public void onSmsSent() {
        setSetting("account", account);
        pendingText = "";
        // textBox is non-null here, since send is reached only from the step 3 text box.
        textBox.setString("");
    }

    public void commandAction(Command c, Displayable d) {
        String label = c.getLabel();

        if (screen.equals("Menu")) {
            // On the menu, the Keluar exit command is recognised by its label; any other command,
            // such as the IMPLICIT list's select, uses the text of the highlighted item.
            String item = label.equals("Keluar") ? label : menu.getString(menu.getSelectedIndex());
            if (item.equals("Kirim SMS")) {
                pendingText = "";
                showAccountChoice();
            } else if (item.equals("Kotak masuk")) {
                showInbox();
            } else if (item.equals("Koneksi langsung")) {
                new Thread(new LiveMessageReceiver(this)).start();
            } else if (item.equals("Kontak")) {
                new ContactManager(this).showContactList();
            } else if (item.equals("Draf")) {
                new DraftManager(this).showDraftList();
            } else if (item.equals("Account")) {
                accounts.showAccountList();
            } else if (item.equals("Pengaturan")) {
                showSettings();
            } else if (item.equals("Update layanan")) {
                new Thread(new UpdateChecker(this)).start();
            } else if (item.equals("Tes koneksi")) {
                new Thread(new ConnectionTester(this)).start();
            } else if (item.equals("Keluar")) {
                exitApp();
            }

        } else if (label.equals("Kembali") && (screen.equals("Send_1") || screen.equals("Settings") || screen.equals("Receiver"))) {
            showMenu();

        } else if (screen.equals("Send_1")) {
            List list = (List) d;
            account = list.getString(list.getSelectedIndex());
            // A leading "-> " is removed from the list text, so "-> Kantor" becomes the account
            // "Kantor".
            if (account.startsWith("-> ")) account = account.substring(3);
            showRecipientForm();

        } else if (screen.equals("Send_2")) {
            if (label.equals("Kontak")) {
                new ContactManager(this).showSelectList();
            } else if (label.equals("Kembali")) {
                showAccountChoice();
            } else {
                // For example, choice 2 takes favorites[1], and if that is "Citra 0833" the
                // recipient is "0833"; choice 0 takes the typed number with surrounding spaces
                // trimmed.
                int favorite = favoriteChoice == null ? 0 : favoriteChoice.getSelectedIndex();
                if (favorite > 0) recipient = favorites[favorite - 1].substring(favorites[favorite - 1].lastIndexOf(' ') + 1);
                else recipient = numberField.getString().trim();
                if (recipient.equals("")) showAlert("Nomor tujuan kosong.");
                else showTextBox();
            }

        } else if (screen.equals("Send_3")) {
            if (label.equals("Draf")) {
                new DraftManager(this, textBox).showSelectList();
            } else if (label.equals("Kembali")) {
                // Keeping the typed text in pendingText lets showTextBox refill it if the user
                // goes forward again.
                pendingText = textBox.getString();
                screen = "Send_2";
                display.setCurrent(recipientForm);
            } else {
                send(label.equals("Kirim langsung"));
            }

        } else if (screen.equals("Settings")) {
            // Any command on this screen other than Kembali, which is caught earlier in this
            // method, saves all four settings; the username is trimmed and the password is kept as
            // typed.
            setSetting("username", userField.getString().trim());
            setSetting("password", passField.getString());
            setSetting("light", optionsChoice.isSelected(0) ? "1" : "0");
            setSetting("misc_closeafter", optionsChoice.isSelected(1) ? "1" : "0");
            showMenu();

        } else if (screen.equals("Receiver")) {
            // The inbox's Kembali is caught earlier in this method, so only Terima reaches this
            // branch.
            new Thread(new MessageReceiver(this, getSetting("username"), getSetting("password"))).start();
        }
    }
}
