/*
 * Sends one SMS request to a gateway over a socket and shows time, traffic and status on a form.
 * The constructor stores the fields and zeroes the midlet's traffic counter; run, the Runnable
 * entry, opens the connection, writes one tab-separated request line, reads one response line and
 * branches on its status field. Status "2" means the server wants a code read from an image: the
 * image bytes are read and shown with a text field, and "Conferma" starts an SmsSendTask carrying
 * the session key and elapsed time. Statuses "1" and "0" end with a report, and a ProgressMonitor
 * thread updates time and traffic until stopped.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class SmsSender implements Runnable,
		CommandListener {
	private Display display;
	public JackSMS midlet;
	private String serverUrl;
	private String phoneNumber;
	private String data1;
	private String data2;
	private String data3;
	private String messageText;
	private String footer;
	private String serviceId;
	private String sessionKey;
	private String code;
	private TextField codeField;
	private StringItem timeItem;
	private StringItem trafficItem;
	private StringItem statusItem;
	private int elapsedSeconds;
	private ProgressMonitor progressMonitor;
	private Form form;
	/**
	 * reportAdded and commandsAdded keep showFailure from appending a second report or duplicate
	 * commands when it runs more than once.
	 */
	private boolean reportAdded = false;
	private boolean commandsAdded = false;
	private DataInputStream input = null;
	private DataOutputStream output = null;
	private StreamConnection connection = null;
	private StringBuffer lineBuffer = null;

	public SmsSender(JackSMS aMidlet, String aServerUrl, String aServiceId,
			String aPhoneNumber, String aData1, String aData2,
			String aData3, String aMessageText, String aFooter) {
		// Each sender starts the traffic count from zero, so the displayed traffic covers only
		// this exchange.
		aMidlet.trafficBytes = 0;

		midlet = aMidlet;
		serverUrl = aServerUrl;
		phoneNumber = aPhoneNumber;
		data1 = aData1;
		data2 = aData2;
		data3 = aData3;
		// Tab separates request fields and a newline ends the request, so both are turned into
		// spaces before the text goes into the line.
		messageText = aMessageText.replace('\t', ' ').replace('\n', ' ').trim();
		footer = aFooter;
		serviceId = aServiceId;
		elapsedSeconds = 0;
		display = Display.getDisplay(aMidlet);
	}

	/**
	 * A non-null phoneNumber gives a send request "0", phone, data1, data2, serviceId, data3,
	 * text; a null one gives a code request "1", serviceId, code, sessionKey. With phone "123",
	 * data "a","b","c", service "s" and text "hi", the send form is "0\t123\ta\tb\ts\tc\thi\t"
	 * plus the tail.
	 */
	private String buildRequest() {
		String request = "";

		if (phoneNumber != null) {
			request = "0" + "\t" + phoneNumber + "\t" + data1 + "\t"
					+ data2 + "\t" + serviceId + "\t" + data3 + "\t"
					+ messageText + "\t";
			// The tail is the footer only when serverUrl equals the literal compared here; any
			// other URL gets the fixed token instead.
			request = serverUrl.equals("http://gateway.example/") ? (request + footer)
					: (request + "JackSMS");
		} else {
			request = "1" + "\t" + serviceId + "\t" + code + "\t"
					+ sessionKey + "\t";
			request = serverUrl.equals("http://gateway.example/") ? (request + footer)
					: (request + "JackSMS");
		}

		return request;
	}

	private void showError(String aMessage) {
		Alert alert = new Alert("Error", aMessage, null, AlertType.ERROR);
		display.setCurrent(alert);
	}

	public final void commandAction(Command aCommand, Displayable arg1) {
		String label = aCommand.getLabel();

		if (label.equals("Conferma")) {
			String code = codeField.getString();

			if (!code.equals("")) {
				// Passing sessionKey and the elapsed seconds saved when the image form appeared
				// lets the follow-up task continue the same session and timer.
				SmsSendTask smsSendTask = new SmsSendTask(midlet, serverUrl,
						serviceId, code, sessionKey, footer, elapsedSeconds);

				Thread thread = new Thread(smsSendTask);
				thread.start();
			} else {
				showError("Kode optik gak dimasukin");
			}
		} else if (label.equals("Keluar")) {
			midlet.exitApp();
		} else if (label.equals("Kembali")) {
			midlet.showScreen("Send_3");
		} else if (label.equals("Menu")) {
			midlet.showMenu();
		}
	}

	/**
	 * Safe to call repeatedly: later calls only reset the status text and reattach the listener.
	 */
	private void showFailure(String aMessage) {
		if (!reportAdded) {
			reportAdded = true;
			form.append(new StringItem("\nLaporan: ", aMessage));
		}

		statusItem.setText("Gagal");

		if (!commandsAdded) {
			commandsAdded = true;
			form.addCommand(new Command("Menu", Command.OK, 1));

			form.addCommand(new Command("Kembali", Command.BACK, 2));
		}

		// progressMonitor is still null when the URL check fails, before the monitor thread
		// starts.
		if (progressMonitor != null) progressMonitor.stop();
		form.setCommandListener(this);
	}

	public final void run() {
		form = new Form("Kirim SMS");

		form.append(timeItem = new StringItem("Waktu: ", "\n"));
		form.append(trafficItem = new StringItem("Trafik: ", "\n"));
		form.append(statusItem = new StringItem("Mengirim SMS: ",
				"Proses...\n"));

		form.addCommand(new Command("Keluar", Command.EXIT, 2));
		form.setCommandListener(this);
		display.setCurrent(form);

		// Validate the server URL
		if (serverUrl.startsWith("http://") == false) {
			showFailure("Alamat " + serverUrl + "Gak bisa diterima");
			return;
		}

		String hostAndPath = serverUrl.substring(7);
		String host = hostAndPath.substring(0, hostAndPath.indexOf('/'));

		// The connection always goes to this fixed socket endpoint through Connections.resolveUrl,
		// whatever host serverUrl names.
		String connStr = "socket://gateway.example:5552";

		try {
			boolean succeeded = false;
			String report = "";

			progressMonitor = new ProgressMonitor(timeItem, trafficItem,
					elapsedSeconds, midlet);
			new Thread(progressMonitor).start();

			try {
				connection = (StreamConnection) Connector.open(
						Connections.resolveUrl(connStr),
						Connector.READ_WRITE, true);
			} catch (ConnectionNotFoundException e) {
				showFailure("Protokol gak support. " + e.toString());
				return;
			} catch (IOException e) {
				showFailure("Error selama koneksi ke server.\n\n"
						+ e.toString());
				return;
			} catch (ClassCastException e) {
				showFailure("URL server gak valid bro.\n\n" + e.toString());
			} catch (Exception e) {
				showFailure("JackSMS gak diizinkan konek ke internet.\n\n"
						+ e.toString());
				return;
			}

			// Send request
			output = connection.openDataOutputStream();

			String request = buildRequest() + "\n";

			// Traffic is counted in characters of the request, trailing newline included.
			midlet.trafficBytes += request.length();
			output.write(request.getBytes());
			output.flush();

			// Read server response
			input = connection.openDataInputStream();
			lineBuffer = new StringBuffer();
			String response = readLine();

			if (response == null) {
				showFailure("Pesan gak dikirim ke server " + serverUrl
						+ "Gak ada respon.");
				return;
			}
			// The +1 counts the line feed that readLine drops.
			midlet.trafficBytes += response.length() + 1;

			response = response.replace('\n', ' ').trim();

			// The response is "status\tmessage"; a response with no tab makes substring throw,
			// which the outer catch shows as an I/O error alert.
			String status = response.substring(0, response.indexOf('\t'));
			String message = response.substring(response.indexOf('\t') + 1);
			String param = "";
			byte[] imageData;
			Image image;

			// For status "2" the message is "size\tsession"; "1500\tabc" reads exactly 1500 image
			// bytes after the line and keeps "abc" as the session key.
			if (status.equals("2")) {
				String session = message.substring(message.indexOf('\t') + 1);

				String sizeStr = message
						.substring(0, message.indexOf('\t'));
				int imageSize = Integer.parseInt(sizeStr);

				statusItem.setText("Menerima gambar...\n");

				succeeded = true;
				sessionKey = session;
				midlet.trafficBytes += imageSize;

				imageData = new byte[imageSize];
				input.readFully(imageData);
				image = Image.createImage(imageData, 0, imageSize);

				form = new Form("Kode optik");
				form.append(codeField = new TextField("Codice:", "", 50, TextField.ANY));

				ImageItem imageItem = new ImageItem("", image,
						ImageItem.LAYOUT_NEWLINE_BEFORE
								| ImageItem.LAYOUT_NEWLINE_AFTER, null);

				form.append(imageItem);
				form.addCommand(new Command("Conferma", Command.OK, 1));
				// Saved so the confirmation task can carry the timer on from this point.
				elapsedSeconds = progressMonitor.getElapsedTime();
				form.setCommandListener(this);
				display.setCurrent(form);
			} else {
				// Other statuses may carry "text\tparam", where param later fills the "<param>"
				// placeholder.
				if (message.indexOf('\t') != -1) {
					param = message.substring(message.indexOf('\t') + 1);
					message = message.substring(0, message.indexOf('\t'));
				}

				// Short numeric messages index the predefined message table
				if (message.length() <= 2) {
					// A message of up to two characters must be numeric or parseInt throws to the
					// outer catch; "3" becomes responseMessages[3] when the table is long enough,
					// otherwise "3" stays as the text.
					int msgNum = Integer.parseInt(message);

					if (msgNum < JackSMS.responseMessageCount)
						message = JackSMS.responseMessages[msgNum];
				}

				report = JackSMS.replaceAll(message, "<param>", param);

				if (status.equals("1")) {
					succeeded = true;
					statusItem.setText("OK\n");
					form.setTitle("SMS terkirim!");
					form.append(new StringItem("\nLaporan: ", report));
					form.addCommand(new Command("Menu", Command.OK, 1));

					form.addCommand(new Command("Kembali", Command.BACK, 2));
					commandsAdded = true;
					form.setCommandListener(this);

					progressMonitor.stop();
					midlet.onSmsSent();
				} else if (status.equals("0")) {
					// Here succeeded means the response was understood, not that the SMS went out;
					// it keeps the catch-all showFailure below from running again.
					succeeded = true;
					showFailure(report);
				}
			}

			// Reached with succeeded false only for an unrecognised status, whose looked-up
			// message becomes the failure report.
			if (succeeded == false)
				showFailure(report);

			// The connection is closed only when the "misc_closeafter" setting is "1"; the streams
			// are closed either way.
			if (midlet.getSetting("misc_closeafter").equals("1"))
				if (connection != null)
					connection.close();

			if (input != null)
				input.close();

			if (output != null)
				output.close();
		} catch (Exception ex) {
			// Any I/O or parsing error ends up here; the alert uses Alert.FOREVER so it stays
			// until the user dismisses it.
			progressMonitor.stop();
			Alert alert = new Alert("I/O Error",
					"Eror selama komunikasi ke server: " + ex.toString(),
					null, AlertType.ERROR);

			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			return;
		}
	}

	/**
	 * Builds one line byte by byte, dropping carriage returns (13) and stopping at a line feed
	 * (10); each byte is cast to a char, so multi-byte text is not decoded. End of stream throws
	 * with the partial length, and the catch shows an alert with the bytes read so far and returns
	 * null.
	 */
	private String readLine() {
		try {
			int value = 0;
			// Read the stream until a line feed arrives
			while (true) {
				if ((value = input.read()) != 10) {
					if (value == -1)
						throw new Exception("EOF @ "
								+ lineBuffer.length());
					if (value != 13)
						lineBuffer.append((char) value);
					continue;
				}
				if (value == 10)
					break;
			}

			String line = lineBuffer.toString();

			// Clearing the shared buffer lets the next call start empty.
			lineBuffer.delete(0, lineBuffer.length());
			return line;
		} catch (Exception e) {
			midlet
					.showAlert("Kesalahan membaca: " + e.toString()
							+ "\n\nData masuk: " + lineBuffer.toString());
		}
		return null;
	}
}
