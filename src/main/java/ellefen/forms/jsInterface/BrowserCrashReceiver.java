/*
 * Receives the delayed callback from BrowserCrashNotifier, given the caller's methodCall code.
 */
package ellefen.forms.jsInterface;

interface BrowserCrashReceiver {
    void onReceive(int methodCall);
}
