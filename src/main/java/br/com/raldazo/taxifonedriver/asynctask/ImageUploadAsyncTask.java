package br.com.raldazo.taxifonedriver.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.util.Consumer;

import java.io.File;

/**
 * What the image uploads share: the builder's settings and a progress dialog with the caption,
 * shown while the upload runs (when the context is an activity) and dismissed before the result is
 * delivered on the main thread. Subclasses do the transfer (doInBackground) and deliver its result
 * (onUploaded).
 */
abstract class ImageUploadAsyncTask<R> extends AsyncTask<Void, Void, R> {

    private static final String TAG = "ImageUploadAsyncTask";

    /**
     * Settings of an upload; B is the concrete builder, returned by the setters.
     */
    abstract static class Builder<B extends Builder<B>> {
        final Context context;
        final String caption;
        File imageFile;
        String uploadDirectory;
        String uploadFileName;
        Consumer<Boolean> onCompleteCallback;

        Builder(Context context, String caption) {
            this.context = context;
            this.caption = caption;
        }

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }

        public B setImageFile(File imageFile) {
            this.imageFile = imageFile;
            return self();
        }

        public B setUploadDirectory(String uploadDirectory) {
            this.uploadDirectory = uploadDirectory;
            return self();
        }

        public B setUploadFileName(String uploadFileName) {
            this.uploadFileName = uploadFileName;
            return self();
        }

        public B setOnCompleteCallback(Consumer<Boolean> onCompleteCallback) {
            this.onCompleteCallback = onCompleteCallback;
            return self();
        }

        /**
         * Starts the upload (call on the main thread).
         */
        public abstract void execute();
    }

    final Builder<?> builder;
    private ProgressDialog progressDialog;

    ImageUploadAsyncTask(Builder<?> builder) {
        this.builder = builder;
    }

    @Override
    protected void onPreExecute() {
        if (builder.context instanceof Activity && !((Activity) builder.context).isFinishing()) {
            progressDialog = new ProgressDialog(builder.context);
            progressDialog.setMessage(builder.caption);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(R result) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "dialog already detached");
        }
        onUploaded(result);
    }

    /**
     * Delivers the result of doInBackground, on the main thread, after the dialog is dismissed.
     */
    abstract void onUploaded(R result);

    /**
     * Calls the onComplete callback, when there is one.
     */
    void complete(boolean success) {
        if (builder.onCompleteCallback != null) {
            builder.onCompleteCallback.accept(success);
        }
    }
}
