/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging). The real client gets its token from
 * Google's servers and its messages through the Google Play services app; neither can run here.
 *
 * This stand-in keeps a random device token in the app's SharedPreferences and fetches the data
 * messages that the replacement server queued for that token by long polling
 * <server>/push/poll?token=T&waitMs=N (a JSON array of data maps). <server> is the app's server
 * address setting: key "serverUrlPref" of the default SharedPreferences, by default the app's
 * string resource "server_url". Each data map goes to the app's FirebaseMessagingService (the
 * service the manifest declares for com.google.firebase.MESSAGING_EVENT) on the polling thread, as
 * the real client delivers on a worker thread. When the server cannot be reached the poll is tried
 * again a little later. Polling starts with FirebaseApp.initializeApp, called by the app's
 * Application.onCreate.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String PREFERENCES_NAME = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SERVER_URL = "serverUrlPref";
    private static final int WAIT_MS = 5000;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int RETRY_MS = 2000;

    private static FirebaseMessaging instance;

    private final Object lock = new Object();
    private volatile Context context;
    private volatile String token;
    private volatile String newToken;
    private volatile FirebaseMessagingService service;
    private volatile HttpURLConnection connection;
    private Thread pollingThread;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    /**
     * The device's token, available at once.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    /**
     * Starts delivering to the app of this context (stand-in plumbing, called by
     * FirebaseApp.initializeApp). A second call, for a new process of the same app (as under
     * Robolectric, one per test), takes the new context and keeps the one polling thread.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        Context applicationContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        String createdToken = instance.loadToken(applicationContext);
        instance.start(applicationContext, createdToken);
    }

    /**
     * Reads the stored token, or creates and stores a new one. Returns the new token, null when
     * one was stored.
     */
    private String loadToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String storedToken = preferences.getString(KEY_TOKEN, null);
        String createdToken = null;
        if (storedToken == null) {
            storedToken = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, storedToken).apply();
            createdToken = storedToken;
        }
        token = storedToken;
        return createdToken;
    }

    /**
     * Points the polling at this app's service, announcing a new token to it first.
     */
    private synchronized void start(Context context, String createdToken) {
        this.context = context;
        this.service = createService(context);
        this.newToken = createdToken;

        // A poll still waiting for the previous process (another server or token) is dropped. One
        // already open for this process is kept: the server would hand its messages to a dropped
        // poll that nobody reads.
        HttpURLConnection current = connection;
        if (current != null && !current.getURL().toString().equals(pollUrl())) {
            current.disconnect();
        }
        synchronized (lock) {
            lock.notifyAll();
        }

        if (pollingThread == null || !pollingThread.isAlive()) {
            pollingThread = new Thread(this::poll, TAG);
            pollingThread.setDaemon(true);
            pollingThread.start();
        }
    }

    /**
     * The app's service for com.google.firebase.MESSAGING_EVENT, created and given the context.
     */
    private static FirebaseMessagingService createService(Context context) {
        List<String> classNames = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo resolveInfo : packageManager.queryIntentServices(intent, 0)) {
            classNames.add(resolveInfo.serviceInfo.name);
        }
        if (classNames.isEmpty()) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
                if (packageInfo.services != null) {
                    for (ServiceInfo serviceInfo : packageInfo.services) {
                        classNames.add(serviceInfo.name);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "package not found", e);
            }
        }

        for (String className : classNames) {
            try {
                Class<?> serviceClass = Class.forName(className, false, context.getClassLoader());
                if (FirebaseMessagingService.class.isAssignableFrom(serviceClass)) {
                    FirebaseMessagingService service = (FirebaseMessagingService) serviceClass.getDeclaredConstructor().newInstance();
                    service.attachContext(context);
                    return service;
                }
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "cannot create " + className, e);
            }
        }

        Log.w(TAG, "no service declared for " + ACTION_MESSAGING_EVENT);
        return null;
    }

    private void poll() {
        while (true) {
            String tokenToAnnounce = newToken;
            if (tokenToAnnounce != null) {
                newToken = null;
                FirebaseMessagingService currentService = service;
                if (currentService != null) {
                    try {
                        currentService.onNewToken(tokenToAnnounce);
                    } catch (Throwable t) {
                        Log.e(TAG, "onNewToken failed", t);
                    }
                }
            }

            try {
                for (Map<String, String> data : fetch()) {
                    deliver(data);
                }
            } catch (Exception e) {
                Log.w(TAG, "push poll failed, retrying: " + e);
                synchronized (lock) {
                    try {
                        lock.wait(RETRY_MS);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }
    }

    private List<Map<String, String>> fetch() throws IOException {
        HttpURLConnection httpConnection;
        // under the same lock as start(): a poll opened with a previous process's token is dropped
        synchronized (this) {
            httpConnection = (HttpURLConnection) new URL(pollUrl()).openConnection();
            connection = httpConnection;
        }
        try {
            httpConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            httpConnection.setReadTimeout(WAIT_MS + CONNECT_TIMEOUT_MS);
            int statusCode = httpConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + statusCode);
            }

            String json = read(httpConnection.getInputStream());
            List<Map<String, String>> messages = new Gson().fromJson(json, new TypeToken<List<Map<String, String>>>() {
            }.getType());
            return messages == null ? new ArrayList<>() : messages;
        } finally {
            connection = null;
            httpConnection.disconnect();
        }
    }

    /**
     * The poll address of this process: its server address setting and its token.
     */
    private String pollUrl() {
        Context currentContext = context;
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(currentContext).getString(KEY_SERVER_URL, null);
        if (serverUrl == null || serverUrl.isEmpty()) {
            int resId = currentContext.getResources().getIdentifier("server_url", "string", currentContext.getPackageName());
            serverUrl = currentContext.getString(resId);
        }
        try {
            return serverUrl + "/push/poll?token=" + URLEncoder.encode(token, "UTF-8") + "&waitMs=" + WAIT_MS;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void deliver(Map<String, String> data) {
        FirebaseMessagingService currentService = service;
        if (currentService == null) {
            return;
        }
        try {
            currentService.onMessageReceived(new RemoteMessage(data));
        } catch (Throwable t) {
            Log.e(TAG, "onMessageReceived failed", t);
        }
    }

    private static String read(InputStream inputStream) throws IOException {
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
