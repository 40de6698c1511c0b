/*
 * Job that turns its Params into a LoginMessage in start() and judges the LoginResponseMessage
 * that answers it. isResponseSuccess accepts an answer with no body or an empty responseError.
 * onResultSuccess then sets the application's session status to AUTH_DONE, stores the logged-in
 * flag and starts the location service. start() must run before getMessage() returns anything but
 * null.
 */
package br.com.raldazo.taxifonedriver.messagejob;

import android.content.Context;

import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.entity.SessionStatus;
import br.com.raldazo.taxifonedriver.message.LoginMessage;
import br.com.raldazo.taxifonedriver.message.LoginResponseMessage;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Logs the driver in: sends a LoginMessage and waits for the LoginResponseMessage. A response with a
 * responseError is a refusal. On success the session is opened.
 */
public class LoginMessageJob extends MessageJob<LoginMessage, LoginMessage.LoginMessageBody, LoginResponseMessage> {

    public static final String JOB_TYPE = "LoginMessageJob";

    /**
     * Read only by start(), which builds the message from it.
     */
    private Params params;

    public LoginMessageJob(Params params) {
        this.params = params;
    }

    /**
     * Unless the plain password is asked for, the password goes out as the SHA-256 of its UTF-8
     * bytes in lowercase hex.
     */
    @Override
    public void start() {
        MessageBuilder builder = new MessageBuilder(TaxifoneDriverApplication.getContext());
        String password = params.usePlainPassword ? params.password : sha256Hex(params.password);
        this.message = builder.createLoginMessage(params.username, password, params.keepConnected);
    }

    @Override
    public String getJobType() {
        return JOB_TYPE;
    }

    @Override
    public boolean isResponseSuccess(LoginResponseMessage responseMessage) {
        // A null body also counts as success; only a non-empty responseError makes the answer a
        // refusal.
        return responseMessage.getBody() == null || StringUtil.isNullOrEmpty(responseMessage.getBody().getResponseError());
    }

    /**
     * Opens the session: authenticated, logged in, location service started.
     */
    @Override
    public void onResultSuccess() {
        Context context = TaxifoneDriverApplication.getContext();
        TaxifoneDriverApplication.getInstance().setSessionStatus(SessionStatus.AUTH_DONE);
        Preferences.getInstance(context).setLoggedIn(true);
        TaxifoneLocationService.start(context);
    }

    private static String sha256Hex(String text) {
        try {
            // The digest is always 32 bytes, giving a 64-character hex string; a null password
            // throws NullPointerException here, so hashed logins need a password.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as unsigned with its leading zero: byte 10 gives "0a" and
                // byte -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is rethrown unchecked instead of
            // being handled.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Inputs of the job, fixed at construction; usePlainPassword makes start() send the password
     * exactly as given.
     */
    public static class Params {

        private final String username;
        private final String password;
        private final boolean keepConnected;
        private final boolean usePlainPassword;

        public Params(String username, String password, boolean keepConnected, boolean usePlainPassword) {
            this.username = username;
            this.password = password;
            this.keepConnected = keepConnected;
            this.usePlainPassword = usePlainPassword;
        }
    }
}
