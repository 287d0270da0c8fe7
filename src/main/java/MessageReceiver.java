/*
 * Fetches incoming messages from a remote gateway over HTTP on its own thread and shows progress
 * on a form. run builds the form, sends the user's credentials in a request header, then uses the
 * response code and content length to choose an outcome: a status error, one of two fixed reports
 * for lengths 1 and 2, or a loop over numbered header fields that each carry a sender and a text
 * split by a tab, shown one by one as alerts. appendReport and the summary step add the report and
 * the Menu/Back commands, and commandAction passes Exit, Back and Menu to the application.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

final class MessageReceiver implements Runnable, CommandListener {
    private String username;
    private String password;
    /**
     * These flags make appendReport add at most one report item and one pair of Menu/Back commands
     * per instance, even when it is called more than once.
     */
    private boolean infoShown = false;
    private boolean menuAdded = false;
    public JackSMS app;
    private Display display;
    private StringItem permissionItem;
    private StringItem inboxItem;
    private Form form;
    private Alert alert;

    public MessageReceiver(JackSMS parent, String theUser, String thePassword) {
        app = parent;
        username = theUser;
        password = thePassword;
        display = Display.getDisplay(app);
    }

    /**
     * Commands are matched by label, so these strings must stay equal to the labels created in run
     * and appendReport.
     */
    public final void commandAction(Command c, Displayable s) {
        String label = c.getLabel();
        if (label.equals("Keluar")) {
            app.exitApp();
        } else if (label.equals("Kembali")) {
            app.showScreen("Receiver");
        } else if (label.equals("Menu")) {
            app.showMenu();
        }
    }

    // displays a message in the log
    private void appendReport(String message) {
        if (!infoShown) {
            infoShown = true;
            form.append(new StringItem("\nLaporan: ", message));
        }
        if (!menuAdded) {
            menuAdded = true;
            form.addCommand(new Command("Menu", Command.OK, 1));
            form.addCommand(new Command("Kembali", Command.BACK, 2));
        }
        form.setCommandListener(this);

    }

    public final void run() {

        HttpConnection httpConn = null;    // HTTP connector

        // Creates the window
        form = new Form("Menerima pesan");
        // Both items are kept in fields so that later steps can blank their text as the status
        // changes.
        form.append(permissionItem = new StringItem("Izin: ", "\n"));
        form.append(inboxItem = new StringItem("Kotak masuk: ", "Proses...\n"));
        form.addCommand(new Command("Keluar", Command.EXIT, 2));
        form.setCommandListener(this);
        display.setCurrent(form);

        try {
            // Connects to the server
            String url = ("http://sms-gateway.example/?action=Receive");
            url = Connections.resolveUrl(url);
            httpConn = (HttpConnection) Connector.open(url);
            // Username and password travel together in one header, joined by a tab.
            httpConn.setRequestProperty("J-R", username + "\t" + password);

            Connections.prepareRequest(httpConn);
            permissionItem.setText("");
            int resCode = 0;        // HTTP connection response code
            int length = 0;                // Content length

            // If the server sends no length, getLength returns -1; if it throws, length stays 0;
            // either way length > 0 is false and the run ends with the connection-failed message.
            try {
                length = (int) httpConn.getLength();
            } catch (Exception ex) {
                // length stays 0
            }
            resCode = httpConn.getResponseCode();
            String errMessage = "";

            // The body length acts as a status code: 1 and 2 each give a fixed report, and
            // anything longer means messages are waiting in the headers.
            if (resCode != HttpConnection.HTTP_OK) {
                inboxItem.setText("");
                appendReport("Gagal menghubungi server");
            } else if (length > 0) {
                if (length == 1) {
                    inboxItem.setText("");
                    appendReport("Kode pesan kosong");
                } else if (length == 2) {
                    inboxItem.setText("");
                    appendReport("JackSMS username atau password tidak valid.\n\n\u00c2Untuk menggunakan aplikasi ini daftar daftar dulu di www.sms-gateway.example gratis kok.. \nLalu masuk ke menu Pengaturan,Akses dan masukkan  username dan password yang Anda pilih saat pendaftaran.");
                } else {
                    try {

                        // Reads header fields
                        String fld = " \t ";
                        String from = "";
                        String msg = "";
                        int num = 0;

                        // fld starts non-empty so the loop runs at least once; headers named "0",
                        // "1", "2" and so on are read until one is missing, null or throws, so
                        // with headers 0 and 1 present num ends at 2.
                        while (!fld.equals("")) {
                            try {
                                fld = httpConn.getHeaderField("" + num);
                            } catch (Exception ex) {
                                fld = "";
                            }
                            if (fld == null) fld = "";

                            // displays received messages
                            if (!fld.equals("")) {
                                String line = fld.trim();
                                app.notifyNewMessage();

                                // A line without a tab makes indexOf return -1 and substring
                                // throw, which lands in the catch below and reports a read error.
                                from = line.substring(0, line.indexOf('\t'));
                                msg = line.substring(line.indexOf('\t') + 1);
                                // wait if another alert is being displayed
                                while (display.getCurrent() == alert)
                                    Thread.sleep(1000);
                                // The alert is built with a menu icon; if loading the image fails,
                                // the same alert is built without one.
                                try {
                                    alert = new Alert("Pesan baru", from + "\n" + msg, Image.createImage("/menu/3.png"), AlertType.INFO);
                                } catch (Exception ex) {
                                    alert = new Alert("Pesan baru", from + "\n" + msg, null, AlertType.INFO);
                                }
                                // FOREVER keeps each alert up until the user dismisses it, and the
                                // polling loop above waits in one-second steps until the previous
                                // alert has left the screen, so messages appear one at a time.
                                alert.setTimeout(Alert.FOREVER);
                                alert.addCommand(new Command("", Command.OK, 0));
                                display.setCurrent(alert);
                                Thread.sleep(1000);
                                num++;
                            }
                        }
                        inboxItem.setText("");
                        // Exactly one message gives the singular report; any other count, zero
                        // included, is written with the number.
                        if (num == 1) {
                            form.append(new StringItem("\nLaporan: ", "Pesan diterima"));
                        } else {
                            form.append(new StringItem("\nLaporan: ", "Diterima " + num + "Pesan"));
                        }
                        form.addCommand(new Command("Menu", Command.OK, 1));
                        form.addCommand(new Command("Kembali", Command.BACK, 2));
                        form.setCommandListener(this);
                    } catch (Exception ex1) {
                        appendReport("Eror selama membaca pesan.\n\n" + ex1.toString());
                    }
                }

            } else errMessage = "Koneksi ke server gagal.";

            // errMessage is set only when the status is OK but the length is not positive.
            if (!errMessage.equals("")) appendReport(errMessage);

            // Close connection
            if ((app.getSetting("misc_closeafter").equals("1")) && (httpConn != null))
                httpConn.close();


        } catch (ClassCastException e) {
            // Raised when Connector.open returns a connection that is not an HttpConnection.
            appendReport("url server gak valid\n\n" + e.toString());

        } catch (IOException e) {
            appendReport("Eror selama koneksi ke server.\n\n" + e.toString());

        } catch (Exception e) {
            // Any other failure, such as a SecurityException when network access is refused,
            // blanks the permission line before reporting.
            permissionItem.setText("");
            appendReport("JackSMS gak diizinkan koneksi ke internet.\n\n" + e.toString());
        }
    }
}
