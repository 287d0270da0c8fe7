/*
 * Runs on its own thread and rewrites two StringItems about once a second: elapsed seconds and the
 * MIDlet's trafficBytes, until stop clears running. The starting seconds shift the clock, so a
 * count begun earlier carries on, and getElapsedTime reports the last value shown.
 */
import javax.microedition.lcdui.StringItem;

/**
 * Shows, about once a second until stopped, the seconds elapsed and the traffic counted so far.
 */
final class ProgressMonitor implements Runnable {
    private StringItem timeItem;
    private StringItem trafficItem;
    private JackSMS midlet;
    private int elapsed;
    private boolean running = true;

    public ProgressMonitor(StringItem time, StringItem traffic, int startSeconds, JackSMS midlet) {
        timeItem = time;
        trafficItem = traffic;
        elapsed = startSeconds;
        this.midlet = midlet;
    }

    public final void run() {
        // Back-dates the start time; for example, startSeconds 5 makes the first update read 5
        // seconds.
        long start = System.currentTimeMillis() - elapsed * 1000L;
        while (running) {
            elapsed = (int) ((System.currentTimeMillis() - start) / 1000);
            timeItem.setText(elapsed + " detik\n");
            trafficItem.setText(midlet.trafficBytes + " byte\n");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public final void stop() {
        running = false;
    }

    public final int getElapsedTime() {
        return elapsed;
    }
}
