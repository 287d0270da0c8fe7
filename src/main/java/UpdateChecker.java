/*
 * Fetches a list of services over HTTP on a background thread and adds to the midlet any service
 * whose name it does not already have, showing progress on a form. run builds the form with a
 * permission line and a progress line, then opens the request with the app version and the
 * midlet's query parameters. It parses the plain-text body line by line. Every failure path goes
 * through showError, which reports the result once and offers the Menu command, while Keluar exits
 * the app at any time.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final class UpdateChecker implements Runnable, CommandListener {
	private Form form;
	private Display display;
	private StringItem permissionItem;
	private StringItem progressItem;
	private boolean errorShown = false;
	public JackSMS midlet;

	public UpdateChecker(JackSMS aMidlet) {
		midlet = aMidlet;
		display = Display.getDisplay(midlet);
	}

	public final void commandAction(Command c, Displayable d) {
		String l = c.getLabel();
		if (l.equals("Keluar")) midlet.exitApp();
		if (l.equals("Menu")) midlet.showMenu();
	}

	/**
	 * errorShown keeps a second call from appending another result item. The progress text and the
	 * Menu command are still set on every call.
	 */
	private void showError(String message) {
		if (!errorShown) {
			errorShown = true;
			form.append(new StringItem("\nHasil: ", message));
		}

		progressItem.setText("Gagal");

		form.addCommand(new Command("Menu", Command.OK, 1));
		form.setCommandListener(this);
	}

	public final void run() {
		DataInputStream dataInputStream = null;
		HttpConnection httpConnection = null;
		form = new Form("Update");

		form.append(permissionItem = new StringItem("Izin: ", "\n"));
		form.append(progressItem = new StringItem("Update: ", "Proses...\n"));

		form.addCommand(new Command("Keluar", Command.EXIT, 2));
		form.setCommandListener(this);
		display.setCurrent(form);

		try {
			String url = "http://j.jacksms.it/?action=Update&v=" + JackSMS.version + "&" + midlet.getQueryParams();

			httpConnection = (HttpConnection) Connector.open(Connections.resolveUrl(url));
			Connections.prepareRequest(httpConnection);
			// Reaching this line only means the connection could be opened and prepared, so the
			// permission line shows OK before any data is read.
			permissionItem.setText("OK\n");

			int length = (int) httpConnection.getLength();
			String type = httpConnection.getHeaderField("Content-type");

			// getLength gives -1 when the server sends no length, so a missing length and an empty
			// body both end in error (2).
			if (length > 0) {
				if ((dataInputStream = httpConnection.openDataInputStream()) == null) {
					showError("Pembaruan gak mungkin coz koneksi ke server gagal.");
					return;
				}

				if (type.equals("text/plain")) {
					byte[] message = new byte[length];
					dataInputStream.readFully(message);
					String data = new String(message);
					int count = 0;
					String[] service = midlet.getServiceNames();
					int size = service.length;
					// each line holds a service; its name is the field between the first two '|'
					while (data.indexOf('\n') != -1) {
						String full = data.substring(0, data.indexOf('\n'));
						String info = full.substring(full.indexOf('|') + 1);
						info = info.substring(0, info.indexOf('|'));
						boolean found = false;
						for (int i = 0; i < size; i++) {
							if (service[i].equals(info)) {
								found = true;
								break;
							}
						}

						if (found == false) {
							form.append(new StringBuffer().append("\nLayanan baru: ").append(info).append("\n").toString());
							midlet.addService(full);
							count += 1;
						}

						data = data.substring(data.indexOf('\n') + 1);
					}

					progressItem.setText("Dijalankan.\n");

					String result = "";
					if (count == 0) result = "Tidak ada layanan baru yang tersedia.";
					else if (count == 1) result = "Layanan baru telah ditambahkan.";
					else result = new StringBuffer().append("Telah ditambahkan ").append(count).append(" Layanan baru.").toString();

					form.append(new StringItem("\nHasil: ", result));
					form.addCommand(new Command("Menu", Command.OK, 1));
					form.setCommandListener(this);

					// When the J-V header is present, its value is shown under the new-version
					// label.
					String version = httpConnection.getHeaderField("J-V");
					if (version != null) form.append(new StringItem("\nVersi baru: ", new StringBuffer().append(version).append("\n").toString()));
				} else {
					showError("Server saat ini eror. (1)");
				}
			} else {
				showError("Server saat ini eror. (2)");
			}
		} catch (Exception e) {
			// Any exception during the request or the parsing lands here and is reported as
			// missing network permission.
			permissionItem.setText("KO\n");
			showError(new StringBuffer().append("JackSMS tidak diizinkan untuk koneksi ke internet.\n\n").append(e.toString()).toString());
		} finally {
			try {
				if (dataInputStream != null) dataInputStream.close();
				if (httpConnection != null) httpConnection.close();
			} catch (Exception e) {
			}
		}
	}
}
