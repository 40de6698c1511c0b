package br.com.raldazo.taxifonedriver.taximeter;

import android.util.Log;

import br.com.raldazo.taxifonedriver.service.Preferences;

import java.util.Calendar;
import java.util.Date;

/**
 * Taximeter settings of the company. The values come from the company's remote properties, which
 * Preferences keeps as text under their own keys. The prices themselves are columns of the ride
 * (cost on start, cost per km of flags 1 and 2, cost of slow speed).
 */
public class TaximeterConfig {

    private static final String TAG = "TaximeterConfig";

    /**
     * Hour of the day (0-23) from which flag 2 ("bandeira 2") applies.
     */
    public static final String KEY_FLAG2_START_HOUR = "taximeterFlag2StartHourPref";
    /**
     * Hour of the day (0-23) at which flag 2 stops applying. Equal to the start hour: no flag 2 by
     * the clock.
     */
    public static final String KEY_FLAG2_END_HOUR = "taximeterFlag2EndHourPref";
    /**
     * "true" or "1": flag 2 for the whole Sunday.
     */
    public static final String KEY_FLAG2_SUNDAY = "taximeterFlag2SundayPref";
    /**
     * Below this speed, in km/h, the time is charged (cost of slow speed per hour) instead of the
     * distance.
     */
    public static final String KEY_SLOW_SPEED_KMH = "taximeterSlowSpeedKmhPref";
    /**
     * Smallest move, in metres, counted as distance. Smaller moves are GPS noise.
     */
    public static final String KEY_MIN_DISTANCE_METERS = "taximeterMinDistanceMetersPref";
    /**
     * Fixes less accurate than this, in metres, are ignored.
     */
    public static final String KEY_MAX_ACCURACY_METERS = "taximeterMaxAccuracyMetersPref";
    /**
     * Interval between GPS fixes asked from the LocationManager, in milliseconds.
     */
    public static final String KEY_LOCATION_INTERVAL_MILLIS = "taximeterLocationIntervalMillisPref";

    private Integer flag2StartHour;
    private Integer flag2EndHour;
    private boolean flag2Sunday;
    private Double slowSpeedKmh;
    private Double minDistanceMeters;
    private Double maxAccuracyMeters;
    private Long locationIntervalMillis;

    /**
     * Reads the company's taximeter settings. A missing or unreadable value stays null, which makes
     * the configuration invalid.
     */
    public static TaximeterConfig fromPreferences(Preferences preferences) {
        TaximeterConfig config = new TaximeterConfig();
        config.flag2StartHour = parseInteger(preferences.getString(KEY_FLAG2_START_HOUR));
        config.flag2EndHour = parseInteger(preferences.getString(KEY_FLAG2_END_HOUR));
        config.flag2Sunday = preferences.getBoolean(KEY_FLAG2_SUNDAY);
        config.slowSpeedKmh = parseDouble(preferences.getString(KEY_SLOW_SPEED_KMH));
        config.minDistanceMeters = parseDouble(preferences.getString(KEY_MIN_DISTANCE_METERS));
        config.maxAccuracyMeters = parseDouble(preferences.getString(KEY_MAX_ACCURACY_METERS));
        Double interval = parseDouble(preferences.getString(KEY_LOCATION_INTERVAL_MILLIS));
        config.locationIntervalMillis = interval == null ? null : interval.longValue();
        return config;
    }

    /**
     * True when every setting is present and in range.
     */
    public boolean isValid() {
        return flag2StartHour != null && flag2StartHour >= 0 && flag2StartHour <= 23
                && flag2EndHour != null && flag2EndHour >= 0 && flag2EndHour <= 23
                && slowSpeedKmh != null && slowSpeedKmh > 0
                && minDistanceMeters != null && minDistanceMeters >= 0
                && maxAccuracyMeters != null && maxAccuracyMeters > 0
                && locationIntervalMillis != null && locationIntervalMillis > 0;
    }

    /**
     * The flag (1 or 2) in force at the given time of the device's time zone. The flag 2 hours
     * may wrap midnight: 20 to 6 covers 20:00-05:59.
     */
    public int getFlag(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        if (flag2Sunday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            return 2;
        }

        int start = flag2StartHour == null ? 0 : flag2StartHour;
        int end = flag2EndHour == null ? 0 : flag2EndHour;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        boolean flag2;
        if (start == end) {
            flag2 = false;
        } else if (start < end) {
            flag2 = hour >= start && hour < end;
        } else {
            flag2 = hour >= start || hour < end;
        }
        return flag2 ? 2 : 1;
    }

    public boolean isSlowSpeed(double speedKmh) {
        return speedKmh < getSlowSpeedKmh();
    }

    public double getSlowSpeedKmh() {
        return slowSpeedKmh == null ? 0 : slowSpeedKmh;
    }

    public double getMinDistanceMeters() {
        return minDistanceMeters == null ? 0 : minDistanceMeters;
    }

    public double getMaxAccuracyMeters() {
        return maxAccuracyMeters == null ? Double.MAX_VALUE : maxAccuracyMeters;
    }

    public long getLocationIntervalMillis() {
        return locationIntervalMillis == null ? 1000 : locationIntervalMillis;
    }

    private static Integer parseInteger(String value) {
        Double number = parseDouble(value);
        return number == null ? null : number.intValue();
    }

    private static Double parseDouble(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            Log.w(TAG, "valor invalido: " + value);
            return null;
        }
    }
}
