/*
 * Sends one SMS request to an HTTP gateway on a background thread and shows its progress and
 * outcome on a form. run() builds a tab-separated request, sends it in a J-R request header, and
 * tries up to three times until a reply is handled. A text/plain reply carries a status and a
 * message. An image reply carries a code image, plus a session key in the J-S header, and switches
 * to a form that asks for the code. Confirming that form starts a second task, built with the
 * seven-argument constructor, that sends the code and session key back. Both tasks add estimated
 * byte counts to the midlet's traffic counter.
 */
import java.io.DataInputStream;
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
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Serves as both the thread body and the listener for every command on its forms. Commands are
 * matched by their label text, not by the Command instance.
 */
final class SmsSendTask implements Runnable, CommandListener {

    /**
     * Created at the start of run() and handed the time and traffic items. It is stopped on
     * success and in showFailure, and its elapsed time is carried into a confirmation task.
     */
    private ProgressMonitor worker;

    public JackSMS midlet;

    private Form form;

    private String serverUrl;

    private String phoneNumber;

    private String data1;

    private String data2;

    private String data3;

    private String body;

    private String footer;

    private String serviceId;

    private String sessionKey;

    private String code;

    private Display display;

    private TextField codeField;

    private StringItem trafficItem;

    private StringItem statusItem;

    private StringItem timeItem;

    /**
     * Start value given to the monitor. A confirmation task receives the value read when the code
     * image arrived, so its clock continues instead of restarting at zero.
     */
    private int elapsedSeconds;

    /**
     * Set by both the success path and showFailure, so the Menu and Kembali commands are added at
     * most once even if failures repeat.
     */
    private boolean commandsAdded = false;

    /**
     * Keeps showFailure from appending a second report item when it runs more than once on the
     * same form.
     */
    private boolean reportShown = false;

    public SmsSendTask(JackSMS midlet, String serverUrl, String serviceId, String phoneNumber, String data1, String data2, String data3, String body, String footer) {

        // A new send resets the traffic total. The confirmation constructor does not reset it, so
        // the bytes of both requests add up.
        midlet.trafficBytes = 0;
        this.midlet = midlet;
        this.serverUrl = serverUrl;
        this.phoneNumber = phoneNumber;
        this.data1 = data1;
        this.data2 = data2;
        this.data3 = data3;
        // Tabs and newlines become spaces because buildHeader separates fields with tabs. A tab
        // left in the body would shift every following field.
        this.body = body.replace('\t', ' ').replace('\n', ' ').trim();
        this.footer = footer;
        this.serviceId = serviceId;

        this.elapsedSeconds = 0;
        this.display = Display.getDisplay(midlet);
    }

    /**
     * Confirmation constructor. phoneNumber stays null, and buildHeader uses that to choose the
     * type-1 request.
     */
    public SmsSendTask(JackSMS midlet, String serverUrl, String serviceId, String code, String sessionKey, String footer, int time) {
        
        this.midlet = midlet;
        this.serviceId = serviceId;
        this.footer = footer;
        this.serverUrl = serverUrl;
        this.code = code;
        this.sessionKey = sessionKey;
        this.elapsedSeconds = time;

        this.display = Display.getDisplay(midlet);
    }

    // Tab-separated request sent in the J-R header
    private String buildHeader() {
        String header;

        // With a phone number, the header is "0", phone, data1, data2, serviceId, data3, body.
        // Without one, it is "1", serviceId, code, sessionKey. Each field is followed by a tab.
        if (phoneNumber != null) {
            header = new StringBuffer().append("0\t").append(phoneNumber).append("\t").append(data1).append("\t").append(data2).append("\t").append(serviceId).append("\t").append(data3).append("\t").append(body).append("\t").toString();
        } else {
            header = new StringBuffer().append("1\t").append(serviceId).append("\t").append(code).append("\t").append(sessionKey).append("\t").toString();
        }

        // The footer is appended only for that one exact server URL. Any other server gets the
        // literal "JackSMS" as the last field.
        header = (serverUrl.equals("http://j.smsgateway.example/")) ? header + footer : header + "JackSMS";

        return header;
    }

    private void showError(String message) {
        Alert alert = new Alert("Error", message, null, AlertType.ERROR);
        display.setCurrent(alert);
    }

