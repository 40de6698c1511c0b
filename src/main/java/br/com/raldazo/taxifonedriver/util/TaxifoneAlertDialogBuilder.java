/*
 * Library dialog builder whose create step adds the app's standard window flags before handing the
 * dialog back.
 */
package br.com.raldazo.taxifonedriver.util;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * AlertDialog.Builder whose dialogs carry the app's standard window flags
 * (UIUtil.addAppStandardWindowFlags).
 */
public class TaxifoneAlertDialogBuilder extends AlertDialog.Builder {

    public TaxifoneAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // show() builds through create(), so shown dialogs get the flags too.
        UIUtil.addAppStandardWindowFlags(dialog.getWindow());
        return dialog;
    }
}
