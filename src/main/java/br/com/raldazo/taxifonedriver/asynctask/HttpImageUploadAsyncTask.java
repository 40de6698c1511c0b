package br.com.raldazo.taxifonedriver.asynctask;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Consumer;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.HttpRequest;
import br.com.raldazo.taxifonedriver.util.HttpRequestResult;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Uploads an image file to the server: POST of the file's bytes to
 * <server>/upload?dir=<directory>&name=<file name>, answered with {"statusSuccess":true}. A progress
 * dialog with the caption is shown while it runs (when the context is an activity). Results, on the
 * main thread: onComplete(true) when stored, onComplete(false) when the server answered
 * statusSuccess false, onError(error) when the file cannot be read, the server cannot be reached
 * or it answers with an error status (an UploadException, whose message is for the user). Without
 * an onError callback, errors give onComplete(false).
 */
public class HttpImageUploadAsyncTask extends ImageUploadAsyncTask<HttpImageUploadAsyncTask.Outcome> {

    private static final String TAG = "HttpImageUploadAsyncTask";

    /**
     * An upload the server refused or that could not be read; the message can be shown to the
     * user.
     */
    public static class UploadException extends Exception {
        public UploadException(String message) {
            super(message);
        }
    }

    static class Outcome {
        final boolean success;
        final Throwable error;

        Outcome(boolean success, Throwable error) {
            this.success = success;
            this.error = error;
        }
    }

    public static class Builder extends ImageUploadAsyncTask.Builder<Builder> {
        private Consumer<Throwable> onErrorCallback;

        public Builder(Context context, String caption) {
            super(context, caption);
        }

        public Builder setOnErrorCallback(Consumer<Throwable> onErrorCallback) {
            this.onErrorCallback = onErrorCallback;
            return this;
        }

        @Override
        public void execute() {
            new HttpImageUploadAsyncTask(this).execute();
        }
    }

    private final Consumer<Throwable> onErrorCallback;
    private final String uploadUrl;
    private final int timeout;

    private HttpImageUploadAsyncTask(Builder builder) {
        super(builder);
        this.onErrorCallback = builder.onErrorCallback;
        Preferences preferences = Preferences.getInstance(builder.context);
        this.uploadUrl = preferences.getServerUrl() + "/upload?dir=" + StringUtil.urlEncode(builder.uploadDirectory)
                + "&name=" + StringUtil.urlEncode(builder.uploadFileName);
        this.timeout = preferences.getHttpTotalTimeout();
    }

    @Override
    protected Outcome doInBackground(Void... params) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(builder.imageFile.toPath());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot read " + builder.imageFile, e);
            return new Outcome(false, new UploadException(builder.context.getString(R.string.upload_file_not_found)));
        }

        HttpRequestResult result = HttpRequest.postBytes(uploadUrl, bytes, "image/jpeg", timeout, timeout);
        if (result.getStatusCode() < 0) {
            return new Outcome(false, new IOException(result.getErrorMessage()));
        }
        if (!result.isSuccess()) {
            return new Outcome(false, new UploadException(builder.context.getString(R.string.upload_server_refused) + " (" + result.getErrorMessage() + ")"));
        }
        try {
            JsonElement statusSuccess = JsonParser.parseString(result.getBody()).getAsJsonObject().get("statusSuccess");
            boolean stored = statusSuccess != null && statusSuccess.getAsBoolean();
            Log.d(TAG, builder.uploadDirectory + "/" + builder.uploadFileName + " stored: " + stored);
            return new Outcome(stored, null);
        } catch (RuntimeException e) {
            return new Outcome(false, new UploadException(builder.context.getString(R.string.upload_server_refused)));
        }
    }

    @Override
    void onUploaded(Outcome outcome) {
        if (outcome.error != null && onErrorCallback != null) {
            onErrorCallback.accept(outcome.error);
        } else {
            complete(outcome.success);
        }
    }
}
