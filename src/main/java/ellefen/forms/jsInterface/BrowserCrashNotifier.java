/*
 * Runs a one-shot delayed callback. startNotification starts a thread that sleeps waitPeriod
 * milliseconds and then passes methodCall to receiver, unless abort interrupts the sleep first.
 * receiver must be set before the delay ends. A second start replaces the stored thread, so abort
 * only reaches the latest one.
 */
package ellefen.forms.jsInterface;

import android.os.Looper;
import android.util.Log;

public class BrowserCrashNotifier {
    public BrowserCrashReceiver receiver;
    Thread thread = null;

    public void startNotification(final int waitPeriod,final int methodCall) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    Thread.sleep(waitPeriod);
                    receiver.onReceive(methodCall);
                }
                catch(InterruptedException ex) {
                    // An abort lands here, so the callback is skipped; the interrupt flag is set
                    // again for the thread.
                    Thread.currentThread().interrupt();
                }
                catch(Exception e) {
                    Log.e(getClass().toString(), String.valueOf(e.getMessage()));
                }
            }
        });

        thread.start();
    }

    public void abort() {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
