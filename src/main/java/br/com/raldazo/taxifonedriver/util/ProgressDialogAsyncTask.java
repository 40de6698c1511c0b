package br.com.raldazo.taxifonedriver.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.raldazo.taxifonedriver.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work with a non-cancelable progress dialog. execute() (main thread) shows the dialog
 * and runs doInBackground on a worker thread; then, on the main thread, the dialog is dismissed and
 * onSuccess receives the result (also a null one). When doInBackground throws, errorMessage gets
 * the error's summary and onError is called instead.
 */
public abstract class ProgressDialogAsyncTask<T> {

    private static final String TAG = "ProgressDialogAsyncTask";

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    protected Activity activity;
    protected String errorMessage;
    private final String message;
    private ProgressDialog progressDialog;

    public ProgressDialogAsyncTask(Activity activity) {
        this(activity, activity.getString(R.string.loading));
    }

    public ProgressDialogAsyncTask(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
        this.errorMessage = activity.getString(R.string.operation_could_not_complete);
    }

    protected abstract T doInBackground();

    protected void onSuccess(T result) {
    }

    /**
     * Shows errorMessage as a toast.
     */
    protected void onError() {
        AppToast.show(activity, errorMessage);
    }

    public void execute() {
        if (!activity.isFinishing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        WORKERS.execute(() -> {
            try {
                final T result = doInBackground();
                mainHandler.post(() -> {
                    dismissProgressDialog();
                    onSuccess(result);
                });
            } catch (Exception e) {
                Log.e(TAG, "doInBackground failed", e);
                errorMessage = errorMessage + " " + LangUtil.createThrowableSummary(e);
                mainHandler.post(() -> {
                    dismissProgressDialog();
                    onError();
                });
            }
        });
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "dialog already detached");
        }
        progressDialog = null;
    }
}
