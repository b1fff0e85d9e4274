package ellefen.forms.jsInterface;

import java.io.Serializable;

/**
 * One location reading (GPS, network or GSM cell), handed from LocationService to the form.
 * Latitude and longitude stay -1 until a fix arrives; the provider stays "" until then.
 */
public class LBSStructure implements Serializable {
    private static final long serialVersionUID = 1L;

    private double latitude = -1;
    private double longitude = -1;
    private String altitude = "";
    private String speed = "";
    private String time = "";
    private String accuracy = "";
    private String provider = "";

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAltitude() {
        return altitude;
    }

    public void setAltitude(String altitude) {
        this.altitude = altitude;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
