package br.com.raldazo.taxifonedriver.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Application-wide thread helpers.
 */
public class AppUtil {

    /**
     * Runs the action on the main thread: at once when already there, otherwise posted to the main
     * looper.
     */
    public static void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
