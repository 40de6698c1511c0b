package br.com.raldazo.taxifonedriver.util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window helpers.
 */
public class UIUtil {

    /**
     * Flags every app window carries: the screen stays on and the window may show over the lock
     * screen, as the driver uses the phone in the car holder. A null window is ignored.
     */
    public static void addAppStandardWindowFlags(Window window) {
        if (window == null) {
            return;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
