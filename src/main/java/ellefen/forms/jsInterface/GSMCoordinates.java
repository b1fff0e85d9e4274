/*
 * Estimates the device position from the serving cell. updateCoordinates checks the phone-state
 * permission and reads the cell location. For a GSM cell it sends the cell id and area code to a
 * remote lookup through transformInCoord, which leaves its answer in the latitude and longitude
 * fields. For a CDMA cell it converts the base station coordinates locally. Each result gets the
 * current time and a fixed accuracy of "3000"; null means the permission is missing or a step
 * failed.
 */
package ellefen.forms.jsInterface;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GSMCoordinates {
    private Context context;
    /**
     * Written by transformInCoord and read straight after it by updateCoordinates; kept in fields
     * only to pass the lookup result back.
     */
    private double longitude;
    private double latitude;
    private static final String GOOGLE_MAP_URL = "http://www.google.com/glm/mmap";

    public GSMCoordinates(Context context) {
        this.context = context;
    }

    /**
     * Any exception, such as a null cell location or a failed lookup, is logged and turned into
     * null. A cell of neither GSM nor CDMA type still returns a structure with time and accuracy
     * but no coordinates set.
     */
    public LBSStructure updateCoordinates() {
        TelephonyManager tm;
        CellLocation location;
        LBSStructure lbs = null;

        try {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            location = tm.getCellLocation();
            location.requestLocationUpdate();

            lbs = new LBSStructure();

            if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmLocation = (GsmCellLocation) location;

                if (gsmLocation != null) {
                    int cid = gsmLocation.getCid();
                    int lac = gsmLocation.getLac();
                    Log.i(getClass().toString(), "calling GSM cell location:");
                    Log.i(getClass().toString(), "cid: " + cid);
                    Log.i(getClass().toString(), "lac: " + lac);
                    // Throws when the lookup fails or reports no location, which sends control to
                    // the catch below and returns null.
                    transformInCoord(cid, lac);

                    lbs.setLatitude(latitude);
                    lbs.setLongitude(longitude);
                }
            }
            else if (location instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;

                if (cdmaLocation != null) {
                    // Base station coordinates are reported in quarter arc-seconds and are
                    // converted to degrees.
                    double dLatitude = (double) cdmaLocation.getBaseStationLatitude() / 14400D;
                    double dLongitude = (double) cdmaLocation.getBaseStationLongitude() / 14400D;

                    lbs.setLatitude(dLatitude);
                    lbs.setLongitude(dLongitude);

                    Log.i(getClass().toString(), "calling CDMA cell location:");
                    Log.i(getClass().toString(), "cdma latitude: " + lbs.getLatitude());
                    Log.i(getClass().toString(), "cdma longitude: " + lbs.getLongitude());
                }
            }

            // The timestamp uses the device's default locale and time zone, e.g. "Mon, Mar 04,
            // 2024 14:05:09".
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm:ss");
            Date now = new Date();

            lbs.setTime(dateFormat.format(new Timestamp(now.getTime())));
            lbs.setAccuracy("3000");
        }

        catch(Exception e){
            Log.e(getClass().toString(), "calling google maps failed");
            e.printStackTrace();
            return null;
        }

        return lbs;
    }

    /**
     * Posts a binary request built with DataOutputStream, so every value is written big-endian: a
     * fixed header, then cid and lac as 32-bit ints, then fixed trailing ints. The reply is read
     * in the same fixed order, and the stream must be closed before the response is read.
     */
    private void transformInCoord(int cid, int lac) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(GOOGLE_MAP_URL).openConnection();
        try {
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setDoInput(true);
        OutputStream oStream = con.getOutputStream();
        DataOutputStream out = new DataOutputStream(oStream);
        out.writeShort(21);
        out.writeLong(0);
        out.writeUTF("en");
        out.writeUTF("Android");
        out.writeUTF("1.0");
        out.writeUTF("Web");
        out.writeByte(27);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(3);
        out.writeUTF("");

        out.writeInt(cid);
        out.writeInt(lac);

        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.flush();
        out.close();
        con.connect();

        InputStream iStream = con.getInputStream();
        DataInputStream in = new DataInputStream(iStream);

        try {
            // The leading short and byte of the reply are skipped; only the int after them decides
            // success.
            in.readShort();
            in.readByte();
            int code = in.readInt();

            if (code == 0) {
                // The coordinates come as integers scaled by 1,000,000, e.g. 52520000 becomes
                // 52.52.
                latitude = (double) in.readInt() / 1000000D;
                longitude = (double) in.readInt() / 1000000D;
            } else {
                throw new Exception("location is not available");
            }
        } finally {
            in.close();
        }
        } finally {
            // The outer finally releases the connection even when writing or reading throws.
            con.disconnect();
        }
    }
}
