package br.com.raldazo.taxifonedriver.androidservice;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.event.LocationAvailabilityEvent;
import br.com.raldazo.taxifonedriver.message.LocationMessage;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.NotificationService;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;
import br.com.raldazo.taxifonedriver.util.GpsLocationUpdates;

import org.greenrobot.eventbus.EventBus;

/**
 * Foreground service started after login. It listens to the GPS provider, keeps the last fix for
 * getLastLocation() and sends it to the server in a LocationMessage at the interval chosen by
 * adjustLocationSendingInterval. When no fix comes for NO_LOCATION_WARNING_MS it posts a sticky
 * LocationAvailabilityEvent(false, ...), and one with true when fixes come back.
 */
public class TaxifoneLocationService extends Service {

    private static final String TAG = "TaxifoneLocationService";

    /**
     * Sending intervals (ms). A ride in progress (status EM CORRIDA or the current job in
     * progress) sends every 10 s, so the dispatcher follows the trip closely. A driver at work
     * (LIVRE, OCUPADO, NO PA, ...) sends every 30 s, enough for the car queues and the track-car
     * screen. Out of service or at the end of the journey the position is only a heartbeat:
     * every 5 min.
     */
    static final long INTERVAL_RIDE_IN_PROGRESS_MS = 10 * 1000;
    static final long INTERVAL_WORKING_MS = 30 * 1000;
    static final long INTERVAL_OUT_OF_SERVICE_MS = 5 * 60 * 1000;

    /**
     * GPS updates are asked every second. No fix for a minute shows the no-location warning, which
     * is checked every 5 s.
     */
    private static final long LOCATION_UPDATE_INTERVAL_MS = 1000;
    static final long NO_LOCATION_WARNING_MS = 60 * 1000;
    private static final long AVAILABILITY_CHECK_INTERVAL_MS = 5 * 1000;

    private static volatile Location lastLocation;
    private static volatile long sendingInterval = INTERVAL_WORKING_MS;
    private static TaxifoneLocationService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isRequestingUpdates;

    /**
     * elapsedRealtime of the last fix, or of the service start while none came.
     */
    private long lastFixAt;
    private long lastSentAt;
    private boolean isLocationAvailable = true;

    private final GpsLocationUpdates gpsUpdates = new GpsLocationUpdates(this::onNewLocation);

    private final Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            sendLocation();
            // A status change not announced through adjustLocationSendingInterval is picked up here.
            sendingInterval = calculateSendingInterval(TaxifoneLocationService.this);
            handler.postDelayed(this, sendingInterval);
        }
    };

    private final Runnable availabilityRunnable = new Runnable() {
        @Override
        public void run() {
            checkAvailability();
            handler.postDelayed(this, AVAILABILITY_CHECK_INTERVAL_MS);
        }
    };

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, TaxifoneLocationService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TaxifoneLocationService.class));
    }

    /**
     * The last GPS fix received while the service ran, or null.
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Chooses the sending interval from the stored driver status and the current ride. When the
     * service runs and the interval changed, the next send is rescheduled at once (right away if
     * the new interval has already passed since the last send).
     */
    public static void adjustLocationSendingInterval(Context context) {
        long interval = calculateSendingInterval(context);
        if (interval == sendingInterval) {
            return;
        }
        Log.d(TAG, "intervalo de envio de localização: " + interval + " ms");
        sendingInterval = interval;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (instance != null) {
                instance.rescheduleSending();
            }
        });
    }

    static long calculateSendingInterval(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        String status = preferences.getTaxifoneDriverStatus();

        if (isRideInProgress(status, preferences.getCurrentJobQru())) {
            return INTERVAL_RIDE_IN_PROGRESS_MS;
        }
        if (status == null || status.startsWith(TaxifoneDriverStatus.OUT_OF_SERVICE)
                || status.startsWith(TaxifoneDriverStatus.END_JORNEY)) {
            return INTERVAL_OUT_OF_SERVICE_MS;
        }
        return INTERVAL_WORKING_MS;
    }

    private static boolean isRideInProgress(String status, String currentJobQru) {
        if (TaxifoneDriverStatus.RUNNING.equals(status)) {
            return true;
        }
        if (currentJobQru == null) {
            return false;
        }
        Job job = Job.findByQru(currentJobQru);
        return job != null && job.isInProgress();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationService notificationService = new NotificationService(this);
        notificationService.createNotificationChannels();
        startForeground(NotificationService.NOTIFICATION_ID_SESSION, notificationService.createForegroundServiceNotification());

        lastFixAt = SystemClock.elapsedRealtime();
        sendingInterval = calculateSendingInterval(this);
        handler.postDelayed(sendRunnable, sendingInterval);
        handler.postDelayed(availabilityRunnable, AVAILABILITY_CHECK_INTERVAL_MS);
    }

    /**
     * Each start asks for updates again if they are not running yet, so a start after the
     * permission was granted begins the updates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestLocationUpdates();
        return START_STICKY;
    }

    private void requestLocationUpdates() {
        if (isRequestingUpdates) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "sem permissão de localização");
            new NotificationService(this).showNoLocationPermissionNotification();
            return;
        }
        if (gpsUpdates.request(this, LOCATION_UPDATE_INTERVAL_MS)) {
            isRequestingUpdates = true;
            new NotificationService(this).hideNotification(NotificationService.NOTIFICATION_ID_NO_LOCATION_PERMISSION);
        }
    }

    private void onNewLocation(Location location) {
        lastLocation = location;
        lastFixAt = SystemClock.elapsedRealtime();

        if (!isLocationAvailable) {
            isLocationAvailable = true;
            EventBus.getDefault().postSticky(new LocationAvailabilityEvent(true, 0));
        }

        // The first fix after the start is sent at once, so the server knows the position without
        // waiting for a whole interval.
        if (lastSentAt == 0) {
            rescheduleSending();
        }
    }

    private void rescheduleSending() {
        handler.removeCallbacks(sendRunnable);
        long elapsed = SystemClock.elapsedRealtime() - lastSentAt;
        long delay = lastSentAt == 0 ? 0 : Math.max(0, sendingInterval - elapsed);
        handler.postDelayed(sendRunnable, delay);
    }

    private void sendLocation() {
        Location location = lastLocation;
        if (location == null) {
            return;
        }
        try {
            Preferences preferences = Preferences.getInstance(this);
            TaximeterJobData taximeterJobData = isRideInProgress(preferences.getTaxifoneDriverStatus(), preferences.getCurrentJobQru())
                    ? preferences.getTaximeterJobData() : null;
            int secsBetweenLocations = (int) (sendingInterval / 1000);

            LocationMessage message = new MessageBuilder(this).createLocationMessage(location, location, null, null,
                    secsBetweenLocations, taximeterJobData);
            UpstreamMessageService.send(message, this);
            lastSentAt = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            Log.e(TAG, "erro ao enviar localização", e);
        }
    }

    private void checkAvailability() {
        long milisWithoutLocation = SystemClock.elapsedRealtime() - lastFixAt;
        if (milisWithoutLocation >= NO_LOCATION_WARNING_MS) {
            isLocationAvailable = false;
            EventBus.getDefault().postSticky(new LocationAvailabilityEvent(false, milisWithoutLocation));
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(sendRunnable);
        handler.removeCallbacks(availabilityRunnable);
        if (isRequestingUpdates) {
            gpsUpdates.remove();
        }
        isRequestingUpdates = false;
        lastLocation = null;
        EventBus.getDefault().removeStickyEvent(LocationAvailabilityEvent.class);
        if (instance == this) {
            instance = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