    /**
     * Labels compared here must match, character for character, those created in run and
     * showFailure. Any other label does nothing, and so does "Mencoba mengirim".
     */
    public final void commandAction(Command c, Displayable d) {
        String label = c.getLabel();

        if (label.equals("Conferma")) {
            String code = codeField.getString();
            // An empty code shows an error alert and starts no request.
            if (!code.equals("")) {
                // Passes on the session key taken from the J-S header and the time counted so far.
                SmsSendTask confirmation = new SmsSendTask(midlet, serverUrl, serviceId, code, sessionKey, footer, elapsedSeconds);
                Thread thread = new Thread(confirmation);
                thread.start();
            } else {
                showError("Kodenya masukin donk boz..");
            }
        } else if (label.equals("Mencoba mengirim")) {
        } else if (label.equals("Keluar")) {
            midlet.exitApp();
        } else if (label.equals("Kembali")) {
            
            midlet.showScreen("Send_3");
        } else if (label.equals("Menu")) {
            midlet.showMenu();
        }
    }

    private void showFailure(String report) {
        if (!reportShown) {
            reportShown = true;
            StringItem reportItem = new StringItem("\nLaporan: ", report);
            this.form.append(reportItem);
        }

        this.statusItem.setText("Gagal");

        if (!commandsAdded) {
            commandsAdded = true;
            this.form.addCommand(new Command("Menu", Command.OK, 2));
            this.form.addCommand(new Command("Kembali", Command.BACK, 3));
        }

        // Stops the monitor, so the time and traffic items keep their last values.
        this.worker.stop();
        this.form.setCommandListener(this);
    }

