/*
 * Keeps a socket open to the message server on its own thread. run connects, sends an "ID" line
 * with the stored username and password tab-separated, then reads the reply one byte at a time
 * into newline-terminated lines. A "W" line marks the receiver active, an "E" line ends the loop,
 * and an "R" line adds the message to the MIDlet's inbox, shows an alert and allows a reply.
 * commandAction runs on the UI thread and writes reply lines to the same output stream while run
 * keeps reading; the state field tells the status form apart from the reply form.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class LiveMessageReceiver implements Runnable, CommandListener {
	private Form form;
	private Display display;
	public JackSMS midlet;
	private String state;
	private Alert messageAlert;

	private DataInputStream input = null;
	private DataOutputStream output = null;
	private StreamConnection connection = null;
	private TextField replyField;
	private StringItem statusItem;
	private StringItem recipientItem;
	private String sender;

	public LiveMessageReceiver(JackSMS aMidlet) {
		midlet = aMidlet;
		display = Display.getDisplay(midlet);
		buildForm();
	}

	private void buildForm() {
		form = new Form("Menerima pesan");
		statusItem = new StringItem("Koneksi: ", "Proses...");
		form.append(statusItem);
		form.setCommandListener(this);
	}

	/**
	 * This blocks on reads and sleeps, so it must run off the UI thread; state is set first so
	 * that commandAction treats the status form's commands as "Connect".
	 */
	public final void run() {
		state = "Connect";
		display.setCurrent(form);

		try {
			connection = (StreamConnection) Connector.open(Connections.resolveUrl("socket://j.jacksms.it:5551"), Connector.READ_WRITE);
		} catch (IOException ex) {
			statusItem.setText("Gagal");
			form.append(new StringBuffer().append("\nError selama koneksi ke server.\n\n").append(ex.toString()).toString());
			form.addCommand(new Command("OK", Command.OK, 0));
			midlet.receiverActive = false;
			return;
		} catch (Exception ex) {
			statusItem.setText("Gagal");
			form.append("Izin ditolak.");
			form.addCommand(new Command("OK", Command.OK, 0));
			return;
		}

		try {
			String data = new StringBuffer().append("ID ").append(midlet.getSetting("username")).append("\t").append(midlet.getSetting("password")).append("\n").toString();
			output = connection.openDataOutputStream();
			output.write(data.getBytes());
			output.flush();
			input = connection.openDataInputStream();

			String type;
			String argument;
			String message = "";
			int ch = 0;

			// server lines: "W" = connected, "E <text>" = error, "R <from>\t<text>" = incoming message
			while (ch != -1) {
				ch = input.read();
				if (ch == 0) continue;

				if (ch != '\n') {
					message = new StringBuffer().append(message).append((char) ch).toString();
				} else {
					// A bare newline is not a message; the loop waits 2.5 seconds and then reads
					// on.
					if (message.length() == 0) {
						Thread.sleep(2500L);
						continue;
					}

					if (message.equals("W")) {
						midlet.receiverActive = true;
						statusItem.setText("Ok");
						form.append("\nKoneksi tersambung.\nPenerimaan sms akan tetap aktif sampai anda keluar dari JackSMS.\n\nTekan OK untuk kembali ke menu.");
						form.addCommand(new Command("OK", Command.OK, 0));
					} else {
						type = message.substring(0, 1);
						// Other lines look like "X arg": the type is the first character and the
						// argument starts after the separator at index 1, so "E text" gives type
						// "E" and argument "text".
						argument = message.substring(2);

						if (type.equals("E")) {
							midlet.receiverActive = false;
							form.append(new StringBuffer().append("\n").append(argument).toString());
							form.addCommand(new Command("OK", Command.OK, 0));
							break;
						}

						if (type.equals("R")) {
							midlet.notifyNewMessage();

							// The sender is the text before the first tab and the message is the
							// text after it; for example, "R 0811\thalo" gives "0811" and "halo".
							String from = argument.substring(0, argument.indexOf('\t'));
							String theMessage = argument.substring(argument.indexOf('\t') + 1);

							// Waits until the previous message alert is no longer on screen, so a
							// new message does not replace one the user has not yet seen.
							while (display.getCurrent() == messageAlert) {
								Thread.sleep(1000L);
							}

							midlet.addReceivedMessage(new StringBuffer().append("Da: ").append(from).append("\n").append(theMessage).toString());

							messageAlert = new Alert("Pesan baru",
									new StringBuffer().append("Da: ").append(from).append("\n").append(theMessage).toString(),
									Image.createImage("/menu/3.png"), AlertType.INFO);
							messageAlert.setTimeout(Alert.FOREVER);
							messageAlert.addCommand(new Command("OK", Command.OK, 0));
							// Passing the current screen as the next one brings the user back
							// there when the alert is dismissed.
							display.setCurrent(messageAlert, display.getCurrent());
							// Balas is added with the first message only; later messages just
							// change who the reply goes to.
							if (sender == null) form.addCommand(new Command("Balas", Command.SCREEN, 1));
							sender = from;
						}
					}
					message = "";
				}
				Thread.sleep(100L);
			}

			// Reached when read returns -1 at the end of the stream or after an "E" line breaks
			// the loop.
			midlet.receiverActive = false;
			connection.close();
			Alert alert = new Alert("Koneksi terputus", "Penerimaan pesan sms tidak aktif.", null, AlertType.WARNING);
			alert.setTimeout(Alert.FOREVER);
			alert.addCommand(new Command("OK", Command.OK, 0));
			display.setCurrent(alert);
		} catch (Exception ex) {
			midlet.receiverActive = false;
			Alert alert = new Alert("I/O Error", new StringBuffer().append("Error koneksi ke server: ").append(ex.toString()).toString(), null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
			form.addCommand(new Command("OK", Command.OK, 0));
		} finally {
			midlet.receiverActive = false;
			try {
				if (input != null) {
					input.close();
					input = null;
				}

				if (output != null) {
					output.close();
					output = null;
				}

				if (connection != null) {
					connection.close();
					connection = null;
				}
			} catch (Exception ex) {
			}
		}
	}

	public final void commandAction(Command c, Displayable d) {
		String label = c.getLabel();

		if (state.equals("Reply")) {
			if (label.equals("Keluar")) {
				midlet.showScreen("Connect");
			}
			if (label.equals("Kirim")) {
				try {
					// A reply goes out as "S\t<to>\t<text>\n", with newlines in the text turned
					// into spaces so that it stays a single protocol line.
					output.write(new StringBuffer()
							.append("S\t")
							.append(recipientItem.getText().trim())
							.append("\t")
							.append(replyField.getString().replace('\n', ' ').trim())
							.append("\n")
							.toString()
							.getBytes());
				} catch (Exception ex) {
				}
			}
		}
		if (state.equals("Connect")) {
			if (label.equals("OK")) {
				midlet.showScreen("Connect");
			} else if (label.equals("Balas")) {
				showReplyForm();
			}
		}
	}

	/**
	 * Opens the reply form to the sender of the last message
	 */
	private void showReplyForm() {
		state = "Reply";
		Form reply = new Form("Balas");
		reply.append(recipientItem = new StringItem("Kepada: ", sender));
		reply.append(replyField = new TextField("Pesan:", "", 160, TextField.ANY));
		reply.addCommand(new Command("Kirim", Command.OK, 1));
		reply.addCommand(new Command("Keluar", Command.BACK, 2));
		reply.setCommandListener(this);
		display.setCurrent(reply);
	}
}
