package br.com.raldazo.taxifonedriver.util;

import android.content.Context;
import android.widget.Toast;

import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;

/**
 * Toasts that may be requested from any thread: the toast is always made and shown on the main
 * thread (at once when called there).
 */
public class AppToast {

    public static void show(Context context, int resId) {
        Context ctx = appContext(context);
        show(ctx, ctx.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String text) {
        show(appContext(context), text, Toast.LENGTH_SHORT);
    }

    public static void showLong(String text, Context context) {
        show(appContext(context), text, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String text, int duration) {
        final String shownText = text == null ? "" : text;
        AppUtil.runOnUiThread(() -> Toast.makeText(context, shownText, duration).show());
    }

    /**
     * Toasts outlive activities, so the application context is used when there is one.
     */
    private static Context appContext(Context context) {
        if (context != null && context.getApplicationContext() != null) {
            return context.getApplicationContext();
        }
        return context != null ? context : TaxifoneDriverApplication.getContext();
    }
}
