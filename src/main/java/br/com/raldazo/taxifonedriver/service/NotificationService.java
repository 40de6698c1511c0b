/*
 * Creates the app's two notification channels and posts or cancels its notifications. The session
 * channel, at low importance, carries a single foreground-service notification that is built once
 * and cached in a static field. The several channel, at default importance, carries alerts for
 * login failure, missing location permission and login details, each opening an activity through a
 * one-shot PendingIntent. On API 26 and later createNotificationChannels has to run before any of
 * these are posted, because the builders only name the channel id. Login-error and location alerts
 * use fixed ids, so a repeat replaces the earlier one, while each login-details alert takes a new
 * id from Preferences.
 */
package br.com.raldazo.taxifonedriver.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.CompanyConfigurationActivity;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.util.AppToast;

import com.google.gson.Gson;

import java.util.Map;

public class NotificationService {

    private static final String TAG = "NotificationService";
    public static final String CHANNEL_ID_SESSION    = "br.com.raldazo.taxifonedriver.session";
    private static final String CHANNEL_ID_SEVERAL    = "br.com.raldazo.taxifonedriver.several";
    public static final int NOTIFICATION_ID_SESSION = 1;
    public static final int NOTIFICATION_ID_LOGIN = 10;
    public static final int NOTIFICATION_ID_JOB = 11;
    public static final int NOTIFICATION_ID_NO_LOCATION_PERMISSION = 12;
    private Context context;

    /**
     * Static, so the first notification built is shared by every instance and reused for the life
     * of the process.
     */
    private static Notification foregroundServiceNotification;

    public NotificationService(Context context) {
        this.context = context;
    }

    public void createNotificationChannels() {
        createSessionNotificationChannel();
        createSeveralNotificationChannel();
    }


    /**
     * Below API 26 channels don't exist and nothing is done. Low importance keeps the ongoing
     * session notification silent.
     */
    private void createSessionNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SESSION, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createSeveralNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.app_name);
            // Default importance lets the alerts on this channel make a sound.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SEVERAL, name, importance);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public Notification createForegroundServiceNotification() {
        // Built only on the first call; later calls return the cached object even when this
        // instance holds a different context.
        if(foregroundServiceNotification == null){
            Intent openApp = HomeActivity.showIntent(context);
            PendingIntent openAppPendingIntent;
            // API 31 and later require an explicit mutability flag on a PendingIntent, so
            // immutable is chosen there; older versions update a matching existing intent instead.
            if (Build.VERSION.SDK_INT >= 31) {
                openAppPendingIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_IMMUTABLE);
            } else {
                openAppPendingIntent = PendingIntent.getActivity(context, 0, openApp, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            foregroundServiceNotification = new NotificationCompat.Builder(context, CHANNEL_ID_SESSION)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentIntent(openAppPendingIntent)
                    .build();
        }
        return foregroundServiceNotification;
    }

    /**
     * Cancels by id only, so the caller must pass the id the notification was posted with.
     */
    public void hideNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public void showLoginErrorNotification(String text) {
        // Prepare intent which is triggered if the
        // notification is selected
        Intent intent = new Intent(context, CompanyConfigurationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code equals the notification id. FLAG_ONE_SHOT lets the intent be sent only
        // once, and CLEAR_TOP closes any activities above an existing CompanyConfigurationActivity
        // in the task instead of stacking a new one.
        PendingIntent pIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_LOGIN, intent, PendingIntent.FLAG_ONE_SHOT);
        // On API 26 and later the channel's settings decide the sound, so setSound only takes
        // effect on older versions.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Build notification
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, CHANNEL_ID_SEVERAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.auth_failure))
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_LOGIN, noti.build());
    }
    /**
     * Same effect as hideNotification with NOTIFICATION_ID_LOGIN.
     */
    public void hideLoginNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID_LOGIN);
    }

    /**
     * The id is fixed, so posting again replaces an earlier instance; remove it with
     * hideNotification and NOTIFICATION_ID_NO_LOCATION_PERMISSION.
     */
    public void showNoLocationPermissionNotification() {
        // Prepare intent which is triggered if the
        // notification is selected
        Intent intent = HomeActivity.showIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, NOTIFICATION_ID_NO_LOCATION_PERMISSION, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Build notification
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, CHANNEL_ID_SEVERAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Sem Permissão de Localização")
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_NO_LOCATION_PERMISSION, noti.build());
    }

    public void showLoginDetailsNotification(String title, String text, Map<String, String> data) {
        Intent intentStep = new Intent(context, CompanyConfigurationActivity.class);
        intentStep.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The login data map is turned into JSON, shown in a toast and handed to
        // CompanyConfigurationActivity as an extra.
        String loginDataJson = new Gson().toJson(data);
        AppToast.show(context, loginDataJson);

        intentStep.putExtra(CompanyConfigurationActivity.EXTRA_LOGIN_DATA, loginDataJson);
        // The same new id serves as the PendingIntent request code and the notification id, so
        // each notification keeps its own intent and extras instead of matching an earlier pending
        // one.
        final int notificationId = Preferences.getInstance().nextNotificationId();
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationId, intentStep, PendingIntent.FLAG_ONE_SHOT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Build notification
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, CHANNEL_ID_SEVERAL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, noti.build());
    }
}
