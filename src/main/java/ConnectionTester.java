/*
 * Runs a two-step connectivity check on a background thread and reports each step on a form: first
 * an HTTP request, then a raw socket open, both to the same host through Connections.resolveUrl.
 * run builds and shows the form itself. For each test it appends either an error item or a success
 * line, and only after both tests does it add the Menu command, which commandAction routes back to
 * the midlet.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final class ConnectionTester implements Runnable, CommandListener {
	private Form form;
	private Display display;
	public JackSMS midlet;

	public ConnectionTester(JackSMS aMidlet) {
		midlet = aMidlet;
		display = Display.getDisplay(midlet);
	}

	public final void commandAction(Command c, Displayable d) {
		String l = c.getLabel();
		if (l.equals("Kembali")) midlet.showScreen("Send_3");
		if (l.equals("Menu")) midlet.showMenu();
	}

	public final void run() {
		form = new Form("Tes koneksi");
		form.append(new StringItem("Tes koneksi HTTP", "\n"));
		form.setCommandListener(this);
		display.setCurrent(form);

		boolean httpTestPassed = true;
		HttpConnection httpConnection = null;
		try {
			httpConnection = (HttpConnection) Connector.open(Connections.resolveUrl("http://j.jacksms.it/"));
			Connections.prepareRequest(httpConnection);
			// getResponseCode forces the request to be sent. Any status code counts as a pass;
			// only a thrown exception fails the test.
			httpConnection.getResponseCode();
		} catch (IOException e) {
			httpTestPassed = false;
			form.append(new StringItem("Error: ", new StringBuffer().append("Error selama koneksi ke server.\n\n").append(e.toString()).toString()));
		} catch (Exception e) {
			httpTestPassed = false;
			form.append(new StringItem("Error: ", new StringBuffer().append("Izin koneksi ditolak.\n\n").append(e.toString()).toString()));
		} finally {
			try {
				if (httpConnection != null) httpConnection.close();
			} catch (IOException e) {
			}
		}

		if (httpTestPassed) form.append(new StringItem("", "Koneksi http berfungsi\n"));
		form.append("\n\n\n");
		form.append(new StringItem("Tes koneksi langsung", "\n"));

		boolean socketTestPassed = true;
		try {
			// The socket is opened read-write with timeouts requested and then closed at once, so
			// success only proves the port is reachable.
			Connector.open(Connections.resolveUrl("socket://j.jacksms.it:5552"), Connector.READ_WRITE, true).close();
		} catch (ConnectionNotFoundException e) {
			socketTestPassed = false;
			form.append(new StringItem("Error: ", new StringBuffer().append("Protocol gak support. ").append(e.toString()).toString()));
		} catch (IOException e) {
			socketTestPassed = false;
			form.append(new StringItem("Error: ", new StringBuffer().append("Error selama koneksi ke server.\n\n").append(e.toString()).toString()));
		} catch (Exception e) {
			socketTestPassed = false;
			form.append(new StringItem("Error: ", new StringBuffer().append("Izin koneksi ditolak.\n\n").append(e.toString()).toString()));
		}

		if (socketTestPassed) form.append(new StringItem("", "Koneksi langsung berfungsi"));
		form.addCommand(new Command("Menu", Command.OK, 1));
	}
}
