/*
 * Shows a live location readout and hands it back to the calling activity as its result. onCreate
 * binds the views and the Stop button, then createLocationListeners starts a background GSM lookup
 * and registers coarse, fine and network location listeners, plus a satellite-status listener
 * below Android 12. Every source feeds the synchronized updateLBS, which copies the latest fix
 * into the shared lbsStructure and posts the screen refresh, including a reverse-geocoded address,
 * to the handler. Stop unregisters everything and returns lbsStructure under LBS_RESULT with
 * result code 2; onPause also unregisters.
 */
package ellefen.forms.uiHelpers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ellefen.forms.R;
import ellefen.forms.jsInterface.GSMCoordinates;
import ellefen.forms.jsInterface.HttpWebServer;
import ellefen.forms.jsInterface.LBSStructure;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationService extends AppCompatActivity
{
    private TextView latitude;
    private TextView longitude;
    private TextView altitude;
    private TextView velocity;
    private TextView provider;
    private TextView accuracy;
    private TextView satellites;
    private TextView location;
    private ProgressBar progressBar;
    private LocationManager locationManager;
    private LocationListener listenerFine;
    private LocationListener listenerCoarse;
    private LocationListener listenerNetwork;

    /**
     * Last fix from whichever listener fired most recently; updateLBS reads it, so the last writer
     * decides the values shown.
     */
    private android.location.Location currentLocation;
    private GpsStatus.Listener gpsStatusListener;

    /**
     * Shared result object, filled by updateLBS or replaced by the GSM thread; both of those
     * writes hold this activity's monitor.
     */
    private LBSStructure lbsStructure;

    private Button btnStop;

    /**
     * Created on the main thread in onCreate, so runnables posted to it from the GSM thread run on
     * the UI thread.
     */
    private Handler handler;
    /**
     * Extras key under which the Stop button returns lbsStructure to the caller.
     */
    public static final String LBS_RESULT = "lbsresult";

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.gps);

        latitude = (TextView) findViewById (R.id.gps_latitude);
        longitude = (TextView) findViewById (R.id.gps_longitude);
        altitude = (TextView) findViewById (R.id.gps_altitude);
        velocity = (TextView) findViewById (R.id.gps_speed);
        provider = (TextView) findViewById (R.id.gps_provider);
        accuracy = (TextView) findViewById (R.id.gps_accuracy);
        satellites = (TextView) findViewById (R.id.gps_satellites);
        location = (TextView) findViewById (R.id.gps_location);
        progressBar = (ProgressBar) findViewById (R.id.gps_progressbar);

        btnStop = (Button) findViewById (R.id.gps_stop);
        btnStop.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View view)
            {
                // Listeners are removed first so no late callback can change lbsStructure after it
                // has been put in the bundle.
                removeListeners ();
                Intent intent = new Intent ();
                Bundle bundle = new Bundle ();
                bundle.putSerializable (LBS_RESULT, lbsStructure);
                intent.putExtras (bundle);
                // The caller receives result code 2, not RESULT_OK, and must test for that value
                // to read the bundle.
                setResult (2, intent);

                finish ();
            }
        });

        handler = new Handler ();
        // Starts empty; the first source to report fills it.
        lbsStructure = new LBSStructure ();

        // Must run after handler and lbsStructure exist, because the GSM thread and the listener
        // callbacks it starts use both.
        createLocationListeners ();
    }

    /*
    Start the GSM lookup and register the listeners/callbacks
    */

    private void startGSMLocation ()
    {
        // The GSM lookup runs off the main thread; its result reaches the views only through the
        // handler post in updateLBS.
        Thread thread = new Thread (new Runnable () {
            @Override
            public void run ()
            {
                obtainGSMCoordinates ();
            }
        });

        thread.start ();
    }

    private void obtainGSMCoordinates ()
    {
        // Blocking lookup; a null result leaves the current structure untouched.
        LBSStructure newLBS = new GSMCoordinates (this).updateCoordinates ();

        // Locks the same monitor as updateLBS, so the provider check and the replacement cannot
        // interleave with a listener's update.
        synchronized (this)
        {
            // GSM only fills a structure that no provider has filled yet; if a listener reported
            // first, its fix is kept and the GSM result is dropped.
            if (newLBS != null && lbsStructure.getProvider ().equals (""))
            {
                lbsStructure = newLBS;
                // If no listener has fired, currentLocation is still null, so updateLBS skips its
                // copy and only refreshes the screen from newLBS.
                updateLBS ("GSM");
            }
        }
    }

    private void createLocationListeners ()
    {
        locationManager = (LocationManager) getSystemService (Context.LOCATION_SERVICE);
        Criteria criteriaFine = new Criteria ();
        criteriaFine.setAccuracy (Criteria.ACCURACY_FINE);

        Criteria criteriaCoarse = new Criteria ();
        criteriaCoarse.setAccuracy (Criteria.ACCURACY_COARSE);

        // One-shot listener for the best coarse provider: its first fix is shown labelled GPS,
        // then it unregisters itself.
        listenerCoarse = new LocationListener ()
        {
            public void onLocationChanged (Location location)
            {
                currentLocation = location;
                Log.i (getClass ().toString (), location.getAccuracy () + " coarse coarse");
                updateLBS ("GPS");
                locationManager.removeUpdates (this);
            }

            public void onProviderDisabled (String provider)
            {
            }

            public void onProviderEnabled (String provider)
            {
            }

            public void onStatusChanged (String provider, int status, Bundle extras)
            {
            }
        };

        // Keeps receiving fixes until one is better than 25 m. For example, a 12.0 m fix removes
        // both this listener and the network one, while a 40.0 m fix leaves both running so later
        // fixes can refine the display.
        listenerFine = new LocationListener ()
        {
            public void onLocationChanged (Location location)
            {
                currentLocation = location;

                if (currentLocation.getAccuracy () < 25.0 && currentLocation.hasAccuracy ())
                {
                    locationManager.removeUpdates (this);
                    locationManager.removeUpdates (listenerNetwork);
                }

                Log.i (getClass ().toString (), currentLocation.getAccuracy () + " fine coarse");
                updateLBS ("GPS");

                // Removed on the first fine fix, so the satellite count stops updating after that;
                // the field is null on Android 12 and later.
                if (gpsStatusListener != null)
                    locationManager.removeGpsStatusListener (gpsStatusListener);
            }

            public void onProviderDisabled (String provider)
            {
            }

            public void onProviderEnabled (String provider)
            {
            }

            public void onStatusChanged (String provider, int status, Bundle extras)
            {
            }
        };

        // One-shot listener: the first network fix is shown labelled Wi-Fi, then it unregisters
        // itself. onStatusChanged only logs.
        listenerNetwork = new LocationListener ()
        {
            public void onStatusChanged (String provider, int status, Bundle extras)
            {
                if (currentLocation != null)
                    Log.i (getClass ().toString (), currentLocation.getAccuracy () + " fine network");
            }

            public void onProviderEnabled (String provider)
            {
            }

            public void onProviderDisabled (String provider)
            {
            }

            public void onLocationChanged (Location location)
            {
                currentLocation = location;
                updateLBS ("Wi-Fi");
                locationManager.removeUpdates (this);
            }
        };

        // Started before any listener is registered; whichever source reports before the GSM
        // lookup finishes wins the empty-provider check in obtainGSMCoordinates.
        startGSMLocation ();

        // With enabledOnly set to true this returns only an enabled provider, or null when none
        // matches; with null, the coarse listener is never registered.
        String provider = locationManager.getBestProvider (criteriaCoarse, true);

        if (provider != null)
        {
            // The request goes ahead when either fine or coarse permission is granted; only when
            // both are denied is the request skipped and logged.
            if (ContextCompat
                    .checkSelfPermission (this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED &&
                    ContextCompat
                    .checkSelfPermission (this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_DENIED)
                Log.i ("LocationService: ", "Permission denied");
            else
                locationManager.requestLocationUpdates (provider, 500, 1000, listenerCoarse);
        }

        // This coarse lookup, together with the GPS-enabled check, only gates the fine request;
        // the provider actually requested comes from the fine criteria.
        provider = locationManager.getBestProvider (criteriaCoarse, true);

        if (provider != null && locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER))
        {
            // Fine updates ask for at least 500 ms and 50 m between fixes, against 1000 m for the
            // coarse and network listeners.
            if (ContextCompat
                    .checkSelfPermission (this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED &&
                    ContextCompat
                    .checkSelfPermission (this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_DENIED)
                Log.i ("LocationService: ", "Permission denied");
            else
                locationManager.requestLocationUpdates (
                        locationManager.getBestProvider (criteriaFine, true), 500, 50, listenerFine);
        }

        // Network updates are requested whenever that provider is enabled, regardless of GPS.
        if (locationManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER))
        {
            if (ContextCompat
                    .checkSelfPermission (this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_DENIED &&
                    ContextCompat
                    .checkSelfPermission (this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_DENIED)
                Log.i ("LocationService: ", "Permission denied");
            else
                locationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, 500, 1000, listenerNetwork);
        }

        gpsStatusListener = new GpsStatus.Listener ()
        {
            @Override
            public void onGpsStatusChanged (int event)
            {
                switch (event)
                {
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        // Satellites are counted only while the structure's provider is GPS, that
                        // is, after a coarse or fine fix has been shown.
                        if (lbsStructure.getProvider ().equals ("GPS"))
                        {
                            if (ContextCompat
                                    .checkSelfPermission (LocationService.this,
                                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED)
                            {
                                int count = 0;
                                // Passing null makes the manager return a new GpsStatus object on
                                // each call.
                                GpsStatus status = locationManager.getGpsStatus (null);

                                // getSatellites returns an Iterable rather than a collection, so
                                // the count comes from walking it.
                                for (GpsSatellite satellite : status.getSatellites ())
                                    count++;

                                satellites.setText (String.valueOf (count));
                            }
                            else
                                Log.i ("LocationService: ", "Permission denied");
                        }

                        break;
                }
            }
        };

        // The status listener needs fine location; coarse permission alone is not enough.
        // Android 12 refuses GpsStatus listeners to apps targeting it (add and remove throw): no
        // satellite count there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            gpsStatusListener = null;
        else if (ContextCompat
                .checkSelfPermission (this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
            locationManager.addGpsStatusListener (gpsStatusListener);
        else
            Log.i ("LocationService: ", "Permission denied");
    }

    /*
    Unregister the listeners/callbacks
    */

    private void removeListeners ()
    {
        // Called from both the Stop button and onPause; on Android 12 and later gpsStatusListener
        // is null, so the status removal is skipped.
        if (listenerFine != null)
            locationManager.removeUpdates (listenerFine);

        if (listenerCoarse != null)
            locationManager.removeUpdates (listenerCoarse);

        if (listenerNetwork != null)
            locationManager.removeUpdates (listenerNetwork);

        if (gpsStatusListener != null)
            locationManager.removeGpsStatusListener (gpsStatusListener);
    }

    @Override
    protected void onPause ()
    {
        // Listeners are registered only from onCreate, so after this no further fixes reach this
        // activity instance.
        removeListeners ();

        super.onPause ();
    }

    /*
    Update the new (LBS) info
    */

    private synchronized void updateLBS (final String provider)
    {
        // When there is no fix yet (the GSM path), the structure keeps what obtainGSMCoordinates
        // stored and only the screen is refreshed.
        if (currentLocation != null)
        {
            lbsStructure.setLatitude (currentLocation.getLatitude ());
            lbsStructure.setLongitude (currentLocation.getLongitude ());
            // Two decimals, so an altitude of 123.456 is stored as "123.46".
            lbsStructure.setAltitude (String.format ("%.2f", currentLocation.getAltitude ()));
            lbsStructure.setSpeed (String.valueOf (currentLocation.getSpeed ()));

            Timestamp timestamp = new Timestamp (currentLocation.getTime ());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat ("EEE, MMM dd, yyyy hh:mm:ss a");
            lbsStructure.setTime (simpleDateFormat.format (timestamp));

            // Locale.US keeps a dot as the decimal separator, which Float.parseFloat in the
            // refresh below needs; for example, 7.5 becomes "7.50".
            lbsStructure.setAccuracy (String.format (Locale.US, "%.2f", currentLocation.getAccuracy ()));
            lbsStructure.setProvider (provider);
        }

        // View changes must run on the UI thread, and this method can be called from the GSM
        // thread.
        handler.post (new Runnable () {
            @Override
            public void run ()
            {
                latitude.setText (String.valueOf (lbsStructure.getLatitude ()));
                longitude.setText (String.valueOf (lbsStructure.getLongitude ()));
                altitude.setText (lbsStructure.getAltitude ());
                velocity.setText (lbsStructure.getSpeed ());
                // Qualified because the provider parameter shadows the TextView field of the same
                // name.
                LocationService.this.provider.setText (provider);

                // A GSM result shows a fixed 3000 instead of its stored accuracy.
                if (provider.equals ("GSM"))
                    accuracy.setText ("3000");
                else
                    accuracy.setText (String.valueOf (lbsStructure.getAccuracy ()));

                // The spinner stays visible while accuracy is above 25, the same threshold that
                // stops the fine listener: "48.00" shows it and "7.50" hides it.
                int visibility = Float.parseFloat (lbsStructure.getAccuracy ()) > 25.0 ? View.VISIBLE : View.INVISIBLE;
                progressBar.setVisibility (visibility);

                // This local shadows the currentLocation field; a null address leaves the previous
                // text on screen.
                String currentLocation = getLocation (
                        lbsStructure.getLatitude (), lbsStructure.getLongitude ());

                if (currentLocation != null)
                    location.setText (currentLocation);
            }
        });
    }

    private String getLocation (double latitude, double longitude)
    {
        // Reverse-geocoding request built from the coordinates, with latitude first.
        String url = String.format (
                "https://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&key=API_KEY_PLACEHOLDER",
                latitude, longitude);

        try
        {
            HttpWebServer httpWebServer = new HttpWebServer (url);
            byte[] response = httpWebServer.getContent (null);

            if (response != null)
            {
                JSONObject json = new JSONObject (new String (response));
                JSONArray results = (JSONArray) json.get ("results");

                // Takes the formatted_address of the first result; an empty results array throws
                // here, and the catch below turns that into null.
                return ((JSONObject) results.get (0)).get ("formatted_address").toString ();
            }
            else
                return null;
        }
        catch (Exception e)
        {
            // Any failure, whether network, parse or index, is logged and reported as null, so the
            // caller keeps its old address text.
            Log.e ("LocationService: ", e.getMessage ());
            return null;
        }
    }
}
