package br.com.raldazo.taxifonedriver.util.taskexecutor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

/**
 * A TaskExecutor task that shows a non-cancelable progress dialog with a message from its creation
 * (on the main thread) until its result arrives. Subclasses write doInBackgroundOverride and
 * onCompleteOverride; the result may be null (timeout or error).
 */
public abstract class ProgressDialogTask<T> implements TaskExecutor.Task<T> {

    private static final String TAG = "ProgressDialogTask";

    protected Activity activity;
    private ProgressDialog progressDialog;

    public ProgressDialogTask(Activity activity, int messageResId) {
        this(activity, activity.getString(messageResId));
    }

    public ProgressDialogTask(Activity activity, String message) {
        this.activity = activity;
        if (!activity.isFinishing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public abstract T doInBackgroundOverride();

    public abstract void onCompleteOverride(T result);

    @Override
    public T doInBackground() {
        return doInBackgroundOverride();
    }

    @Override
    public void onComplete(T result) {
        dismissProgressDialog();
        onCompleteOverride(result);
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // the activity's window is already gone
            Log.d(TAG, "dialog already detached");
        }
        progressDialog = null;
    }
}
