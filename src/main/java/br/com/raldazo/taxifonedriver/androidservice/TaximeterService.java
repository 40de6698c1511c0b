package br.com.raldazo.taxifonedriver.androidservice;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterTariff;
import br.com.raldazo.taxifonedriver.taximeter.v1.Taximeter;
import br.com.raldazo.taxifonedriver.taximeter.v1.TaximeterListener;
import br.com.raldazo.taxifonedriver.util.GpsLocationUpdates;

import com.google.android.gms.common.ConnectionResult;

/**
 * Holds the version 1 taximeter. It is started and bound by TaximeterV1Adapter, so it keeps
 * metering while no ride screen is visible; it feeds the taximeter with GPS fixes from the
 * LocationManager, keeps the totals in Preferences after every change and reports to its listeners
 * on the main thread. Created again after the process died, it goes on with a ride that was being
 * metered.
 */
public class TaximeterService extends Service {

    private static final String TAG = "TaximeterService";

    /**
     * Start action that drops the ride and stops the service.
     */
    public static final String ACTION_CLEAR = "br.com.raldazo.taxifonedriver.action.TAXIMETER_CLEAR";

    private final IBinder binder = new LocalBinder();
    private final Taximeter taximeter = new Taximeter();
    private TaximeterListener taximeterListener;
    private TaximeterListener externalTaximeterListener;
    private boolean receivingLocations;

    private final GpsLocationUpdates gpsUpdates = new GpsLocationUpdates(this::onFix);

    public class LocalBinder extends Binder {
        public TaximeterService getService() {
            return TaximeterService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resumeRunningRide();
        receivingLocations = gpsUpdates.request(this, Preferences.getInstance(this).getTaximeterConfig().getLocationIntervalMillis());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CLEAR.equals(intent.getAction())) {
            clearSession();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        gpsUpdates.remove();
        super.onDestroy();
    }

    public Taximeter getTaximeter() {
        return taximeter;
    }

    /**
     * The listener of the ride screen. It is told at once whether the taximeter can start.
     */
    public void setTaximeterListener(TaximeterListener taximeterListener) {
        this.taximeterListener = taximeterListener;
        if (taximeterListener != null) {
            if (receivingLocations) {
                taximeterListener.readyToStart();
            } else {
                taximeterListener.failOnStart(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
            }
        }
    }

    public TaximeterListener getTaximeterListener() {
        return taximeterListener;
    }

    /**
     * A second listener, for a display such as TaximeterDialog; null removes it.
     */
    public void setExternalTaximeterListener(TaximeterListener externalTaximeterListener) {
        this.externalTaximeterListener = externalTaximeterListener;
    }

    /**
     * Starts metering the ride with its tariff, from the server time.
     */
    public void startNewSession(Job job) {
        Preferences preferences = Preferences.getInstance(this);
        taximeter.start(job.getQru(), new TaximeterTariff(job, preferences.getTaximeterConfig()), preferences.getServerDate());
        saveAndNotify();
    }

    public void finishSession() {
        taximeter.finish(Preferences.getInstance(this).getServerDate());
        saveAndNotify();
    }

    /**
     * Forgets the ride and stops the service once no screen is bound.
     */
    public void clearSession() {
        taximeter.reset();
        stopSelf();
    }

    private void onFix(Location location) {
        if (taximeter.onLocation(location, Preferences.getInstance(this).getServerDate())) {
            saveAndNotify();
        }
    }

    private void saveAndNotify() {
        TaximeterJobData data = taximeter.getJobData();
        if (data == null) {
            return;
        }
        Preferences.getInstance(this).setTaximeterJobData(data);
        if (taximeterListener != null) {
            taximeterListener.onTaximeterUpdate(data);
        }
        if (externalTaximeterListener != null) {
            externalTaximeterListener.onTaximeterUpdate(data);
        }
    }

    /**
     * Goes on with the totals in Preferences when they belong to a version 1 ride still metered.
     */
    private void resumeRunningRide() {
        Preferences preferences = Preferences.getInstance(this);
        TaximeterJobData data = preferences.getTaximeterJobData();
        if (data == null || data.getFinish() != null || data.getQru() == null) {
            return;
        }
        Job job = Job.findByQru(data.getQru());
        if (job != null && job.isFlagTaximeterActive() && !"2".equals(job.getTaximeterVersion())) {
            taximeter.resume(data, new TaximeterTariff(job, preferences.getTaximeterConfig()));
            Log.d(TAG, "taximetro retomado: " + data.getQru());
        }
    }
}
