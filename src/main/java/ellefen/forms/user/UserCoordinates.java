/*
 * Takes one location reading from the device and returns it as text, blocking the calling thread
 * for about five seconds. The constructor starts a helper thread that, when the dialog flag is
 * set, runs a looper to show and dismiss a progress dialog. get() starts a looper thread that
 * registers coarse, fine and network listeners and a cell-based lookup, then starts a notifier
 * thread that later removes the listeners, dismisses the dialog, quits that looper and wakes the
 * caller. All sources write the shared volatile currentLocation, so the last fix written wins, and
 * get() formats it or returns an empty string.
 */
package ellefen.forms.user;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import ellefen.forms.R;
import ellefen.forms.jsInterface.GSMCoordinates;
import ellefen.forms.jsInterface.LBSStructure;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserCoordinates {
    /**
     * Written by listener callbacks on the location looper thread and by the cell lookup thread,
     * then read by the thread woken in get(), hence volatile.
     */
    private volatile Location currentLocation;
    private LocationManager locationManager;
    private LocationListener listenerFine;
    private LocationListener listenerCoarse;
    private LocationListener listenerNetwork;
    private GpsStatus.Listener gpsStatusListener;
    private Activity context;
    private ProgressDialog progressDialog;
    private String messageProgressDialog;
    /**
     * Assigned only when showProgressDialog is true; otherwise it stays null, so every send to it
     * is guarded by that same flag.
     */
    private Handler handler;
    /**
     * Set by the location thread and read by the notifier thread, which checks it for null before
     * quitting it.
     */
    private volatile Looper locationLooper;
    private boolean showProgressDialog;

    /**
     * Message codes handled by the dialog handler on the helper thread.
     */
    private static final int SHOW_PROGRESSDIALOG = 1;
    private static final int DISMISS_PROGRESSDIALOG = 2;

    public String getMessageProgressDialog() {
        return messageProgressDialog;
    }

    public void setMessageProgressDialog(String messageProgressDialog) {
        this.messageProgressDialog = messageProgressDialog;
    }

    public UserCoordinates(Activity mContext, boolean showProgressDialog){
        context = mContext;
        this.showProgressDialog = showProgressDialog;
        // Block until the handler thread has set up its looper and handler; it is started while
        // this monitor is held, so its notify cannot come before the wait
        synchronized (this) {
            initializeHandler();
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    private void initializeHandler(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A looper must be prepared on this thread before the Handler below is created,
                // because the Handler binds to the current thread's looper.
                Looper.prepare();
                if (showProgressDialog) {
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case SHOW_PROGRESSDIALOG: {
                                    // Reads messageProgressDialog when the message is handled, so
                                    // the text must be set before get() is called.
                                    progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name),
                                            messageProgressDialog);
                                    progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
                                    break;
                                }
                                // Depends on SHOW_PROGRESSDIALOG having been handled first, which
                                // the notifier's five-second sleep before sending the dismiss
                                // provides.
                                case DISMISS_PROGRESSDIALOG: { progressDialog.dismiss();
                                    // The dialog's work is done: the looper ends once its pending messages are handled
                                    Looper.myLooper().quitSafely();
                                    break;
                                }
                            }
                        }
                    };
                }
                // Notifying under the monitor after handler is assigned makes that assignment
                // visible to the constructor once its wait returns.
                synchronized (UserCoordinates.this) {
                    UserCoordinates.this.notify();
                }
                // Loops only for the dialog, keeping this thread alive to process the show and
                // dismiss messages until the dismiss quits the looper.
                if (showProgressDialog) {
                    Looper.loop();
                }
            }
        }).start();
    }

    /**
     * Runs on the location looper thread, so the update requests below deliver their callbacks on
     * that thread's looper.
     */
    private void createLocationListeners(){
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        Criteria criteria2 = new Criteria();
        criteria2.setAccuracy(Criteria.ACCURACY_COARSE);

        // Takes the first coarse update, overwrites currentLocation with it whatever its accuracy,
        // and unregisters itself.
        listenerCoarse = new LocationListener () {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
                Log.i(getClass().toString(), String.valueOf(currentLocation.getAccuracy()) + " coarse coarse");
                locationManager.removeUpdates(this);
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Keeps updating currentLocation until a fix reports an accuracy below 25 metres: a 40 m
        // fix keeps it listening, a 12 m fix stops this listener and the network one.
        listenerFine = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
                // Stop listening once the fix is accurate enough
                if((currentLocation.getAccuracy() < 25) &&(currentLocation.hasAccuracy())){
                    locationManager.removeUpdates(this);
                    locationManager.removeUpdates(listenerNetwork);
                }
                Log.i(getClass().toString(), String.valueOf(currentLocation.getAccuracy()) + " fine coarse");
                // Null on Android 12 and later; otherwise the status listener is removed on the
                // first fine fix, whatever its accuracy.
                if (gpsStatusListener != null ){
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {


            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Takes a single network fix and unregisters itself; its status callback only logs.
        listenerNetwork = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (currentLocation != null) {
                    Log.i(getClass().toString(), String.valueOf(currentLocation.getAccuracy()) + " fine network");
                }
            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
                locationManager.removeUpdates(this);
            }
        };

        // The cell lookup runs in parallel on its own thread, so its result can overwrite a
        // listener's fix or be overwritten by one.
        startGSMLocation();
        // With enabledOnly true, getBestProvider returns null when no enabled provider meets the
        // criteria, and then no coarse request is made.
        String providerCoarse = locationManager.getBestProvider(criteria2, true);
        if(providerCoarse != null){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // At most one update every 500 ms and only after 1000 m of movement, so in
                // practice just the first fix arrives.
                locationManager.requestLocationUpdates(providerCoarse, 500, 1000, listenerCoarse);
            }else{
                Log.i("UserCoordinates: ", "Permission denied");
            }
        }

        // Registers the fine listener only when some coarse provider is enabled and GPS is
        // enabled; the provider itself comes from the fine criteria.
        if((locationManager.getBestProvider(criteria2, true)!= null)&&(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                String provider = locationManager.getBestProvider(criteria, true);
                // A smaller 50 m distance threshold than the other requests, so the fine listener
                // keeps receiving updates as the fix is refined.
                locationManager.requestLocationUpdates(provider, 500, 50, listenerFine);
            }else{
                Log.i("UserCoordinates: ", "Permission denied");
            }
        }
        if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 1000, listenerNetwork);
            }else{
                Log.i("UserCoordinates: ", "Permission denied");
            }
        }
        // The callback does nothing; the listener is only registered and later removed.
        gpsStatusListener = new GpsStatus.Listener() {
            @Override
            public void onGpsStatusChanged(int event) {

            }
        };
        // Android 12 refuses GpsStatus listeners to apps targeting it (add and remove throw)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            gpsStatusListener = null;
        }else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            locationManager.addGpsStatusListener(gpsStatusListener);
        }else{
            Log.i("UserCoordinates: ", "Permission denied");
        }
    }

    private void startGSMLocation(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread; a null result leaves currentLocation unchanged.
                LBSStructure gsmLocation = new GSMCoordinates(context).updateCoordinates();
                if(gsmLocation != null){
                    // Only latitude, longitude and time are set, so this fix has no accuracy and
                    // reports altitude and accuracy as 0.0 in the detailed output.
                    Location gsmFix = new Location("GSM");
                    gsmFix.setLongitude(gsmLocation.getLongitude());
                    gsmFix.setLatitude(gsmLocation.getLatitude());
                    gsmFix.setTime(System.currentTimeMillis());
                    currentLocation = gsmFix;
                }
            }
        }).start();
    }

    // After a fixed delay, stop all listeners and wake up the thread waiting in get()
    private void startNotifier(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                        try {
                            // The whole window in which all sources may report a fix; whatever is
                            // in currentLocation at the end is used.
                            Thread.sleep(5000);
                            removeListeners();
                        } catch (InterruptedException interruptedE) {
                        } catch (Exception e) {
                            Log.e(getClass().toString(), String.valueOf(e.getMessage()));
                        }finally {
                            // The finally block runs even if removing listeners throws, so the
                            // dialog is dismissed and the waiting caller is still woken.
                            if(showProgressDialog) {
                                handler.sendEmptyMessage(DISMISS_PROGRESSDIALOG);
                            }
                            if (locationLooper != null) {
                                // Ends Looper.loop() on the location thread so that thread can
                                // finish.
                                locationLooper.quit();
                            }
                            synchronized (UserCoordinates.this) {
                                UserCoordinates.this.notify();
                            }
                        }

            }
        }).start();
    }
    /**
     * Each listener is checked for null because it is created only once createLocationListeners
     * has run, and the GPS status listener is null on Android 12 and later.
     */
    private void removeListeners(){
        if(listenerFine != null) {
            locationManager.removeUpdates(listenerFine);
        }
        if(listenerCoarse !=null) {
            locationManager.removeUpdates(listenerCoarse);
        }
        if(listenerNetwork !=null) {
            locationManager.removeUpdates(listenerNetwork);
        }
        if(gpsStatusListener !=null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
    }

    /**
     * Returns "latitude;longitude;altitude;date;accuracy" when isDetailed is true and "latitude,
     * longitude" otherwise, or an empty string if no fix arrived.
     */
    public String get(final boolean isDetailed){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                locationLooper = Looper.myLooper();
                createLocationListeners();
                Looper.loop();
            }
        }).start();
            // Started right after the location thread, so the five-second window counts from here.
            startNotifier();

        if(showProgressDialog) {
            // Queued to the helper thread's looper, which shows the dialog while this thread waits
            // below.
            handler.sendEmptyMessage(SHOW_PROGRESSDIALOG);
        }

        synchronized (this) {
            try {
                // Blocks until the notifier thread calls notify after its sleep.
                this.wait();
            } catch (InterruptedException e) {
            }
        }

        if(isDetailed){
            if(currentLocation != null){
                Date date = new Date(currentLocation.getTime());
                // Uses a 12-hour clock with an AM/PM marker in the default locale and time zone.
                SimpleDateFormat format = new SimpleDateFormat("EEE, MMM dd, yyyy hh:mm:ss a");
                return String.valueOf(currentLocation.getLatitude()) + ";" +
                        String.valueOf(currentLocation.getLongitude()) + ";" +
                        String.valueOf(currentLocation.getAltitude()) + ";" +
                        String.valueOf(format.format(date)) + ";" +
                        String.valueOf(currentLocation.getAccuracy());
            }else{
                return "";
            }
        }else {
            if(currentLocation != null) {
                // For example, latitude 48.1 and longitude 11.5 give "48.1, 11.5".
                return String.valueOf(currentLocation.getLatitude()) + ", " + String.valueOf(currentLocation.getLongitude());
            }else{
                return "";
            }
        }
    }
}
