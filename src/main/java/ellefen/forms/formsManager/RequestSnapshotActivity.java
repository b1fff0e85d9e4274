/*
 * Periodically asks the web service whether this device should report its activity. When the
 * answer is "1", it uploads the counts of drafts and outbox items along with per-draft details.
 * Run schedules a task that starts at once and repeats every _elapsedTime milliseconds on the
 * Timer's own thread. Each tick does nothing when there is no current user or no connection.
 */
package ellefen.forms.formsManager;

import android.content.Context;
import android.util.Log;

import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.user.CurrentUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class RequestSnapshotActivity {

	private Context _context;
	/**
	 * This is the repeat period in milliseconds passed to Timer.schedule, which throws
	 * IllegalArgumentException for a period of zero or less.
	 */
	private int _elapsedTime;

	public RequestSnapshotActivity(int elapsedTime, Context context) {
		_elapsedTime = elapsedTime;
		_context = context;
	}

	/**
	 * Each call creates a new Timer, so calling it twice runs two independent schedules. The Timer
	 * is not kept in a field, so this class has no way to cancel it.
	 */
	public void Run() {
		Timer snapshotTimer = new Timer();
		TimerTask snapshotTask = new TimerTask() {
			@Override
			public void run() {
				// The application context must be a GlobalVariables instance for this cast to
				// succeed.
				GlobalVariables globs = (GlobalVariables) (_context
						.getApplicationContext());
				CurrentUser user = globs.getCurrentUser();
				if (user != null && ConnectionMonitor.isConnected(_context)) {
					try {
						EllefenWebService ws = new EllefenWebService(
								_context.getString(R.string.webservice_url));
						Hashtable<String, Object> requestParams = new Hashtable<String, Object>();
						requestParams.put("userId", user.getId());
						requestParams.put("deviceId",
								Utils.getDeviceId(_context));
						Object result = ws.callMethod(
								"RequestSnapshotActivityForDevice",
								requestParams);

						// Any reply other than "1" means no snapshot is sent on this tick.
						if (result.toString().equals("1")) {
							Hashtable<String, Object> snapShotParams = new Hashtable<String, Object>();
							snapShotParams.put("sessionId",
									user.getSessionId());
							snapShotParams.put("userId", user.getId());
							snapShotParams.put("deviceId",
									Utils.getDeviceId(_context));
							
							EllefenDBAdapter dbAdaptor = new EllefenDBAdapter(
									_context);
							
							String draftsNo = dbAdaptor.getCountSavedInstances(user.getId());
							String outboxNo = dbAdaptor.getCountInstancesToSubmit(user.getId());
							snapShotParams.put("draftsNo", draftsNo);
							snapShotParams.put("outboxNo", outboxNo);
							
							ArrayList<String> arrFormIds = new ArrayList<String>();
							ArrayList<String> arrDraftNames = new ArrayList<String>();
							ArrayList<String> arrTimestamps = new ArrayList<String>();
							ArrayList<String> arrDraftStatuses = new ArrayList<String>();
							ArrayList<String> arrDraftComments = new ArrayList<String>();
							
							// Get device data
							dbAdaptor.getDeviceDraftsReport(user.getId(),
									arrFormIds, arrDraftNames, arrTimestamps,
									arrDraftStatuses, arrDraftComments);

							snapShotParams.put("arrFormIds",arrFormIds.toArray());
							snapShotParams.put("arrDraftNames",arrDraftNames.toArray());
							snapShotParams.put("arrTimestamps",arrTimestamps.toArray());
							snapShotParams.put("arrDraftStatuses",arrDraftStatuses.toArray());
							snapShotParams.put("arrDraftComments",arrDraftComments.toArray());
							
							Object returnVal = ws.InsertActivityForDevice(snapShotParams);
							// On session expiry, it logs in again, puts the new session id into
							// the same parameters and retries once. The retry's result is only
							// logged.
							if (returnVal.toString().equals(EllefenWebService.SESSION_EXPIRED))
								if (user.onlineLogin(_context)) {
									snapShotParams.put("sessionId",user.getSessionId());
									Object snapShotResult = ws.InsertActivityForDevice(snapShotParams); // retry
									Log.i(getClass().toString(),"result: " + snapShotResult);
								}
								
						}
					} catch (Exception ex) {
						// Catching here keeps the Timer alive, because an exception escaping a
						// TimerTask would end its Timer thread and every later tick.
						Log.e(getClass().toString(), String.format("error: %s %s", ex.getMessage(), Arrays.toString(ex.getStackTrace())));
					}
				}
			}
		};
		snapshotTimer.schedule(snapshotTask, 0, _elapsedTime);
	}
}
