package br.com.raldazo.taxifonedriver.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

/**
 * GPS fixes from the LocationManager, passed to a consumer on the main thread. request() asks for
 * them, remove() stops them. The status and provider calls are ignored (they are abstract before
 * API 30, so they stay overridden here).
 */
public class GpsLocationUpdates implements LocationListener {

    private static final String TAG = "GpsLocationUpdates";

    private final Consumer<Location> onFix;
    private LocationManager locationManager;

    public GpsLocationUpdates(Consumer<Location> onFix) {
        this.onFix = onFix;
    }

    /**
     * Asks for a GPS fix every intervalMillis (no minimum distance). False, logged, when the
     * location permission is missing, the device has no GPS or the request is refused.
     */
    public boolean request(Context context, long intervalMillis) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "sem permissao de localizacao");
            return false;
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            Log.w(TAG, "sem GPS");
            return false;
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0F, this, Looper.getMainLooper());
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "nao foi possivel receber localizacoes", e);
            return false;
        }
    }

    /**
     * Stops the fixes (nothing happens when none were asked).
     */
    public void remove() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                Log.e(TAG, "erro ao parar a localizacao", e);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        onFix.accept(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
