/*
 * Manages a phone book kept in a record store, one record per contact, in the text form name,
 * number and a favorite flag of 0 or 1, separated by single spaces, with any space inside the name
 * stored as a non-breaking space. The list screens show each contact as "name number", prefixed
 * with "* " for favorites. Edit and delete map that text back to a record by rebuilding the stored
 * string and searching for an exact match. A mode string records which screen is showing, and
 * commandAction uses it to decide what each command label means.
 */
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
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class ContactManager implements CommandListener {
	private Display display;
	public List contactList;
	public JackSMS midlet;
	private Form form;
	private int recordId;
	private String mode;

	private RecordStore store;
	private TextField nameField;
	private TextField numberField;
	private ChoiceGroup favoriteChoice;

	/**
	 * Dispatches on mode first and on the command label second, so the same label, such as
	 * Kembali, means different things on different screens.
	 */
	public final void commandAction(Command c, Displayable d) {
		String action = c.getLabel();
		if (mode.equals("ListSelect")) {
			// In selection mode the chosen "name number" text goes back to the midlet, or an empty
			// string when the user backs out.
			midlet.onContactSelected(action.equals("Kembali") ? "" : ((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex()));
		}
		if (mode.equals("List")) {
			if (action.equals("Tambah")) {
				showAddForm();

			} else if (action.equals("Kembali")) {
				midlet.showScreen("Abook");

			} else if (action.equals("Hapus")) {
				deleteContact(((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex()));
				refreshList("");

			} else if (action.equals("Ubah")) {
				showModifyForm(findRecordId(((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex())));

			} else {
				showModifyForm(findRecordId(((List) display.getCurrent()).getString(((List) display.getCurrent()).getSelectedIndex())));
			}

		} else if (mode.equals("Add")) {
			if (action.equals("Simpan")) {
				// On success the list is rebuilt so the new contact appears. On failure an alert
				// is shown and mode stays Add, so the form's commands still apply.
				if (addContact()) refreshList("");
				return;

			} else if (!action.equals("Kembali")) {
				return;
			}
			mode = "List";
			display.setCurrent(contactList);

		} else if (mode.equals("Modify")) {
			if (action.equals("Simpan")) {
				if (saveContact()) showContactList();
				return;

			} else if (!action.equals("Kembali")) {
				return;
			}
			mode = "List";
			display.setCurrent(contactList);
		}
	}

	private void showAlert(String message) {
		Alert alert = new Alert("Error", message, null, AlertType.ERROR);
		display.setCurrent(alert);
	}

	/**
	 * Only the store is set here; midlet, display and mode stay null, and lookupOnly is not read.
	 */
	public ContactManager(JackSMS aMidlet, boolean lookupOnly) {
		store = aMidlet.contactStore;
	}

	/**
	 * Counts records whose third space-separated field is exactly "1". For "Ana 0812 1" the two
	 * cuts leave "1" and the count grows by one. Returns 0 for an empty store or after reporting
	 * an error.
	 */
	public final int countFavorites() {
		try {
			if (store.getNumRecords() <= 0) return 0;

			RecordEnumeration recordEnumeration = store.enumerateRecords(null, null, false);
			String recordData;
			String favoriteFlag;
			int count = 0;

			// records are stored as "name number flag"
			while (recordEnumeration.hasNextElement()) {
				recordData = new String(recordEnumeration.nextRecord());
				int idx1 = recordData.indexOf(' ') + 1;
				recordData = recordData.substring(idx1);
				idx1 = recordData.indexOf(' ') + 1;
				recordData = recordData.substring(idx1);
				favoriteFlag = recordData;
				if (favoriteFlag.equals("1")) count += 1;
			}
			return count;
		} catch (Exception ex) {
			showAlert(ex.toString());
		}
		return 0;
	}

	/**
	 * favoriteCount sizes the result and should come from countFavorites. A smaller value makes
	 * the array write throw, which the catch turns into an alert and an empty result. Names come
	 * out in the comparator's order, each as "name number".
	 */
	public final String[] loadFavorites(int favoriteCount) {
		String[] favorites;
		if (favoriteCount == 0) return new String[0];
		try {
			if (store.getNumRecords() > 0) {
				favorites = new String[favoriteCount];
				AlphabeticalComparator comparator = new AlphabeticalComparator();
				RecordEnumeration recordEnumeration = store.enumerateRecords(null, comparator, false);
				String record;
				String recordData;
				int offset, spaceIdx;
				String name;
				String favoriteFlag;
				int i = 0;

				while (recordEnumeration.hasNextElement()) {
					record = new String(recordEnumeration.nextRecord());
					offset = 0;
					spaceIdx = record.indexOf(' ');
					offset += spaceIdx;
					recordData = record.substring(spaceIdx + 1);
					spaceIdx = recordData.indexOf(' ');
					offset += spaceIdx;
					recordData = recordData.substring(spaceIdx + 1);

					favoriteFlag = recordData;
					// offset is the sum of both space positions, so offset + 1 is the end of the
					// number. For "Ana 0812 1" the positions are 3 and 4, offset is 7, and the
					// substring is "Ana 0812".
					name = record.substring(0, offset + 1);

					if (favoriteFlag.equals("1")) {
						favorites[i++] = name;
					}
				}
				return favorites;
			}
		} catch (Exception e) {
			showAlert(e.toString());
		}
		return new String[0];
	}

	public ContactManager(JackSMS aMidlet) {
		midlet = aMidlet;
		display = Display.getDisplay(midlet);
		mode = "";
		store = midlet.contactStore;
	}

	private void showAddForm() {
		mode = "Add";
		form = new Form("Tambah kontak");
		form.append(nameField = new TextField("Nama:", "", 50, TextField.ANY));
		form.append(numberField = new TextField("Nomor:", "", 50, TextField.PHONENUMBER));
		String[] options = {
				"Favorit"
		};
		form.append(favoriteChoice = new ChoiceGroup("", Choice.MULTIPLE, options, null));
		form.append(new StringItem("\nInformasi: ", "Jika opsi favorit dicentang, kontak akan ditampilkan setiap kali mw kirim pesan bro.."));
		form.addCommand(new Command("Kembali", Command.BACK, 2));
		form.addCommand(new Command("Simpan", Command.OK, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * The mode argument is overwritten right away, since showContactList always sets mode to List.
	 */
	private void refreshList(String entry) {
		mode = entry;
		showContactList();
	}

	/**
	 * Rebuilds the list from scratch each time, sorted by AlphabeticalComparator. Ubah and Hapus
	 * are only added when there is at least one record to act on.
	 */
	public final void showContactList() {
		mode = "List";
		try {
			if (store.getNumRecords() > 0) {
				String[] items = new String[store.getNumRecords()];
				AlphabeticalComparator comparator = new AlphabeticalComparator();
				RecordEnumeration recordEnumeration = store.enumerateRecords(null, comparator, false);
				String record;
				String recordData;
				int offset, spaceIdx;
				String name;
				String favoriteFlag;
				int i = 0;

				while (recordEnumeration.hasNextElement()) {
					record = new String(recordEnumeration.nextRecord());
					offset = 0;
					spaceIdx = record.indexOf(' ');
					offset += spaceIdx;
					recordData = record.substring(spaceIdx + 1);
					spaceIdx = recordData.indexOf(' ');
					offset += spaceIdx;
					recordData = recordData.substring(spaceIdx + 1);

					favoriteFlag = recordData;
					name = record.substring(0, offset + 1);
					if (favoriteFlag.equals("1")) {
						// The "* " prefix marks favorites. findRecordId and deleteContact read it
						// to choose flag 1 when matching.
						name = new StringBuffer().append("* ").append(name).toString();
					}
					items[i++] = name;
				}
				contactList = new List("Kontak", Choice.IMPLICIT, items, null);
				contactList.addCommand(new Command("Ubah", Command.SCREEN, 3));
				contactList.addCommand(new Command("Hapus", Command.SCREEN, 4));
			} else {
				contactList = new List("Kontak", Choice.IMPLICIT);
			}
			contactList.addCommand(new Command("Tambah", Command.SCREEN, 1));
			contactList.addCommand(new Command("Kembali", Command.BACK, 2));
			contactList.setCommandListener(this);
			display.setCurrent(contactList);
		} catch (Exception e) {
			showAlert(e.toString());
		}
	}

	/**
	 * Uses the same parsing as showContactList but adds no favorite prefix and no edit commands,
	 * so the picked text is always plain "name number".
	 */
	public final void showSelectList() {
		mode = "ListSelect";
		try {
			if (store.getNumRecords() > 0) {
				String[] items = new String[store.getNumRecords()];
				AlphabeticalComparator comparator = new AlphabeticalComparator();
				RecordEnumeration recordEnumeration = store.enumerateRecords(null, comparator, false);
				String record;
				String recordData;
				int offset, spaceIdx;
				String name;
				String favoriteFlag;
				int i = 0;

				while (recordEnumeration.hasNextElement()) {
					record = new String(recordEnumeration.nextRecord());
					offset = 0;
					spaceIdx = record.indexOf(' ');
					offset += spaceIdx;
					recordData = record.substring(spaceIdx + 1);
					spaceIdx = recordData.indexOf(' ');
					offset += spaceIdx;
					recordData = recordData.substring(spaceIdx + 1);

					favoriteFlag = recordData;
					name = record.substring(0, offset + 1);
					items[i++] = name;
				}
				contactList = new List("Kontak", Choice.IMPLICIT, items, null);
			} else {
				contactList = new List("Kontak", Choice.IMPLICIT);
			}

			contactList.addCommand(new Command("Kembali", Command.BACK, 2));
			contactList.setCommandListener(this);
			display.setCurrent(contactList);
		} catch (Exception e) {
			showAlert(e.toString());
		}
	}

	private boolean addContact() {
		boolean favoriteSelected = favoriteChoice.isSelected(0);
		String favoriteFlag = favoriteSelected ? "1" : "0";

		String name = nameField.getString();
		String number = numberField.getString();

		try {
			// spaces in the name become non-breaking so the space stays a field separator
			String recordData = new StringBuffer().append(name.replace(' ', '\u00a0')).append(' ').append(number).append(' ').append(favoriteFlag).toString();
			// The record id returned by addRecord is not kept; later edits find the record again
			// by its text.
			store.addRecord(recordData.getBytes(), 0, recordData.getBytes().length);
			return true;
		} catch (Exception e) {
			showAlert(e.toString());
		}
		return false;
	}

	private boolean saveContact() {
		boolean favoriteSelected = favoriteChoice.isSelected(0);
		String favoriteFlag = favoriteSelected ? "1" : "0";

		String name = nameField.getString();
		String number = numberField.getString();

		try {
			String recordData = new StringBuffer().append(name.replace(' ', '\u00a0')).append(' ').append(number).append(' ').append(favoriteFlag).toString();
			// recordId is the one showModifyForm stored, so this overwrites the record that was
			// opened for editing.
			store.setRecord(recordId, recordData.getBytes(), 0, recordData.getBytes().length);
			return true;
		} catch (Exception e) {
			showAlert(e.toString());
		}
		return false;
	}

	private void showModifyForm(int id) {
		mode = "Modify";
		recordId = id;
		form = new Form("Ubah kontak");
		form.append(nameField = new TextField("Nama:", getName(id), 50, TextField.ANY));
		form.append(numberField = new TextField("Nomor:", getNumber(id), 50, TextField.PHONENUMBER));
		String[] options = {
				"Favorit"
		};
		form.append(favoriteChoice = new ChoiceGroup("", Choice.MULTIPLE, options, null));
		// The three getters each read the record from the store again rather than sharing one
		// read.
		favoriteChoice.setSelectedIndex(0, isFavorite(id));
		form.append(new StringItem("\nInformasi: ", "Jika opsi favorit dicentang, kontak akan ditampilkan setiap kali mw kirim pesan bro.."));
		form.addCommand(new Command("Kembali", Command.BACK, 2));
		form.addCommand(new Command("Simpan", Command.OK, 1));
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	private String getName(int recordId) {
		String recordData = readRecord(recordId);
		// The name is everything before the first space. The non-breaking spaces stored inside it
		// are not turned back into spaces.
		return recordData.substring(0, recordData.indexOf(' '));
	}

	private String getNumber(int recordId) {
		String recordData = readRecord(recordId);
		recordData = recordData.substring(recordData.indexOf(' ') + 1);
		return recordData.substring(0, recordData.indexOf(' '));
	}

	private boolean isFavorite(int recordId) {
		String recordData = readRecord(recordId);
		recordData = recordData.substring(recordData.indexOf(' ') + 1);
		recordData = recordData.substring(recordData.indexOf(' ') + 1);
		return recordData.equals("1");
	}

	private String readRecord(int recordId) {
		try {
			// On any store error an alert is shown and an empty string is returned.
			byte[] recordBytes = new byte[store.getRecordSize(recordId)];
			int numBytes = store.getRecord(recordId, recordBytes, 0);
			return new String(recordBytes, 0, numBytes);
		} catch (Exception ex) {
			showAlert(ex.toString());
		}
		return "";
	}

	/**
	 * Turns list text back into the stored form: "* Ana 0812" becomes "Ana 0812 1" and "Ana 0812"
	 * becomes "Ana 0812 0". It then returns the id of the first record equal to that string, or 0
	 * when none matches.
	 */
	private int findRecordId(String data) {
		String firstToken = data.substring(0, data.indexOf(' '));
		String recordFormat;
		if (firstToken.equals("*")) {
			recordFormat = data.substring(data.indexOf(' ') + 1) + " 1";
		} else {
			recordFormat = data + " 0";
		}

		try {
			RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
			while (recordEnum.hasNextElement()) {
				int recId = recordEnum.nextRecordId();
				String recData = readRecord(recId);
				if (recData.equals(recordFormat)) {
					return recId;
				}
			}
		} catch (Exception e) {
			showAlert(e.toString());
		}
		return 0;
	}

	/**
	 * Uses the same text-to-record mapping as findRecordId but keeps scanning, so every record
	 * with identical name, number and flag is deleted, not just the first.
	 */
	private void deleteContact(String data) {
		String firstToken = data.substring(0, data.indexOf(' '));
		String searchData;
		if (firstToken.equals("*")) {
			searchData = data.substring(data.indexOf(' ') + 1) + " 1";
		} else {
			searchData = data + " 0";
		}

		try {
			RecordEnumeration recordEnum = store.enumerateRecords(null, null, false);
			int recId = 0;

			while (recordEnum.hasNextElement()) {
				recId = recordEnum.nextRecordId();
				String recData = readRecord(recId);
				if (recData.equals(searchData)) {
					store.deleteRecord(recId);
				}
			}
		} catch (Exception e) {
			showAlert(e.toString());
		}
	}
}
