import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class AccountManager implements CommandListener {   
    private Display display;
    private RecordStore recordStore;
    public JackSMS app;

    // generic var
    private String screen;              // save the current screen
    private String selectedService;     // service selected by user
    private String originalAccount;     // original account name
    private int recordIndex;            // id of the record being modified

    // GUI components
    private StringItem serviceItem;
    private StringItem infoItem;
    private TextField accountName;
    private TextField areaOneField;
    private TextField areaTwoField;
    private TextField areaThreeField;
    private List accountList;
    private List serviceList;
    private Form form;

    private ServiceStore catalog;

    //
    // -------------------------
    // GUI events
    // -------------------------
    //

    /**
     * Handle the interaction with the GUI
     * (e.g. commands)
     */
    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();        // retrieve the command label

        // Screen: List records
        if (screen.equals("List")) {

            if (label.equals("Hapus")) {
                // Removes selected account
                deleteAccount(((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex()));
                setScreen("");

            } else if (label.equals("")) {
                // Modify selected account
                modifyAccount(findRecordIdByName(((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex())));

            } else if (label.equals("Kembali")) {
                // Returns to the user console
                app.showScreen("Accounts");

            } else if (label.equals("Tambah")) {
                // Adds a new record
                showAddServiceList();

            } else if (label.equals("Daftar layanan")) {
                // Shows services list
                app.showScreen("Services");

            } else {
                modifyAccount(findRecordIdByName(((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex())));
            }
        }

        // Screen: Add_1 (choose the type of service to add)
        else if (screen.equals("Add_1")) {

            if (!label.equals("Kembali")) {
                // Opens the form for the selected service
                selectedService = ((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex());
                showAddForm();

                // Returns to the accounts list
            } else {
                screen = "List";
                display.setCurrent(accountList);
            }
        }

        // Screen: Add_2 (fill a form)
        else if (screen.equals("Add_2")) {

            if (!label.equals("Kembali")) {
                // Adds the new record
                if (label.equals("Simpan")) {
                    if (saveNewAccount()) showAccountList();
                }

                // Returns to the selection form
            } else {
                screen = "Add_1";
                display.setCurrent(serviceList);
            }
        }

        // Screen: Modify (modify an existing record)
        else if (screen.equals("Modify")) {

            // Save the modified account
            if (label.equals("Simpan")) {
                if (saveModifiedAccount()) setScreen("");

            } else if (label.equals("Kembali")) {
                // Returns to the accounts list
                screen = "List";
                display.setCurrent(accountList);
            }
        }
    }

    /*
     * Show an error message
     */
    private void showError(String error) {
        Alert a = new Alert("Error", error, null, AlertType.ERROR);
        display.setCurrent(a);
    }

    //
    // ----------------
    // Generic Methods
    // ----------------
    //
    /**
     * Alternate constructor; leaves the current screen unset
     */
    public AccountManager(JackSMS parent, boolean lookupOnly) {
        app = parent;
        recordStore = app.accountStore;
        catalog = new ServiceStore(app, true);
        display = Display.getDisplay(app);
    }

    /**
     * Returns true if any account uses the given service
     */
    public final boolean isServiceUsed(String service) {
        String cur = "";
        try {
            if (recordStore.getNumRecords() > 0) {

                AccountRecord rec;
                RecordEnumeration recEnum;
                recEnum = recordStore.enumerateRecords(null, null, false);

                while (recEnum.hasNextElement()) {
                    rec = new AccountRecord(this, new String(recEnum.nextRecord()));
                    cur = rec.getServiceName();
                    cur = cur.replace('\n', ' ').trim();
                    if (cur.equals(service)) return true;
                }
            }

        } catch (Exception e) {
            showError(e.toString());
        }
        return false;
    }

    /**
     * Constructor
     */
    public AccountManager(JackSMS parent) {
        app = parent;
        display = Display.getDisplay(app);
        screen = "";
        recordStore = app.accountStore;
        catalog = new ServiceStore(app, true);
    }

    /**
     * Displays the list of all available services
     */
    private void showAddServiceList() {
        // Screen will be set to: add_1
        screen = "Add_1";
        String[] names = catalog.loadAllNames();
        Image[] images = catalog.loadAllIcons();
        serviceList = new List("Pilih layanan", List.IMPLICIT, names, images);
        serviceList.addCommand(new Command("Pilih", Command.OK, 0));
        serviceList.addCommand(new Command("Kembali", Command.BACK, 2));
        serviceList.setCommandListener(this);

        // Display the services list
        display.setCurrent(serviceList);
    }

    /**
     * Displays the form with the selected component
     */
    private void showAddForm() {
        // Screen will be set to: add_2
        screen = "Add_2";
        this.openForm("add");
    }

    /**
     * Returns the resource path of the icon for a service key
     */
    private String iconPath(String key) {
        return JackSMS.iconPath(key);
    }

    /**
     * Changes the screen and displays the accounts list
     */
    private void setScreen(String name) {
        screen = name;
        showAccountList();
    }

    /**
     * Displays all the accounts
     */
    public final void showAccountList() {
        // Screen will be set to: list
        screen = "List";

        List theScreen;
        AccountRecord rec;
        RecordEnumeration recEnum;

        try {
            // If records are going to be displayed...
            if (recordStore.getNumRecords() > 0) {

                // Display a list
                theScreen = new List("Layanan", List.IMPLICIT);
                display.setCurrent(theScreen);
                accountList = theScreen;
                recEnum = recordStore.enumerateRecords(null, null, false);

                // Without pictures
                if (app.getSetting("light").equals("1"))
                    while (recEnum.hasNextElement()) {
                        rec = new AccountRecord(this, new String(recEnum.nextRecord()));
                        accountList.append(rec.getAccountName(), null);
                    }

                // With pictures
                else
                    while (recEnum.hasNextElement()) {
                        rec = new AccountRecord(this, new String(recEnum.nextRecord()));
                        accountList.append(rec.getAccountName(), Image.createImage(catalog.getIconPath(rec.getServiceName())));
                    }

                accountList.addCommand(new Command("", Command.SCREEN, 1));
                accountList.addCommand(new Command("Hapus", Command.SCREEN, 2));
            }

            // If no account is found...
            else {
                // Display an empty list
                theScreen = new List("Layanan", List.IMPLICIT);
                display.setCurrent(theScreen);
                accountList = theScreen;
            }

            accountList.addCommand(new Command("Tambah", Command.OK, 0));
            accountList.addCommand(new Command("Kembali", Command.BACK, 3));
            accountList.addCommand(new Command("Daftar layanan", Command.OK, 4));
            accountList.setCommandListener(this);
        } catch (Exception e) {
            showError(e.toString());
        }
    }

    /**
     * Saves the new record
     */
    private boolean saveNewAccount() {

        // Trim spaces and avoid single EOLs
        trimFields();

        // Checks details compiled by the user
        if (!findRecordText(accountName.getString().replace('|', '_')).equals(""))
            showError("Nama account yg dimasukkan sudah digunakan.\nCoba yang laen.");
        else if (accountName.getString().replace('|', '_').equals(""))
            showError("Nama account kosong.");
        else if ((areaOneField.getString().replace('|', '_').equals("")) && (!areaOneField.getLabel().equals("Kosong")))
            showError("Area" + catalog.getData1(serviceItem.getText()) + " Kosong.");
        else if ((areaTwoField.getString().replace('|', '_').equals("")) && (!areaTwoField.getLabel().equals("Kosong")))
            showError("Area" + catalog.getData2(serviceItem.getText()) + " Kosong.");

            // All fine! Continue!
        else {
            String data1;
            String data2;
            String data3;
            if (areaOneField.getString().equals("")) data1 = "";
            else data1 = areaOneField.getString();
            if (areaTwoField.getString().equals("")) data2 = "";
            else data2 = areaTwoField.getString();
            if (areaThreeField.getString().equals("")) data3 = "";
            else data3 = areaThreeField.getString();
            String stringToSave = accountName.getString() + "\n" + serviceItem.getText() + "\n" + data1 + "\n" + data2 + "\n" + data3;
            byte[] recordData;

            try {
                recordData = stringToSave.getBytes();
                recordStore.addRecord(recordData, 0, recordData.length);

                // Notify the application of the new account
                app.registerAccount(accountName.getString());
                return true;
            } catch (Exception e) {
                showError(e.toString());
            }
        }
        return false;
    }

    /**
     * Removes unnecessary spaces and EOL
     */
    private void trimFields() {
        accountName.setString(accountName.getString().replace('\n', ' ').replace('\r', ' ').trim());
        areaOneField.setString(areaOneField.getString().replace('\n', ' ').replace('\r', ' ').trim());
        areaTwoField.setString(areaTwoField.getString().replace('\n', ' ').replace('\r', ' ').trim());
    }

    /**
     * Returns the number of records
     */
    public final int getRecordCount() {
        try {
            return recordStore.getNumRecords();
        } catch (Exception e) {
            showError(e.toString());
            return 0;
        }
    }

    /**
     * Returns the raw record stored under the given account name.
     */
    private String findRecordText(String name) {
        int id = findRecordIdByName(name);
        return id == 0 ? "" : readRecord(id);
    }

    /**
     * Returns the icon path of the service
     * used by the given account
     */
    public final String getIconPath(String account) {
        String serviceString = findRecordText(account);
        if (serviceString.equals("")) return iconPath("-1");
        AccountRecord rec = new AccountRecord(this, serviceString);
        return catalog.getIconPath(rec.getServiceName());
    }

    /**
     * Returns the maximum SMS length of the account's service
     */
    public final int getMaxSmsLength(String account) {
        String serviceString = findRecordText(account);
        if (serviceString.equals("")) return 0;
        AccountRecord rec = new AccountRecord(this, serviceString);
        return catalog.getMaxSmsLength(rec.getServiceName());
    }

    /**
     * Returns the service ID for the given account
     */
    public final String getServiceId(String account) {
        String serviceString = findRecordText(account);
        if (serviceString.equals("")) return "-1";
        AccountRecord rec = new AccountRecord(this, serviceString);
        return catalog.getServiceId(rec.getServiceName());
    }

    /**
     * Returns the string contained in the area1 for an account
     */
    public final String getAccountArea1(String account) {
        String serviceString = findRecordText(account);
        if (serviceString.equals("")) return "";
        AccountRecord rec = new AccountRecord(this, serviceString);
        return rec.getArea1();
    }

    /**
     * Returns the service store's base URL if the account exists
     */
    public final String getServerUrl(String account) {
        String serviceString = findRecordText(account);
        if (serviceString.equals("")) return "";
        return ServiceStore.getBaseUrl();
    }

    /**
     * Returns the string contained in the area2 for an account
     */
    public final String getAccountArea2(String account) {
        String serviceString = findRecordText(account);
        if (serviceString.equals("")) return "";
        AccountRecord rec = new AccountRecord(this, serviceString);
        return rec.getArea2();
    }

    /**
     * Returns the string contained in the area3 for an account
     */
    public final String getAccountArea3(String account) {
        String serviceString = findRecordText(account);
        if (serviceString.equals("")) return "";
        AccountRecord rec = new AccountRecord(this, serviceString);
        return rec.getArea3();
    }

    /**
     * Gets an array of all the services related to all the accounts
     */
    public final Image[] getServiceImages() {
        Image[] images;
        int pos;
        RecordEnumeration recEnum;
        AccountRecord curRec;

        try {
            if (recordStore.getNumRecords() > 0) {
                images = new Image[recordStore.getNumRecords()];
                recEnum = recordStore.enumerateRecords(null, null, false);
                pos = images.length - 1;

                while (recEnum.hasNextElement()) {
                    curRec = new AccountRecord(this, new String(recEnum.nextRecord()));
                    images[pos--] = Image.createImage(catalog.getIconPath(curRec.getServiceName()));
                }

                return images;
            } else return new Image[0];
        } catch (Exception e) {
            showError(e.toString());
            return new Image[0];
        }
    }

    /**
     * Returns a string array with all the account names
     */
    public final String[] getAccountNames() {
        return buildAccountNames(true);
    }

    /**
     * Creates a list of accounts.
     * If @showSelected is true, mark the account selected.
     */
    public final String[] buildAccountNames(boolean showSelected) {

        String[] names;
        AccountRecord rec;
        int pos;
        RecordEnumeration recEnum;
        try {
            if (recordStore.getNumRecords() > 0) {
                names = new String[recordStore.getNumRecords()];
                recEnum = recordStore.enumerateRecords(null, null, false);
                pos = names.length - 1;

                // creates the list
                while (recEnum.hasNextElement()) {
                    rec = new AccountRecord(this, new String(recEnum.nextRecord()));
                    // creates the list and shows which account will be used
                    if ((showSelected) && (rec.getAccountName().equals(app.getSetting("account"))))
                        names[pos--] = "-> " + rec.getAccountName();
                    else names[pos--] = rec.getAccountName();
                }
                return names;
            } else return new String[0];
        } catch (Exception e) {
            showError(e.toString());
            return new String[0];
        }
    }

    /**
     * Let's change an existing record
     */
    private void modifyAccount(int id) {
        // Screen will be set to: modify
        screen = "Modify";
        recordIndex = id;
        AccountRecord account = new AccountRecord(this, readRecord(id));
        buildForm("modify", account);
    }

    /**
     * Shows a form for adding a new account
     */
    private void openForm(String type) {
        AccountRecord empty = new AccountRecord(this, "");
        buildForm(type, empty);

    }

    private void buildForm(String type, AccountRecord data) {
        // add a new record
        if (type.equals("add")) {
            form = new Form("Tambah data");
            serviceItem = new StringItem("Layanan:", selectedService);

            form.append("\n");
            String name = selectedService;
            int pos = 2;
            while (!findRecordText(name).equals("")) {
                name = selectedService + " " + pos++;
            }
            accountName = new TextField("\nNama account:", name, 50, TextField.ANY);
            areaOneField = new TextField(catalog.getData1(selectedService), "", 100, TextField.ANY);
            // PASSWORD
            if (catalog.getData2(selectedService).equals("Password"))
                areaTwoField = new TextField(catalog.getData2(selectedService), "", 100, TextField.PASSWORD);
            else areaTwoField = new TextField(catalog.getData2(selectedService), "", 100, TextField.ANY);
            areaThreeField = new TextField(catalog.getData3(selectedService), "", 100, TextField.ANY);
            infoItem = new StringItem("\nInformasi:", catalog.getDescription(selectedService));

            form.append(serviceItem);
            form.append(accountName);
            if (!areaOneField.getLabel().equals("Kosong")) form.append(areaOneField);
            if (!areaTwoField.getLabel().equals("Kosong")) form.append(areaTwoField);
            if (!areaThreeField.getLabel().equals("Kosong")) form.append(areaThreeField);
            form.append(infoItem);

            // modify a record
        } else {
            form = new Form("Ubah account");
            serviceItem = new StringItem("Layanan:", data.getServiceName());
            accountName = new TextField("\nNama account:", data.getAccountName(), 50, TextField.ANY);
            areaOneField = new TextField(catalog.getData1(data.getServiceName()), data.getArea1(), 100, TextField.ANY);
            // PASSWORD
            if (catalog.getData2(data.getServiceName()).equals("Password"))
                areaTwoField = new TextField(catalog.getData2(data.getServiceName()), data.getArea2(), 100, TextField.PASSWORD);
            else areaTwoField = new TextField(catalog.getData2(data.getServiceName()), data.getArea2(), 100, TextField.ANY);
            areaThreeField = new TextField(catalog.getData3(data.getServiceName()), data.getArea3(), 100, TextField.ANY);
            infoItem = new StringItem("\nInformasi:", catalog.getDescription(data.getServiceName()));

            form.append(serviceItem);
            form.append(accountName);
            if (!areaOneField.getLabel().equals("Kosong")) form.append(areaOneField);
            if (!areaTwoField.getLabel().equals("Kosong")) form.append(areaTwoField);
            if (!areaThreeField.getLabel().equals("Kosong")) form.append(areaThreeField);
            form.append(infoItem);
            originalAccount = data.getAccountName();
        }

        form.addCommand(new Command("Simpan", Command.OK, 1));
        form.addCommand(new Command("Kembali", Command.BACK, 2));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Saves the modified account
     */
    private boolean saveModifiedAccount() {
        trimFields();
        if ((findRecordIdByName(accountName.getString().replace('|', '_')) != 0) && (!originalAccount.equals(accountName.getString().replace('|', '_'))))
            showError("Il nome dell'account che vuoi modificare \u00e8 gi\u00e0 in uso.\nScegline un altro.");
        else if ((areaOneField.getString().replace('|', '_').equals("")) && (!areaOneField.getLabel().equals("Kosong")))
            showError("Area" + catalog.getData1(serviceItem.getText()) + " Kosong.");
        else if ((areaTwoField.getString().replace('|', '_').equals("")) && (!areaTwoField.getLabel().equals("Kosong")))
            showError("Area" + catalog.getData2(serviceItem.getText()) + " Kosong.");
        else {
            String data1;
            String data2;
            String data3;
            if (areaOneField.getString().equals("")) data1 = "";
            else data1 = areaOneField.getString();
            if (areaTwoField.getString().equals("")) data2 = "";
            else data2 = areaTwoField.getString();
            if (areaThreeField.getString().equals("")) data3 = "";
            else data3 = areaThreeField.getString();
            String stringToSave = accountName.getString() + "\n" + serviceItem.getText() + "\n" + data1 + "\n" + data2 + "\n" + data3;
            byte[] recordData;

            try {
                recordData = stringToSave.getBytes();
                recordStore.setRecord(recordIndex, recordData, 0, recordData.length);

                // Notify the application when the account was renamed
                if (!originalAccount.equals(accountName.getString().replace('|', '_'))) {
                    app.unregisterAccount(originalAccount);
                    app.registerAccount(accountName.getString());
                }
                return true;
            } catch (Exception e) {
                showError(e.toString());
            }
        }

        return false;


    }

    /**
     * Returns the ID of a record saved with the given name
     */
    private int findRecordIdByName(String name) {
        try {
            RecordEnumeration recEnum;
            recEnum = recordStore.enumerateRecords(null, null, false);
            AccountRecord curRec;
            int recId;

            while (recEnum.hasNextElement()) {
                recId = recEnum.nextRecordId();
                curRec = new AccountRecord(this, readRecord(recId));
                if (curRec.getAccountName().equals(name)) return recId;
            }
        } catch (Exception ex) {
            showError(ex.toString());
        }
        return 0;
    }

    /**
     * Deletes a record saved with the given name
     */
    private void deleteAccount(String name) {
        try {
            RecordEnumeration recEnum;
            recEnum = recordStore.enumerateRecords(null, null, false);
            AccountRecord curRec;
            int recId;
            while (recEnum.hasNextElement()) {
                recId = recEnum.nextRecordId();
                curRec = new AccountRecord(this, readRecord(recId));
                if (curRec.getAccountName().equals(name)) {
                    recordStore.deleteRecord(recId);
                    break;
                }
            }
            // Notify the application of the removed account
            app.unregisterAccount(name);
        } catch (Exception ex) {
            showError(ex.toString());
        }
    }

    /**
     * Returns the string value generated by an ID
     */
    private String readRecord(int id) {
        String str;
        byte[] bytes;
        int sz;

        try {
            sz = recordStore.getRecordSize(id);
            bytes = new byte[sz];

            int len = recordStore.getRecord(id, bytes, 0);
            str = new String(bytes, 0, len);
            return str;

        } catch (Exception e) {
            showError(e.toString());
            str = "";
        }
        return str;
    }

}