    public final void run() {
        String responseReport = "";
        HttpConnection connection = null;
        DataInputStream dis = null;

        // Each run builds its own form, so a confirmation task does not reuse the code-entry form.
        form = new Form("Mengirim SMS");

        timeItem = new StringItem("Waktu: ", "\n");
        form.append(timeItem);

        trafficItem = new StringItem("Trafik: ", "\n");
        form.append(trafficItem);

        statusItem = new StringItem("Kirim SMS: ", "Mengirim...\n");
        form.append(statusItem);
        // While sending, only the exit command is offered.
        form.addCommand(new Command("Keluar", Command.EXIT, 2));
        form.setCommandListener(this);
        display.setCurrent(form);
        int contentLength = 0;
        int retryCount = 0;
        boolean successful = false;

        try {
            worker = new ProgressMonitor(timeItem, trafficItem, elapsedSeconds, this.midlet);
            Thread workerThread = new Thread(worker);
            workerThread.start();

            // Each pass opens a new connection. A pass counts as handled only for an image with
            // J-S or a text reply with status "0" or "1". A zero length, a missing J-S or any
            // other status or content type leads to another try.
            do {

                retryCount++;
                connection = (HttpConnection) Connector.open(Connections.resolveUrl(this.serverUrl));

                String header = buildHeader();
                connection.setRequestProperty("J-R", header);

                Connections.prepareRequest(connection);

                // Traffic estimate: a fixed 81 bytes plus the header length for the request. For
                // example, a 50-character header adds 131 before any response bytes are counted.
                this.midlet.trafficBytes += 81 + header.length();
                // getLength gives -1 when the length is unknown, which falls into the no-response
                // branch below.
                contentLength = (int) connection.getLength();

                int i = 0;
                while (true) {
                    // Returns null past the last response header, which ends the loop. Each header
                    // adds key length + 1 + value length.
                    String key = connection.getHeaderFieldKey(i);
                    if (key == null) {
                        break;
                    }
                    this.midlet.trafficBytes += key.length() + 1 + connection.getHeaderField(i).length();
                    i++;
                }

                // Adds the body length plus 16 bytes of overhead per response.
                this.midlet.trafficBytes += contentLength + 16;
                String contentType = connection.getHeaderField("Content-type");

                if (contentLength <= 0) {
                    responseReport = "Pesan tidak terkirim ke server " + this.serverUrl + "Tidak ada respon";
                } else {
                    dis = connection.openDataInputStream();

                    if (dis == null) {
                        
                        responseReport = "Pesan gak terkirim, koneksi eror.." + this.serverUrl + "Gagal.";
                    } else if (contentType.equals("image/png") || contentType.equals("image/jpeg")) {
                        String jsValue = connection.getHeaderField("J-S");

                        if (jsValue == null) {
                            responseReport = "Pesan ga terkirim bro..Ada kesalahan selama baca kode optik.";
                        } else {
                            statusItem.setText("Menerima gambar...\n");
                            // Setting this flag ends the retry loop. The send is not finished yet;
                            // it waits for the code to be confirmed.
                            successful = true;

                            // Kept for the confirmation task, which sends it back with the typed
                            // code.
                            this.sessionKey = jsValue;
                            byte[] data = new byte[contentLength];
                            dis.readFully(data, 0, data.length);
                            
                            Image image = Image.createImage(data, 0, data.length);

                            this.form = new Form("Kode optik");
                            this.codeField = new TextField("Kode:", "", 50, TextField.ANY);
                            this.form.append(codeField);

                            ImageItem imageItem = new ImageItem(
                                    "", image,
                                    ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
                                    null);
                            this.form.append(imageItem);

                            this.form.addCommand(new Command("Conferma", Command.OK, 1));

                            // The time is read before the code form replaces the sending form, so
                            // the confirmation task can resume from it.
                            this.elapsedSeconds = worker.getElapsedTime();
                            this.form.setCommandListener(this);
                            dis.close();
                            this.display.setCurrent(this.form);
                        }
                    } else if (contentType.equals("text/plain")) {
                        String jrValue = connection.getHeaderField("J-R");

                        // The reply line may arrive in the J-R response header. Otherwise it is
                        // read from the body.
                        if (jrValue == null) {
                            byte[] data = new byte[contentLength];
                            dis.readFully(data, 0, data.length);
                            jrValue = new String(data);
                        }

                        if (jrValue == null) {
                            responseReport = "Pesan tidak terkirim ke server " + this.serverUrl + "Respon salah";
                        } else {
                            jrValue = jrValue.replace('\n', ' ').trim();
                            // Example: "1\t3\tabc" gives status "1", message "3" and params "abc".
                            // With no third tab, params stays empty.
                            String status = jrValue.substring(0, jrValue.indexOf('\t'));
                            jrValue = jrValue.substring(jrValue.indexOf('\t') + 1);
                            String params = "";

                            if (jrValue.indexOf('\t') != -1) {
                                params = jrValue.substring(jrValue.indexOf('\t') + 1);
                                jrValue = jrValue.substring(0, jrValue.indexOf('\t'));
                            }

                            // A message of at most two characters that is below
                            // responseMessageCount is treated as an index into responseMessages.
                            // The "<param>" text in that message is then replaced by params.
                            if (jrValue.length() <= 2 && Integer.parseInt(jrValue) < JackSMS.responseMessageCount) {
                                jrValue = JackSMS.responseMessages[Integer.parseInt(jrValue)];
                            }

                            responseReport = JackSMS.replaceAll(jrValue, "<param>", params);

                            // Status "1" is success. Status "0" is a failure reported by the
                            // server; it also sets successful, so that failure is not retried.
                            if (status.equals("1")) {
                                successful = true;

                                statusItem.setText("OK\n");
                                this.form.setTitle("SMS terkirim");
                                StringItem reportItem = new StringItem("\nLaporan: ", responseReport);
                                this.form.append(reportItem);
                                this.form.addCommand(new Command("Menu", Command.OK, 1));
                                this.form.addCommand(new Command("Kembali", Command.BACK, 2));
                                commandsAdded = true;

                                dis.close();

                                this.form.setCommandListener(this);
                                worker.stop();
                                // The midlet is notified only on status "1".
                                this.midlet.onSmsSent();
                            } else if (status.equals("0")) {
                                successful = true;
                                showFailure(responseReport);
                            }
                        }
                    }
                }

                // The stream is closed after each pass, so a retry starts with a fresh stream.
                if (dis != null) {
                    dis.close();
                    dis = null;
                }
            } while (retryCount < 3 && !successful);

            // After three unhandled attempts, the last report is shown. It can be empty if no
            // branch set it.
            if (!successful) {
                showFailure(responseReport);
            }

            if (dis != null) {
                dis.close();
            }

            // Only the last connection is closed, and only when the misc_closeafter setting is
            // "1".
            if (this.midlet.getSetting("misc_closeafter").equals("1") && connection != null) {
                connection.close();
            }
        } catch (ClassCastException e) {
            // Raised when Connector.open returns something other than an HttpConnection for the
            // resolved URL.
            showFailure("url server gak valid bro.." + e.toString());
        } catch (IOException e) {
            showFailure("Kesalahan koneksi ke server.\n\n" + e.toString());
        } catch (Exception e) {
            // Any other exception, including runtime ones raised while parsing the reply, is
            // reported here.
            showFailure("JackSMS gak punya izin wat konek ke internet.\n\n" + e.toString());
        }
    }
}
