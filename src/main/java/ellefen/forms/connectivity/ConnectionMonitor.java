package ellefen.forms.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.user.CurrentUser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the last known reachability of the web service in static fields, which every receiver
 * instance and the retry timer thread share; listeners hear of changes.
 */
public class ConnectionMonitor extends BroadcastReceiver {
    private static ArrayList<ChangeStatusListener> statusListenerList = new ArrayList<ChangeStatusListener>();

    /**
     * -1 until the first isConnected(Context) call has tested the site, then 0; nothing here sets
     * it back.
     */
    private static int isConnectedFlag = -1; //being determined;

    private static boolean isConnected = false;

	/**
	 * Last state sent to listeners from onReceive; the timer's success path leaves it unchanged,
	 * so the next broadcast with a network tests the site again.
	 */
	private static boolean oldStatusConnected = false;

    /**
     * Set when a site test ends in an SSL exception; nothing in this class clears it.
     */
    private static boolean certificateIssue;

	public ConnectionMonitor() {

	}

	public static boolean isCertificateIssue() {
		return certificateIssue;
	}

	public static void addConnectivityListener(ChangeStatusListener connectivityListener) {
		synchronized (statusListenerList) {
			statusListenerList.add(connectivityListener);
		}

	}

	public static void removeConnectivityListener(ChangeStatusListener connectivityListener) {
		synchronized (statusListenerList) {
			statusListenerList.remove(connectivityListener);
		}
	}

	private static void notifyListeners(boolean connected) {
		ArrayList<ChangeStatusListener> listeners;
		synchronized (statusListenerList) {
			listeners = new ArrayList<ChangeStatusListener>(statusListenerList);
		}
		for (ChangeStatusListener connectivityListener : listeners) {
			connectivityListener.onChangeStatus(connected);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		synchronized (this) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			if (networkInfo != null) {
				Log.i(getClass().toString(), String.format("received: %s with oldStatusConnected %s", networkInfo.isConnectedOrConnecting(), oldStatusConnected ));
				Log.i(getClass().toString(), "network details: " + networkInfo.toString());
			} else {
				Log.i(getClass().toString(), "no connection");
			}
			if (networkInfo != null ) {
				// Already reachable: this skips the site test, the listener notification and the
				// pending-instance submission below.
				if (oldStatusConnected) {
					//continue as-is
					return;
				} else {
					// An unreachable site starts a retry timer inside testEllefenSite; a later
					// success here cancels the retry task and its timer.
					isConnected = testEllefenSite( context);
					//cancel task when connectivity is reached
					if (timerTask != null && isConnected) {
						timerTask.cancel();
						if (retryTimer != null) {
							retryTimer.cancel();
						}
					}
				}
			} else {
				isConnected = false;
			}

			// Listeners are told only when the state differs from the last one sent from here.
			if (oldStatusConnected != isConnected) {
				oldStatusConnected = isConnected;
				notifyListeners(isConnected);
                Log.i(getClass().toString(), "changed status to: " + String.valueOf(isConnected));
			}

			// Submission depends on the device's network rather than on the site test, and needs a
			// logged-in user.
			if (networkInfo != null && networkInfo.isConnectedOrConnecting() && ((GlobalVariables)context.getApplicationContext()).getCurrentUser() != null) {
				submitInstances();
			}

		}

	}



	/**
	 * Tests for connectivity to the web service site.
	 */
    public static boolean isConnected(Context context) {
		// Only the first call costs a web service round trip; later calls return the state kept
		// current by onReceive and the retry timer.
		if (isConnectedFlag == -1) {
            //being determined
            isConnected = testEllefenSite(context);
            isConnectedFlag = 0;
        }

        return isConnected;
	}

	/**
	 * Tests for connectivity on the device.  Does NOT test connectivity to the web service site.
	 */
	public static boolean isDeviceConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //check for connectivity on the device rather than the web service site
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			return false;

		}
		return true;
	}

	/**
	 * Calls a function on the web service site to see if connectivity is available.
	 */
	private static boolean testEllefenSite(Context context) {
		Object result = ellefenWSResult(context);

		boolean success = true; //assume success
        //if fails because of an SSL certificate issue
        if (result != null && result.equals(EllefenWebService.SSLEXCEPTION)) {
            // An SSL failure counts as unreachable but, unlike a plain failure, starts no retry
            // timer.
            result = null;
            certificateIssue = true;

        } else if (result == null) {
			// Each plain failure cancels any running retry Timer and replaces it and timerTask
			// with new ones.
			checkConnection(context);
		}


			Log.i(ConnectionMonitor.class.getName(), "Acme site response: " + (result == null ? "failed" : result.toString()));

		if (result == null) {
            success = false;
		}

		return success;
	}

    static TimerTask timerTask = null;

    private static Timer retryTimer = null;

    //timing is in milliseconds
    private static void checkConnection(final Context context)  {
        // The user is read once, when the timer is scheduled, not on each tick.
        final CurrentUser currentUser = ((GlobalVariables)context.getApplicationContext()).getCurrentUser();

        if (retryTimer != null) {
            retryTimer.cancel();
        }
        final Timer timer = new Timer();
        retryTimer = timer;
        // First run after 30,000 ms, then every 300,000 ms until a reply from the site cancels it.
        timerTask = new TimerTask() {
            public void run() {
                //if ok then call ChangeStatusListeners depending on how it is changing

                try {
                    Object result = ellefenWSResult(context);

                    // A reply sets isConnected and notifies listeners on this timer thread without
                    // comparing against the previous state.
                    if (result != null) {
                        //done!
                        //cancel the timer
                        timerTask.cancel();
                        timer.cancel();
                        timer.purge();
                        isConnected = true;
                        //change actual connection state
                        notifyListeners(isConnected);

                    }

                    // Runs on every tick, whether or not the site answered.
                    boolean connected = isDeviceConnected(context);
                    //submit pending instances while the device is connected
                    if (currentUser != null && connected) {
                        //the timer thread runs repeatedly, so prepare its looper only once
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }
                        ConnectionMonitor.submitInstances();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };


        //wait half a minute and then call at 5 minute intervals
        timer.schedule(timerTask, 30*1000L, 5*60*1000L);
    }

	/**
	 * Static synchronized, so site tests from broadcasts and from timer threads run one at a time.
	 */
	private static synchronized String ellefenWSResult(Context context) {
		EllefenWebService ellefenWS = new EllefenWebService(context.getString(R.string.webservice_url));
		Object result = ellefenWS.callMethod("Test", null);

        return result != null ? result.toString() : null;
	}

    private static void submitInstances() {
        try {
            // The first registered listener must be a Context; with no listeners, or a first
            // listener of another type, the exception is caught and nothing is submitted.
            Context context = (Context)statusListenerList.get(0);
            if (context != null) {
                ArrayList<Object> instances = ManagerInstances.getInstance(context).getFormsWithSubmittedInstances();

                BulkSubmit bulkSubmit =  BulkSubmit.getInstance(context);
                bulkSubmit.execute(instances);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
