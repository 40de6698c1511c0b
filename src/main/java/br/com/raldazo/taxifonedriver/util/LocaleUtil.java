package br.com.raldazo.taxifonedriver.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;

import java.util.Locale;

/**
 * Locale helpers for number and date formatting.
 */
public class LocaleUtil {

    private static final Locale BRAZIL = new Locale("pt", "BR");

    /**
     * The locale of the application's resources (the device language), or the JVM default when the
     * application is not running.
     */
    public static Locale getCurrent() {
        return getCurrent(TaxifoneDriverApplication.getContext());
    }

    /**
     * The first locale of the context's configuration.
     */
    public static Locale getCurrent(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        Configuration configuration = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!configuration.getLocales().isEmpty()) {
                return configuration.getLocales().get(0);
            }
            return Locale.getDefault();
        }
        return configuration.locale != null ? configuration.locale : Locale.getDefault();
    }

    /**
     * Portuguese (Brazil), pt-BR.
     */
    public static Locale brazil() {
        return BRAZIL;
    }
}
