/*
 * Runs the FTP transfer on the AsyncTask background thread and hands its Boolean to onUploaded on
 * the main thread, which passes it unchanged to the shared onComplete callback. Host, port, login
 * and timeout are read from Preferences once, when the task is built, so a task already created
 * keeps them even if the settings change. Every refusal, failed directory step or IOException ends
 * in false, and the finally block closes the connection on each of these paths.
 */
package br.com.raldazo.taxifonedriver.asynctask;

import android.content.Context;
import android.util.Log;

import br.com.raldazo.taxifonedriver.service.Preferences;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads an image file by FTP (Preferences.getFtpHost()/getFtpPort(), getFtpUser()/
 * getFtpPassword()): creates the upload directory path below the FTP home, one level at a time,
 * and stores the file there in binary mode (passive mode). A progress dialog with the caption is
 * shown while it runs (when the context is an activity). onComplete receives true when the file was
 * stored, on the main thread.
 */
public class FtpImageUploadAsyncTask extends ImageUploadAsyncTask<Boolean> {

    private static final String TAG = "FtpImageUploadAsyncTask";

    public static class Builder extends ImageUploadAsyncTask.Builder<Builder> {

        public Builder(Context context, String caption) {
            super(context, caption);
        }

        @Override
        public void execute() {
            new FtpImageUploadAsyncTask(this).execute();
        }
    }

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    /**
     * The HTTP total timeout from Preferences, reused for the connect, default and socket
     * timeouts, which FTPClient takes in milliseconds.
     */
    private final int timeout;

    private FtpImageUploadAsyncTask(Builder builder) {
        super(builder);
        Preferences preferences = Preferences.getInstance(builder.context);
        this.host = preferences.getFtpHost();
        this.port = preferences.getFtpPort();
        this.user = preferences.getFtpUser();
        this.password = preferences.getFtpPassword();
        this.timeout = preferences.getHttpTotalTimeout();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        FTPClient ftp = new FTPClient();
        ftp.setConnectTimeout(timeout);
        ftp.setDefaultTimeout(timeout);
        try {
            ftp.connect(host, port);
            // A TCP connection alone does not mean the server accepts the session; its greeting
            // reply must be a 2xx code.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                Log.w(TAG, "FTP server refused the connection: " + ftp.getReplyString());
                return false;
            }
            if (!ftp.login(user, password)) {
                Log.w(TAG, "FTP login refused: " + ftp.getReplyString());
                return false;
            }
            // This sets the timeout on the socket that connect opened, so it has to come after
            // connect.
            ftp.setSoTimeout(timeout);
            // In passive mode the client opens the data connection to a port the server offers; it
            // must be in place before storeFile.
            ftp.enterLocalPassiveMode();
            // FTP starts in ASCII type, which may rewrite line-end bytes; binary type keeps the
            // image bytes unchanged.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);

            if (!changeToDirectory(ftp, builder.uploadDirectory)) {
                Log.w(TAG, "cannot create directory " + builder.uploadDirectory + ": " + ftp.getReplyString());
                return false;
            }
            boolean stored;
            // The stream is closed even if storeFile throws; a missing file raises
            // FileNotFoundException, an IOException, so the task returns false.
            try (InputStream in = new FileInputStream(builder.imageFile)) {
                stored = ftp.storeFile(builder.uploadFileName, in);
            }
            Log.d(TAG, builder.uploadDirectory + "/" + builder.uploadFileName + " stored: " + stored);
            // Logout runs only on this path; the early returns leave closing to the finally block.
            ftp.logout();
            return stored;
        } catch (IOException e) {
            Log.e(TAG, "FTP upload failed", e);
            return false;
        } finally {
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException e) {
                    Log.d(TAG, "disconnect: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Walks the path from the FTP home, creating each missing directory.
     */
    private static boolean changeToDirectory(FTPClient ftp, String path) throws IOException {
        if (path == null) {
            return true;
        }
        // Empty pieces are skipped, so "/fotos//carro/" walks fotos and then carro, relative to
        // the FTP home and not the root.
        for (String directory : path.split("/")) {
            if (directory.isEmpty()) {
                continue;
            }
            if (!ftp.changeWorkingDirectory(directory)) {
                // The result is ignored and only the second changeWorkingDirectory decides, so a
                // directory that already exists by then still counts as success.
                ftp.makeDirectory(directory);
                if (!ftp.changeWorkingDirectory(directory)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    void onUploaded(Boolean success) {
        complete(success);
    }
}
