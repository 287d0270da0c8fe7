/*
 * Stores the SMS services in a record store and runs the screens that list, show, add, edit and
 * delete them. Each service is one record of '|'-separated text, read through ServiceRecord. The
 * lookups by name walk the whole store, and the getters return one field of the match, or an empty
 * string or zero when no record has that name. The screen field records which screen is showing,
 * and commandAction routes each command by that field and by the command label. The constructors
 * seed a built-in service list whenever the saved update setting differs from the app version.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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

final class ServiceStore implements CommandListener {

    /**
     * Owning MIDlet; it supplies the record store, the settings, the alert display and the screen
     * switching.
     */
    public JackSMS app;
    /**
     * Stays null when the bootstrap constructor is used, so only the constructor taking just the
     * app can drive screens.
     */
    private Display display = null; 
    /**
     * Shared with the app, which opens it and hands it over as servicesRecordStore.
     */
    private RecordStore store;
    /**
     * Routing state for commandAction: "" at start, then "List", "Add", "Modify" or "Info". It is
     * set before each screen is shown.
     */
    private String screen;
    private Form form;
    private List serviceList;

    // Fields of the Form
    private TextField idField;
    private TextField nameField;
    private TextField lengthField;
    private TextField data1Field;
    private TextField data2Field;
    private TextField data3Field;
    private TextField descField;
    private TextField urlField;

    // Temporary variables
    private int selectedRecordId;
    /**
     * Name of the record when the edit form opened; updateService uses it to let a service keep
     * its own name and to detect a rename.
     */
    private String originalName;
    /**
     * Name of the service on the info screen; its Ubah command uses it to reopen that record in
     * the edit form.
     */
    private String selectedName;

    /**
     * Seeds and records the version without touching Display or screen, for callers that only need
     * data access.
     */
    public ServiceStore(JackSMS app, boolean bootstrapOnly) {
        this.app = app;
        store = app.servicesRecordStore;
        // Seeding runs once per app version: after loadDefaultServices the current version is
        // saved, so the next start with the same version skips it.
        if (!this.app.getSetting("update").equals(JackSMS.version)) {
            loadDefaultServices();
            this.app.setSetting("update", JackSMS.version);
        }
    }

    /**
     * Full constructor for interactive use; fetches the MIDlet's Display so the screens and error
     * alerts can be shown.
     */
    public ServiceStore(JackSMS app) {
        this.app = app;
        display = Display.getDisplay(this.app);
        screen = "";

        store = this.app.servicesRecordStore;
        if (!this.app.getSetting("update").equals(JackSMS.version)) {
            loadDefaultServices();
            this.app.setSetting("update", JackSMS.version);
        }
    }

    /**
     * Replaces the current screen with an error alert; when the alert is dismissed the display
     * returns to whatever was current before it.
     */
    private void showError(String msg) {
        Alert errorAlert = new Alert("Error", msg, null, AlertType.ERROR);
        display.setCurrent(errorAlert);
    }

    /**
     * Dispatches first on the screen field, then on the command label. A label with no branch on
     * that screen is ignored, except on the list screen, where any unmatched command opens the
     * info view.
     */
    public void commandAction(Command com, Displayable disp) {
        String label = com.getLabel();
        if (screen.equals("List")) {

            // "List" is the services' screen
            if (label.equals("Tambah")) {
                showAddForm();
            } else if (label.equals("Kembali")) {
                app.showScreen("Layanan");
            } else if (label.equals("Hapus")) {
                // Reads the selected entry's text from the list that is on display, which is its
                // service name; the record is then located by that name.
                String name = ((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex());
                // The list is rebuilt only after a deletion succeeds. A refused or failed delete
                // leaves the current list and the error alert as they are.
                if (deleteService(name)) {
                    setModeAndShowList("");
                }
            } else if (label.equals("Ubah")) {
                String name = ((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex());
                showEditForm(findRecordIdByName(name));
            } else {
                // Covers the implicit list's select action as well as any other unlabelled
                // command, opening read-only info for the selected name.
                String name = ((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex());
                showInfo(findRecordIdByName(name));
            }
        } 
        else if (screen.equals("Add")) {
            // "Add" is the "Add service" screen
            if (label.equals("Simpan")) {
                // Store
                if (saveNewService()) {
                    // The form stays open with an error alert when validation or the write fails,
                    // so the user can correct the input.
                    setModeAndShowList("");
                }
            } else if (label.equals("Kembali")) {
                // Go to list
                screen = "List";
                // Returns to the list built earlier, without reading the store again.
                display.setCurrent(serviceList);
            }
        } 
        else if (screen.equals("Modify")) {
            // "Modify" is the "Modify service" screen
            if (label.equals("Simpan")) {
                // Store
                if (updateService()) {
                    setModeAndShowList("");
                }
            } else if (label.equals("Kembali")) {
                // Go to list
                screen = "List";
                display.setCurrent(serviceList);
            }
        } 
        else if (screen.equals("Info")) {
            // "Info" is the "Service info" screen
            if (label.equals("Kembali")) {
                // Go to list
                screen = "List";
                display.setCurrent(serviceList);
            } else if (label.equals("Ubah")) {
                // Looks the record up again by the saved name rather than reusing
                // selectedRecordId.
                showEditForm(findRecordIdByName(selectedName));
            }

        }
    }

    /**
     * Builds a new Form with new fields on every call, so no text carries over between the add and
     * edit screens. The numeric fields are capped at 3 characters, which limits the ID and the
     * length to 999.
     */
    private void buildFormFields() {
        form = new Form("Tambah kontak");
        nameField = new TextField("Nama layanan:", "", 50, TextField.ANY);
        form.append(nameField);
        idField = new TextField("ID:", "", 3, TextField.NUMERIC);
        form.append(idField);
        lengthField = new TextField("Panjang maksimum SMS:", "", 3, TextField.NUMERIC);
        form.append(lengthField);
        urlField = new TextField("URL:", "", 100, TextField.ANY);
        form.append(urlField);
        data1Field = new TextField("Data n.1:", "", 50, TextField.ANY);
        form.append(data1Field);
        data2Field = new TextField("Data n.2:", "", 50, TextField.ANY);
        form.append(data2Field);
        data3Field = new TextField("Data n.3:", "", 50, TextField.ANY);
        form.append(data3Field);
        descField = new TextField("Deskripsi:", "", 500, TextField.ANY);
        form.append(descField);
        form.addCommand(new Command("Kembali", Command.BACK, 1));
        form.addCommand(new Command("Simpan", Command.OK, 0));
    }

    /**
     * Returns the raw record text for a name. An unknown name gives id 0, which is never a valid
     * record id, so readRecord returns "".
     */
    private String findRecordData(String name) {
        int recId = findRecordIdByName(name);
        return readRecord(recId);
    }

    /**
     * Returns 0 for an unknown service, because ServiceRecord is built only from a non-empty
     * record.
     */
    public final int getMaxSmsLength(String serviceName) {
        String req = findRecordData(serviceName);
        if (req.equals("")) {
            return 0;
        }
        ServiceRecord rds = new ServiceRecord(this, req);
        return rds.getLength();
    }

    public static String getBaseUrl() {
        return "http://j.smsportal.example/";
    }

    /**
     * Returns "" when no record has this name; loadDefaultServices relies on that to skip services
     * that already exist.
     */
    public final String getServiceId(String serviceName) {
        String req = findRecordData(serviceName);
        if (req.equals("")) {
            return "";
        }
        ServiceRecord rds = new ServiceRecord(this, req);
        return rds.getId();
    }

    public final String getData1(String serviceName) {
        String req = findRecordData(serviceName);
        if (req.equals("")) {
            return "";
        }
        ServiceRecord rds = new ServiceRecord(this, req);
        return rds.getData1();
    }

    public final String getData2(String serviceName) {
        String req = findRecordData(serviceName);
        if (req.equals("")) {
            return "";
        }
        ServiceRecord rds = new ServiceRecord(this, req);
        return rds.getData2();
    }

    public final String getData3(String serviceName) {
        String req = findRecordData(serviceName);
        if (req.equals("")) {
            return "";
        }
        ServiceRecord rds = new ServiceRecord(this, req);
        return rds.getData3();
    }

    public final String getDescription(String serviceName) {
        String req = findRecordData(serviceName);
        if (req.equals("")) {
            return "";
        }
        ServiceRecord rds = new ServiceRecord(this, req);
        return rds.getDescription();
    }

    /**
     * Any store error shows alert E6 and the method reports zero services.
     */
    public final int getRecordCount() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            showError("E6: " + e.toString());
        }
        return 0;
    }

    /**
     * The name is trimmed before lookup, so " Tim " finds "Tim". An unknown name falls back to the
     * path for key "x".
     */
    public final String getIconPath(String service) {
        service = service.trim();
        String req = findRecordData(service);
        if (req.equals("")) {
            return iconPath("x");
        }
        ServiceRecord rds = new ServiceRecord(this, req);
        return iconPath(rds.getId());
    }

    /**
     * Fills the array in the store's enumeration order. If any icon fails to load, alert E1 is
     * shown and an empty array is returned instead of a partly filled one.
     */
    public final Image[] loadAllIcons() {
        try {
            if (store.getNumRecords() > 0) {
                // Sized from the current record count, which must not change during the walk or
                // the index could run past the end.
                Image[] icons = new Image[store.getNumRecords()];
                int x = 0;
                RecordEnumeration list = store.enumerateRecords(null, null, false);
                while (list.hasNextElement()) {
                    byte[] bline = list.nextRecord();
                    String line = new String(bline);
                    ServiceRecord rds = new ServiceRecord(this, line);
                    icons[x++] = Image.createImage(iconPath(rds.getId()));
                }
                return icons;
            } else {
                return new Image[0];
            }
        } catch (Exception e) {
            showError("E1: " + e.toString());
        }
        return new Image[0];
    }

    /**
     * Same walk as loadAllIcons, collecting names; any failure shows alert E2 and yields an empty
     * array.
     */
    public final String[] loadAllNames() {
        try {
            if (store.getNumRecords() > 0) {
                String[] names = new String[store.getNumRecords()];
                int x = 0;
                RecordEnumeration list = store.enumerateRecords(null, null, false);
                while (list.hasNextElement()) {
                    byte[] bline = list.nextRecord();
                    String line = new String(bline);
                    ServiceRecord rds = new ServiceRecord(this, line);
                    names[x++] = rds.getName();
                }
                return names;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            showError("E2: " + e.toString());
        }
        return new String[0];
    }

    /**
     * Sets screen to "Add" before showing the form, so its Simpan and Kembali commands go to the
     * add branch of commandAction.
     */
    private void showAddForm() {

        screen = "Add";
        
        buildFormFields();

        form.setTitle("Tambah layanan");
        nameField.setString("");
        idField.setString("");
        lengthField.setString("");
        urlField.setString("");
        data1Field.setString("");
        data2Field.setString("");
        data3Field.setString("");
        descField.setString("");

        form.setCommandListener(this);
        display.setCurrent(form);
    }

    private String iconPath(String key) {
        return JackSMS.iconPath(key);
    }

    /**
     * Used after a successful save, update or delete. showList sets screen to "List" itself and
     * reads the store again, so the change appears in the list.
     */
    private void setModeAndShowList(String mode) {
        screen = mode;
        showList();
    }

    /**
     * Rebuilds the whole list from the store each time. When the light setting is "1", names are
     * appended without icons, avoiding an image load per record.
     */
    public final void showList() {
        screen = "List";

        try {
            if (store.getNumRecords() > 0) {
                serviceList = new List("Daftar layanan", Choice.IMPLICIT);
                // The list is made current before it is filled, so items appear on the visible
                // list as they are appended.
                display.setCurrent(serviceList);
                RecordEnumeration ids = store.enumerateRecords(null, null, false);
                if (this.app.getSetting("light").equals("1")) {
                    while (ids.hasNextElement()) {
                        byte[] bline = ids.nextRecord();
                        String line = new String(bline);
                        ServiceRecord rds = new ServiceRecord(this, line);
                        serviceList.append(rds.getName(), null);
                    }
                } else {
                    while (ids.hasNextElement()) {
                        byte[] bline = ids.nextRecord();
                        String line = new String(bline);
                        ServiceRecord rds = new ServiceRecord(this, line);
                        serviceList.append(rds.getName(), Image.createImage(iconPath(rds.getId())));
                    }
                }
                // Hapus and Ubah are added only when there are records to act on; Tambah and
                // Kembali are always present.
                serviceList.addCommand(new Command("Hapus", Command.SCREEN, 2));
                serviceList.addCommand(new Command("Ubah", Command.SCREEN, 1));
            } else {
                serviceList = new List("Daftar layanan", Choice.IMPLICIT);
                display.setCurrent(serviceList);
            }
            serviceList.addCommand(new Command("Tambah", Command.OK, 0));
            serviceList.addCommand(new Command("Kembali", Command.BACK, 3));
            serviceList.setCommandListener(this);
        } catch (Exception e) {
            showError("E4: " + e.toString());
        }
    }

    /**
     * Adds each built-in service only when no record with its name exists yet. A user's record
     * with the same name is kept, and re-seeding after a version change adds nothing twice.
     */
    private void loadDefaultServices() {

        String[] services = {"0|JackSMS|145|Username|Kosong|Kosong|Messaggi gratuiti offerti da smsportal.example",
            "1|Vodafone-SMS|360|Username|Password|Sim|Invia 10 SMS al giorno tramite il sito www.190.it. E' possibile inviare SMS solo verso numeri Vodafone.",
            "2|Rossoalice|150|Username|Password|Domain|Invia 10 SMS al giorno tramite il sito www.alice.it. Richiede una connessione flat Alice Adsl",
            "3|Communicator|130|Username|Password|Domain|Invia gratuitamente 10 sms al giorno tramite il sito www.tin.it . Richiede una connessione Tin.it",
            "6|Vodafone-MMS|1000|Mittente|Kosong|Kosong|Invia MMS tramite www.190.it, solo verso numeri Vodafone",
            "7|YesMMS|128|Username|Password|Kosong|Messaggi gratuiti offerti da Yes!MMS",
            "40|JackSMS-Chat|160|Username|Password|Kosong|Invia messaggi ad utenti di JackSMS attraverso l'instant messenger.",
            "21|FotoExpo|160|Username|Password|Kosong|Invia SMS a tutti gli operatori avendo crediti a sufficienza con www.fotoexpo.net",
            "30|Tim|146|Username|Password|Kosong|Invia 5 SMS al giorno verso i numeri Tim con www.tim.it.  Occorre essere registrati",
            "32|EuroSMS|96|Username|Password|Kosong|Invia SMS tramite www.eurosms.org",
            "4|SMScity|110|Mittente|Password|Kosong|Invia SMS tramite http://en.smscity.com/ . 1 sms al giorno verso tutti.",
            "60|RomSMS|147|Cellulare|Password|Kosong|Invia gratuitamente 2 sms al giorno tramite il sito www.romsms.com . Richiede registrazione al sito",
            "24|O2-Ireland|160|Phonenumber|Password|Kosong|Invia SMS tramite www.O2.ie max 250 Sms al mese, bisogna avere una sim O2 Ireland. Servizio scritto da pixelmoth",
            "14|SMSGott.de|147|Email|Kosong|Kosong|Invia 2 sms per destinatario al giorno fino ad un massimo di 5 tramite www.smsgott.de",
            "91|VodafoneMail|140|Email|Mittente|Kosong|Invia 10 SMS al giorno tramite Vodafone, solo verso numeri Vodafone. Corrisponde a SMSByMail, ma e' utilizzabile anche da JackSMS Mobile e JackSMS Web",
            "16|VoipWise|160|Username|Password|Mittente|Invia SMS tramite VoipWise; bisogna avere un account su VoipWise.com con del credito residuo. . Service creato da quietfalcon, pixelmoth e grayotter"};

        int serviceCount = services.length;
        try {
            for (int i = 0; i < serviceCount; i++) {
                String serviceData = services[i];
                ServiceRecord rds = new ServiceRecord(this, serviceData);
                // An empty id means the name lookup found no record; see getServiceId.
                String req = getServiceId(rds.getName());
                if (req.equals("")) {
                    store.addRecord(serviceData.getBytes(), 0, serviceData.getBytes().length);
                }
            }
        } catch (Exception e) {
            // The error goes through the app's alert because the bootstrap constructor leaves
            // display null.
            app.showAlert("A-> :" + e.toString());
        }
    }

    /**
     * Returns true only when a record was written; commandAction then shows the list again.
     */
    private boolean saveNewService() {
        boolean saved = false;

        // Runs before the checks, so they test the cleaned text. A field holding only a newline
        // becomes a single space and passes the empty test.
        sanitizeFields();

        // First of all, let's check if the user entered the same name as another service
        int id = findRecordIdByName(nameField.getString().replace('|', '_'));
        // Record ids start at 1, so any non-zero id means another service already uses this name.
        if (id != 0) {
            showError("Nama layanan yg mw ditambahin dah ada boz.\nCoba yg laen.");
            return saved;
        }

        // Write the new service

        if (idField.getString().replace('|', '_').equals("")) {
            // ID of the service is missing
            showError("ID kosong.");
        } else if (nameField.getString().replace('|', '_').equals("")) {
            // Name of the service is missing
            showError("Nama layanan kosong.");
        } else if (lengthField.getString().replace('|', '_').equals("")) {
            // Max length is missing
            showError("Panjang maks SMS kosong.");
        } else if (urlField.getString().replace('|', '_').equals("") || (!urlField.getString().replace('|', '_').startsWith("http://"))) {
            // URL is missing or invalid
            showError("URL kosong ato gak valid bro..");
        } else if (data1Field.getString().replace('|', '_').equals("")) {
            // data1 is missing
            showError("Gak ada data.");
        } else if (data2Field.getString().replace('|', '_').equals("")) {
            // data2 is missing
            showError("Gak ada data. ");
        } else if (data3Field.getString().replace('|', '_').equals("")) {
            // data3 is missing
            showError("Gak ada informasi n tips.");
        } else if (descField.getString().replace('|', '_').equals("")) {
            // Description is missing
            showError("Gak ada deskripsi.");
        } else {
            // Every '|' typed by the user becomes '_', so the separator count stays fixed. A name
            // "A|B" is stored as "A_B", in the order id, name, length, URL, data 1 to 3,
            // description.
            String record = idField.getString().replace('|', '_') + "|" + nameField.getString().replace('|', '_') + "|" + lengthField.getString().replace('|', '_') + "|" + urlField.getString().replace('|', '_') + "|" + data1Field.getString().replace('|', '_') + "|" + data2Field.getString().replace('|', '_') + "|" + data3Field.getString().replace('|', '_') + "|" + descField.getString().replace('|', '_');
            try {
                store.addRecord(record.getBytes(), 0, record.getBytes().length);
                saved = true;
                return saved;
            } catch (Exception e) {
                showError("Error: " + e.toString());
            }
        }
        return saved;
    }

    /**
     * Same checks as saveNewService, plus rules about renaming; the record at selectedRecordId is
     * overwritten in place.
     */
    private boolean updateService() {
        boolean updated = false;

        sanitizeFields();

        // First of all, let's check if the user entered the same name as another service
        int id = findRecordIdByName(nameField.getString().replace('|', '_'));
        // A match on the record's own original name is allowed, so saving without renaming does
        // not trip the duplicate check.
        if (id != 0 && !originalName.equals(nameField.getString().replace('|', '_'))) {
            showError("Nama layanan sudah ada boz.. .\nCoba yang laen.");
            return updated;
        } else if (isServiceShared(originalName) && !originalName.equals(nameField.getString().replace('|', '_'))) {
            showError("Layanan yang akan diubah digunakan lebih dari 1ù account. Anda gak bisa mengubah nama di layanan.");
        } else

        // Rewrite the record

        // ID of the service is missing
        if (idField.getString().replace('|', '_').equals("")) {

            showError("ID kosong.");
        } else if (nameField.getString().replace('|', '_').equals("")) {
            // Name of the service is missing
            showError("ID layanan kosong.");
        } else if (lengthField.getString().replace('|', '_').equals("")) {
            // Max length is missing
            showError("Kosong.");
        } else if (urlField.getString().replace('|', '_').equals("") || (!urlField.getString().replace('|', '_').startsWith("http://"))) {
            // URL is missing or invalid
            showError("URL ato ID gak valid boz");
        } else if (data1Field.getString().replace('|', '_').equals("")) {
            // data1 is missing
            showError("Gak ada data.");
        } else if (data2Field.getString().replace('|', '_').equals("")) {
            // data2 is missing
            showError("Gak ada data. ");
        } else if (data3Field.getString().replace('|', '_').equals("")) {
            // data3 is missing
            showError("Gak ada informasi n tips.");
        } else if (descField.getString().replace('|', '_').equals("")) {
            // Description is missing
            showError("Gak ada deskripsi.");
        } else {
            String record = idField.getString().replace('|', '_') + "|" + nameField.getString().replace('|', '_') + "|" + lengthField.getString().replace('|', '_') + "|" + urlField.getString().replace('|', '_') + "|" + data1Field.getString().replace('|', '_') + "|" + data2Field.getString().replace('|', '_') + "|" + data3Field.getString().replace('|', '_') + "|" + descField.getString().replace('|', '_');
            try {
                // Overwrites the record selected in showEditForm, keeping its record id, so
                // lookups by the new name find the same record.
                store.setRecord(selectedRecordId, record.getBytes(), 0, record.getBytes().length);
                updated = true;
                return updated;
            } catch (Exception e) {
                showError(e.toString());
            }
        }
        return updated;
    }

    /**
     * Opens the form for record i and fills it from the stored text; the id is kept for
     * updateService.
     */
    private void showEditForm(int i) {
        screen = "Modify";
        selectedRecordId = i;
        ServiceRecord rds = new ServiceRecord(this, readRecord(i));

        buildFormFields();

        form.setTitle("Ubah layanan");
        nameField.setString(rds.getName());
        idField.setString(rds.getId());
        lengthField.setString("" + rds.getLength());
        data1Field.setString(rds.getData1());
        data2Field.setString(rds.getData2());
        data3Field.setString(rds.getData3());
        descField.setString(rds.getDescription());

        // Saved after the fields are filled, so the rename checks compare against the stored name,
        // not the edited one.
        originalName = rds.getName();

        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Read-only view of one record; the ID and URL are not shown.
     */
    private void showInfo(int id) {
        screen = "Info";
        selectedRecordId = id;
        ServiceRecord rds = new ServiceRecord(this, readRecord(id));
        selectedName = rds.getName();
        form = new Form("Informasi layanan");
        form.append(new StringItem("Nama: ", rds.getName() + "\n"));
        form.append(new StringItem("Panjang SMS: ", rds.getLength() + "\n"));
        form.append(new StringItem("Data 1: ", rds.getData1() + "\n"));
        form.append(new StringItem("Data 2: ", rds.getData2() + "\n"));
        form.append(new StringItem("Data 3: ", rds.getData3() + "\n"));
        form.append(new StringItem("Deskripsi: ", rds.getDescription() + "\n"));
        form.addCommand(new Command("Ubah", Command.OK, 1));
        form.addCommand(new Command("Kembali", Command.BACK, 2));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Both save paths call this before they read the fields.
     */
    private void sanitizeFields() {
        // Remove needless newlines and carriage returns
        idField.setString((idField.getString().replace('\n', ' ')).replace('\r', ' '));
        nameField.setString((nameField.getString().replace('\n', ' ')).replace('\r', ' '));
        lengthField.setString((lengthField.getString().replace('\n', ' ')).replace('\r', ' '));
        urlField.setString((urlField.getString().replace('\n', ' ')).replace('\r', ' '));
        data1Field.setString((data1Field.getString().replace('\n', ' ')).replace('\r', ' '));
        data2Field.setString((data2Field.getString().replace('\n', ' ')).replace('\r', ' '));
        data3Field.setString((data3Field.getString().replace('\n', ' ')).replace('\r', ' '));
        descField.setString((descField.getString().replace('\n', ' ')).replace('\r', ' '));
    }

    /**
     * Asks a new AccountManager whether any account uses the named service; edits and deletes
     * consult it before a rename or removal.
     */
    private boolean isServiceShared(String service) {
        boolean results = false;
        AccountManager acm = new AccountManager(this.app, true);
        if (acm.isServiceUsed(service)) {
            results = true;
        }
        return results;
    }

    /**
     * Walks every record and stops at the first whose name matches exactly, case included. Returns
     * 0 when none matches or the store fails; 0 is not a valid record id.
     */
    private int findRecordIdByName(String name) {
        int destination = 0;
        try {
            RecordEnumeration list = store.enumerateRecords(null, null, false);
            while (list.hasNextElement()) {
                int i = list.nextRecordId();
                ServiceRecord rds = new ServiceRecord(this, readRecord(i));
                if (rds.getName().equals(name)) {
                    destination = i;
                    break;
                }
            }
            // Frees the enumeration, which is skipped if an exception is thrown during the walk.
            list.destroy();
        } catch (Exception e) {
            showError("B:" + e.toString());
        }

        return destination;
    }

    /**
     * Returns the record as a String using the platform's default encoding. Any error, including
     * an invalid id such as 0, yields "".
     */
    private String readRecord(int id) {
        try {
            byte[] inputData = new byte[store.getRecordSize(id)];
            int len = store.getRecord(id, inputData, 0);
            return new String(inputData, 0, len);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Builds a request parameter from all ids in enumeration order. Ids 0 and 1 give "0,1,", and
     * dropping the last comma leaves "s=0,1".
     */
    public final String getServiceIdsParam() {
        String ids = "";
        try {
            if (store.getNumRecords() > 0) {
                RecordEnumeration list = store.enumerateRecords(null, null, false);
                while (list.hasNextElement()) {
                    byte[] bline = list.nextRecord();
                    String line = new String(bline);
                    ServiceRecord rds = new ServiceRecord(this, line);
                    ids += rds.getId() + ",";
                }
            }
            // With no records ids is empty, so substring(0, -1) throws and the catch returns "".
            ids = "s=" + ids.substring(0, ids.length() - 1);
            return ids;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Removes the first record with the given name unless an account uses that service, in which
     * case an alert explains why. Returns true only when a record was deleted.
     */
    private boolean deleteService(String name) {
        boolean deleted = false;
        try {
            RecordEnumeration list = store.enumerateRecords(null, null, false);
            while (list.hasNextElement()) {
                int i = list.nextRecordId();
                ServiceRecord rds = new ServiceRecord(this, readRecord(i));
                // The account check runs for every record visited, before the name is compared, so
                // each record costs one AccountManager query.
                if (isServiceShared(rds.getName()) && rds.getName().equals(name)) {
                    showError("Layanan" + rds.getName() + " Data ini digunakan oleh dua ato lebih account. , hapus dulu semua account yg menggunakannya.");
                    break;
                } else if (rds.getName().equals(name)) {
                    store.deleteRecord(i);
                    deleted = true;
                    break;
                }
            }
            return deleted;
        } catch (Exception e) {
            showError(e.toString());
        }
        return deleted;
    }
}
