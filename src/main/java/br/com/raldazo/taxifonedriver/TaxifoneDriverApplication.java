package br.com.raldazo.taxifonedriver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import br.com.raldazo.taxifonedriver.entity.SessionStatus;
import br.com.raldazo.taxifonedriver.entity.TaxifoneDatabase;
import br.com.raldazo.taxifonedriver.service.NotificationService;

import com.google.firebase.FirebaseApp;

/**
 * The application: opens the database, creates the notification channels, follows the activities
 * to know whether the app is in the foreground and starts push delivery. It also holds the session state of the
 * running process (session status, connection state, closing).
 */
public class TaxifoneDriverApplication extends Application {

    private static final String TAG = "TaxifoneDriverApp";

    private static TaxifoneDriverApplication instance;
    private static volatile int resumedActivities;

    private volatile boolean disconnected;
    private volatile boolean closingApp;
    private volatile SessionStatus sessionStatus = SessionStatus.AUTH_UNDONE;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        resumedActivities = 0;

        TaxifoneDatabase.init(this);
        new NotificationService(this).createNotificationChannels();
        registerActivityLifecycleCallbacks(new ForegroundTracker());

        // Starts push delivery (MyFirebaseMessagingService receives the messages).
        FirebaseApp.initializeApp(this);
    }

    public static TaxifoneDriverApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    /**
     * True while one of the app's activities is resumed.
     */
    public static boolean isInForeground() {
        return resumedActivities > 0;
    }

    /**
     * Reports an error that was caught and handled (there is no crash reporter: it is logged).
     */
    public static void acraHandleException(Throwable throwable) {
        Log.e(TAG, "handled exception", throwable);
    }

    public boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True while the dispatch server cannot be reached.
     */
    public boolean isDisconnected() {
        return disconnected;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    public SessionStatus getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(SessionStatus sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    /**
     * True after the driver chose to close the app: screens that resume then finish.
     */
    public boolean isClosingApp() {
        return closingApp;
    }

    /**
     * The versionCode of the installed app, or 0 if it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public int getAppVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "own package not found", e);
            return 0;
        }
    }

    /**
     * Counts the resumed activities (main thread only).
     */
    private static class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivities++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumedActivities = Math.max(0, resumedActivities - 1);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
