/*
 * Keeps short text drafts as byte records in the midlet's draft record store and shows them
 * through LCDUI lists and a form. A single mode string records which screen is up, and
 * commandAction dispatches each command label according to it. showDraftList builds an
 * alphabetically sorted, truncated list and fills recordIds in the same order, so a selected index
 * maps to its record id. showSelectList builds the same sorted list with full texts and, on
 * selection, copies the chosen draft into the TextBox given to the constructor. Adding and editing
 * share one form; saving writes or overwrites a record and rebuilds the list, and store errors
 * appear as alerts.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class DraftManager implements CommandListener {
	private Display display;
	private TextField draftField;
	private TextBox textBox;
	private RecordStore recordStore;
	public JackSMS midlet;
	/**
	 * Holds "ListSelect", "ListMain", "Add" or "Modify" once a screen is shown; while empty,
	 * commandAction ignores every command.
	 */
	private String mode = "";
	private String originalText = "";
	private Form addForm;
	public List draftList;
	private int[] recordIds; // the record of each draftList entry, in its order

	/**
	 * The ListSelect branch reaches textBox, so select mode needs the constructor that takes a
	 * TextBox; the other constructor leaves it null.
	 */
	public final void commandAction(Command aCommand, Displayable aDisplayable) {
		String sLabel = aCommand.getLabel();

		if (mode.equals("ListSelect")) {
			if (sLabel.equals("Kembali")) {
				midlet.showScreen("Models_Select");
			} else {
				// Reads the selection from whatever is current on the display, so this assumes the
				// select list is still showing.
				String selectedDraft = ((List) display.getCurrent())
						.getString(((List) display.getCurrent())
								.getSelectedIndex());

				String newData;
				// substring throws when the draft is shorter than the box's maximum, and the catch
				// then keeps the whole draft; with a maximum of 160, a 200-char draft is cut to
				// 160 and a 40-char draft is used whole.
				try {
					newData = selectedDraft.substring(0,
							textBox.getMaxSize());
				} catch (IndexOutOfBoundsException ex) {
					newData = selectedDraft;
				}

				textBox.setString(newData);
				midlet.showScreen("Models_Select");
			}
		}

		if (mode.equals("ListMain")) {
			if (sLabel.equals("Tambah")) {
				showAddForm();
				return;
			}

			if (sLabel.equals("Kembali")) {
				midlet.showScreen("Models");
				return;
			}

			if (sLabel.equals("Hapus")) {
				// recordIds was filled by the last showDraftList, so an index maps to the right
				// record only while that list is the one showing.
				int recordID = recordIds[draftList.getSelectedIndex()];
				deleteRecord(recordID);
				showDraftList();
				return;
			}

			if (sLabel.equals("Ubah")) {
				int recordID = recordIds[draftList.getSelectedIndex()];
				originalText = readRecord(recordID);
				// showAddForm sets mode to "Add", so "Modify" must be assigned after it or saving
				// would add a new record instead of overwriting.
				showAddForm();
				draftField.setString(originalText);
				mode = "Modify";
				return;
			}

			// Any other label, including "Pakai" and the implicit list selection, hands the full
			// draft text to the midlet.
			int recordID = recordIds[draftList.getSelectedIndex()];
			midlet.selectedDraft = readRecord(recordID);
			midlet.showScreen("Models_OK");
			return;
		}

		if (mode.equals("Add")) {
			if (sLabel.equals("Simpan")) {
				saveRecord();
				showDraftList();
				return;
			}
			if (!sLabel.equals("Kembali")) {
				return;
			}
		} else if (mode.equals("Modify")) {
			if (sLabel.equals("Simpan")) {
				// The selection still comes from draftList, which keeps the index chosen when
				// "Ubah" was pressed.
				int recordID = recordIds[draftList.getSelectedIndex()];
				updateRecord(recordID, draftField.getString());
				showDraftList();
				return;
			}
			if (!sLabel.equals("Kembali")) {
				return;
			}
		} else {
			return;
		}
		// "Kembali" from the form lands here and shows the existing list again without rereading
		// the store.
		mode = "ListMain";
		draftList.setCommandListener(this);
		display.setCurrent(draftList);
	}

	private void showError(String aText) {
		Alert alert = new Alert("Error", aText, null, AlertType.ERROR);
		display.setCurrent(alert);
	}

	public DraftManager(JackSMS aMidlet, TextBox aTextBox) {
		textBox = aTextBox;
		recordStore = aMidlet.draftStore;
		midlet = aMidlet;
		display = Display.getDisplay(midlet);
	}

	public DraftManager(JackSMS aMidlet) {
		recordStore = aMidlet.draftStore;
		midlet = aMidlet;
		display = Display.getDisplay(midlet);
	}

	public final void showDraftList() {
		mode = "ListMain";
		draftList = null;

		try {
			// An empty store skips the enumeration and gets a list with only "Tambah" and
			// "Kembali".
			if (recordStore.getNumRecords() > 0) {
				String[] recordArray = new String[recordStore.getNumRecords()];
				recordIds = new int[recordArray.length];

				int i = 0;

				AlphabeticalComparator comparator = new AlphabeticalComparator();
				RecordEnumeration re = recordStore.enumerateRecords(null,
						comparator, false);

				while (re.hasNextElement()) {
					recordIds[i] = re.nextRecordId();
					String temp = readRecord(recordIds[i]);
					// Texts of 25 chars or more show their first 25 chars plus "..."; a 30-char
					// draft becomes 25 chars and "...", a 24-char draft stays whole.
					if (temp.length() >= 25)
						temp = temp.substring(0, 25) + "...";
					recordArray[i++] = temp;
				}
				re.destroy();

				draftList = new List("Draf", List.IMPLICIT, recordArray, null);
				draftList.addCommand(new Command("Pakai", Command.SCREEN, 1));
				draftList.addCommand(new Command("Ubah", Command.SCREEN, 4));
				draftList.addCommand(new Command("Hapus", Command.SCREEN, 5));
			} else {
				draftList = new List("Draf", List.IMPLICIT);
			}

			draftList.addCommand(new Command("Tambah", Command.SCREEN, 3));
			draftList.addCommand(new Command("Kembali", Command.BACK, 2));
			draftList.setCommandListener(this);
			display.setCurrent(draftList);
		} catch (Exception ex) {
			showError(ex.toString());
		}
	}

	public final void showSelectList() {
		mode = "ListSelect";
		draftList = null;

		try {
			if (recordStore.getNumRecords() > 0) {
				String[] recordArray = new String[recordStore.getNumRecords()];

				int i = 0;
				AlphabeticalComparator comparator = new AlphabeticalComparator();
				RecordEnumeration re = recordStore.enumerateRecords(null,
						comparator, false);

				while (re.hasNextElement()) {
					// Unlike the main list, entries keep their full text, so a selection can be
					// copied straight into the text box.
					String temp = new String(re.nextRecord());
					recordArray[i++] = temp;
				}
				re.destroy();

				draftList = new List("Draf", List.IMPLICIT, recordArray, null);
				draftList.addCommand(new Command("Pakai", Command.OK, 1));
			} else {
				draftList = new List("Draf", List.IMPLICIT);
			}

			draftList.addCommand(new Command("Kembali", Command.BACK, 2));
			display.setCurrent(draftList);
			draftList.setCommandListener(this);
		} catch (Exception ex) {
			showError(ex.toString());
		}
	}

	private void showAddForm() {
		mode = "Add";
		addForm = new Form("Tambah draf");
		// A draft holds at most 160 characters of any kind.
		addForm.append(draftField = new TextField("Teks:", "", 160, TextField.ANY));

		addForm.addCommand(new Command("Kembali", Command.BACK, 2));
		addForm.addCommand(new Command("Simpan", Command.OK, 1));
		addForm.setCommandListener(this);
		display.setCurrent(addForm);
	}

	private void saveRecord() {
		String data = draftField.getString();

		try {
			// getBytes uses the platform default encoding, which readRecord reverses with new
			// String, so both sides must stay in step.
			recordStore.addRecord(data.getBytes(), 0, data.getBytes().length);
		} catch (Exception ex) {
			showError(ex.toString());
		}
	}

	private void updateRecord(int recordId, String newData) {
		try {
			recordStore.setRecord(recordId, newData.getBytes(), 0, newData
					.getBytes().length);
		} catch (Exception ex) {
			showError(ex.toString());
		}
	}

	private void deleteRecord(int recordId) {
		try {
			recordStore.deleteRecord(recordId);
		} catch (Exception ex) {
			showError(ex.toString());
		}
	}

	private String readRecord(int recordId) {
		try {
			// The buffer is sized from the stored record; on any store error an alert is shown and
			// the empty string is returned.
			byte[] recData = new byte[recordStore.getRecordSize(recordId)];
			int len = recordStore.getRecord(recordId, recData, 0);
			return new String(recData, 0, len);
		} catch (Exception ex) {
			showError(ex.toString());
		}
		return "";
	}
}
