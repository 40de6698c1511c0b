package br.com.raldazo.taxifonedriver.valueobject;

import android.location.Location;

import java.io.Serializable;

/**
 * A Serializable (and Gson-friendly) copy of an android.location.Location, sent inside location
 * messages.
 */
public class LocationSerializable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String provider;
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float bearing;
    private float accuracy;

    /**
     * The copy of the location, or null for a null location.
     */
    public static LocationSerializable fromLocation(Location location) {
        if (location == null) {
            return null;
        }
        LocationSerializable copy = new LocationSerializable();
        copy.provider = location.getProvider();
        copy.time = location.getTime();
        copy.latitude = location.getLatitude();
        copy.longitude = location.getLongitude();
        copy.altitude = location.getAltitude();
        copy.speed = location.getSpeed();
        copy.bearing = location.getBearing();
        copy.accuracy = location.getAccuracy();
        return copy;
    }
}
