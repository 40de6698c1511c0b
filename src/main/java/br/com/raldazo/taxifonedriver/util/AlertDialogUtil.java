package br.com.raldazo.taxifonedriver.util;

import android.content.Context;

import br.com.raldazo.taxifonedriver.R;

/**
 * Simple message dialogs with an OK button.
 */
public class AlertDialogUtil {

    public static void showAlert(Context context, int messageResId) {
        showAlert(context, context.getString(messageResId));
    }

    /**
     * Shows the message under the title "Atenção". Must be called on the main thread with an
     * activity context.
     */
    public static void showAlert(Context context, String message) {
        new TaxifoneAlertDialogBuilder(context)
                .setTitle(R.string.attention)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
