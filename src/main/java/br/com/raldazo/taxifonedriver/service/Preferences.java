package br.com.raldazo.taxifonedriver.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterConfig;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;
import br.com.raldazo.taxifonedriver.util.StringUtil;
import br.com.raldazo.taxifonedriver.valueobject.TypedPref;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The app's settings and small persistent state, kept in the default SharedPreferences. The
 * company settings arrive as the remote properties of the company (all stored as strings under
 * their own keys by updateLocalPropertiesWithRemoteProperties) and are read back here with their
 * defaults. Objects are stored as Gson JSON.
 */
public class Preferences {

    private static final String TAG = "Preferences";

    public static final int DEFAULT_HTTP_TOTAL_TIMEOUT = 30000;
    private static final int DEFAULT_CAR_QUEUE_UPDATE_INTERVAL = 30;
    private static final String DEFAULT_JOB_PASSENGER_LABEL = "Passageiro";
    private static final String DEFAULT_VOUCHER_LABEL = "Voucher";
    private static final int FIRST_NOTIFICATION_ID = 100;

    private static final String KEY_SERVER_URL = "serverUrlPref";
    private static final String KEY_SERVER_TIME_OFFSET = "serverTimeOffsetPref";
    private static final String KEY_SERVICE_URL = "serviceUrlPref";
    private static final String KEY_ADDRESS_SERVICE_URL = "addressServiceUrlPref";
    private static final String KEY_COMPANY = "companyPref";
    private static final String KEY_HTTP_TOTAL_TIMEOUT = "httpTotalTimeoutPref";
    private static final String KEY_SHOW_CAR_QUEUE = "showCarQueuePref";
    private static final String KEY_CAR_QUEUE_ADMIN = "carQueueAdminPref";
    private static final String KEY_CAR_QUEUE_UPDATE_INTERVAL = "carQueueUpdateIntervalPref";
    private static final String KEY_JOB_PASSENGER_LABEL = "jobPassengerLabelPref";
    private static final String KEY_VOUCHER_LABEL = "voucherLabelPref";
    private static final String KEY_PROFILE_ITEMS = "profileItemsPref";
    private static final String KEY_TAXIMETER_SNAPSHOT = "taximeterSnapshotPref";
    private static final String KEY_TAXIMETER_JOB_DATA = "taximeterJobDataPref";
    private static final String KEY_DRIVER_STATUS = "taxifoneDriverStatusPref";
    private static final String KEY_DRIVER_STATUS_DESCRIPTION = "taxifoneDriverStatusDescriptionPref";
    private static final String KEY_CURRENT_JOB_QRU = "currentJobQruPref";
    private static final String KEY_NEXT_MESSAGE_ID = "nextMessageIdPref";
    private static final String KEY_NEXT_NOTIFICATION_ID = "nextNotificationIdPref";
    private static final String KEY_VERSION_214_IMEI = "version214ImeiPref";
    private static final String KEY_CHECK_DEV_MODE = "checkDevMode";
    private static final String KEY_APP_THEME = "appThemePref";
    private static final String KEY_LOGGED_IN = "loggedInPref";
    private static final String KEY_FTP_HOST = "ftpHostPref";
    private static final String KEY_FTP_PORT = "ftpPortPref";
    private static final String KEY_FTP_USER = "ftpUserPref";
    private static final String KEY_FTP_PASSWORD = "ftpPasswordPref";

    private static Preferences instance;

    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final Gson gson = new Gson();

    private Preferences(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The instance of the running application. A null context means the application context.
     */
    public static synchronized Preferences getInstance(Context context) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            appContext = context != null ? context : TaxifoneDriverApplication.getContext();
        }
        // A new application (a new process, or a new test) gets a new instance.
        if (instance == null || instance.context != appContext) {
            instance = new Preferences(appContext);
        }
        return instance;
    }

    public static Preferences getInstance() {
        return getInstance(TaxifoneDriverApplication.getContext());
    }

    // ---- generic access ----

    /**
     * The stored text, or null if unset. A value stored with another type is given as its text.
     */
    public String getString(String key) {
        Object value = sharedPreferences.getAll().get(key);
        return value == null ? null : value.toString();
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    /**
     * True for a stored true, or for the texts "1" and "true" (any case) that remote properties
     * carry. False when unset.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * The Gson-parsed object stored as JSON under the key, or null if absent or unreadable.
     */
    public <T> T getObject(String key, Class<T> type) {
        String json = getString(key);
        if (StringUtil.isNullOrEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            Log.w(TAG, "unreadable " + key + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Stores the object as JSON; null removes the key.
     */
    public void putObject(String key, Object value) {
        if (value == null) {
            sharedPreferences.edit().remove(key).apply();
        } else {
            putString(key, gson.toJson(value));
        }
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        Object value = sharedPreferences.getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private int getInt(String key, int defaultValue) {
        Object value = sharedPreferences.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, key + " is not a number: " + value);
            }
        }
        return defaultValue;
    }

    private long getLong(String key, long defaultValue) {
        Object value = sharedPreferences.getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, key + " is not a number: " + value);
            }
        }
        return defaultValue;
    }

    private String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    // ---- server ----

    /**
     * Base address of the company configuration server, default R.string.server_url.
     */
    public String getServerUrl() {
        return getString(KEY_SERVER_URL, context.getString(R.string.server_url));
    }

    public void setServerUrl(String serverUrl) {
        putString(KEY_SERVER_URL, serverUrl);
    }

    /**
     * Base address of the company's Taxifone service (as found by
     * TaxifoneServiceClient.fetchServiceUrl), or null.
     */
    public String getServiceUrl() {
        return getString(KEY_SERVICE_URL);
    }

    public void setServiceUrl(String serviceUrl) {
        putString(KEY_SERVICE_URL, serviceUrl);
    }

    /**
     * Base of the address web services (geocode, place autocomplete), default server url +
     * "/maps/api".
     */
    public String getAddressServiceUrl() {
        return getString(KEY_ADDRESS_SERVICE_URL, getServerUrl() + "/maps/api");
    }

    /**
     * Now on the server's clock, in milliseconds.
     */
    public long getServerTime() {
        return System.currentTimeMillis() + getLong(KEY_SERVER_TIME_OFFSET, 0);
    }

    public Date getServerDate() {
        return new Date(getServerTime());
    }

    /**
     * The server's clock minus this device's clock, in milliseconds.
     */
    public void setServerTimeOffset(long offsetMillis) {
        sharedPreferences.edit().putLong(KEY_SERVER_TIME_OFFSET, offsetMillis).apply();
    }

    // ---- company and its settings ----

    public Company getCompany() {
        return getObject(KEY_COMPANY, Company.class);
    }

    /**
     * Stores the company; null clears it.
     */
    public void setCompany(Company company) {
        putObject(KEY_COMPANY, company);
    }

    /**
     * Copies every remote property of the company, as text, under its own key. The context is
     * that of the caller; the values go to the application's preferences.
     */
    public void updateLocalPropertiesWithRemoteProperties(Properties properties, Context context) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String name : properties.stringPropertyNames()) {
            editor.putString(name, properties.getProperty(name));
        }
        editor.apply();
        Log.d(TAG, properties.size() + " remote properties stored by " + (context == null ? "?" : context.getClass().getSimpleName()));
    }

    public int getHttpTotalTimeout() {
        return getInt(KEY_HTTP_TOTAL_TIMEOUT, DEFAULT_HTTP_TOTAL_TIMEOUT);
    }

    public boolean isShowCarQueue() {
        return getBoolean(KEY_SHOW_CAR_QUEUE, false);
    }

    public boolean isCarQueueAdmin() {
        return getBoolean(KEY_CAR_QUEUE_ADMIN, false);
    }

    /**
     * Seconds between car queue requests.
     */
    public int getCarQueueUpdateInterval() {
        return getInt(KEY_CAR_QUEUE_UPDATE_INTERVAL, DEFAULT_CAR_QUEUE_UPDATE_INTERVAL);
    }

    public String getJobPassengerLabel() {
        return StringUtil.notEmptyOrElse(getString(KEY_JOB_PASSENGER_LABEL), DEFAULT_JOB_PASSENGER_LABEL);
    }

    public String getVoucherLabel() {
        return StringUtil.notEmptyOrElse(getString(KEY_VOUCHER_LABEL), DEFAULT_VOUCHER_LABEL);
    }

    /**
     * The driver profile items (a JSON array of {name, type, value, items}); empty if none.
     */
    public List<TypedPref> getProfileItems() {
        String json = getString(KEY_PROFILE_ITEMS);
        if (StringUtil.isNullOrEmpty(json)) {
            return new ArrayList<>();
        }
        try {
            List<TypedPref> items = gson.fromJson(json, new TypeToken<List<TypedPref>>() {
            }.getType());
            return items != null ? items : new ArrayList<>();
        } catch (JsonParseException e) {
            Log.w(TAG, "unreadable " + KEY_PROFILE_ITEMS + ": " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public TaximeterConfig getTaximeterConfig() {
        return TaximeterConfig.fromPreferences(this);
    }

    public TaximeterJobData getTaximeterSnapshot() {
        return getObject(KEY_TAXIMETER_SNAPSHOT, TaximeterJobData.class);
    }

    public void setTaximeterSnapshot(TaximeterJobData taximeterSnapshot) {
        putObject(KEY_TAXIMETER_SNAPSHOT, taximeterSnapshot);
    }

    public TaximeterJobData getTaximeterJobData() {
        return getObject(KEY_TAXIMETER_JOB_DATA, TaximeterJobData.class);
    }

    public void setTaximeterJobData(TaximeterJobData taximeterJobData) {
        putObject(KEY_TAXIMETER_JOB_DATA, taximeterJobData);
    }

    public void setCheckDevMode(String checkDevMode) {
        putString(KEY_CHECK_DEV_MODE, checkDevMode);
    }

    // ---- FTP (voucher pictures) ----

    public String getFtpHost() {
        return getString(KEY_FTP_HOST, context.getString(R.string.ftp_host));
    }

    public int getFtpPort() {
        return getInt(KEY_FTP_PORT, Integer.parseInt(context.getString(R.string.ftp_port)));
    }

    public String getFtpUser() {
        return getString(KEY_FTP_USER, context.getString(R.string.ftp_user));
    }

    public String getFtpPassword() {
        return getString(KEY_FTP_PASSWORD, context.getString(R.string.ftp_password));
    }

    // ---- session and driver ----

    public String getTaxifoneDriverStatus() {
        return getString(KEY_DRIVER_STATUS, TaxifoneDriverStatus.OUT_OF_SERVICE);
    }

    public void setTaxifoneDriverStatus(String status) {
        putString(KEY_DRIVER_STATUS, status);
    }

    public String getPrefTaxifoneDriverStatusDescription() {
        return getString(KEY_DRIVER_STATUS_DESCRIPTION);
    }

    public void setPrefTaxifoneDriverStatusDescription(String description) {
        putString(KEY_DRIVER_STATUS_DESCRIPTION, description);
    }

    /**
     * The qru of the job in progress, or null.
     */
    public String getCurrentJobQru() {
        return getString(KEY_CURRENT_JOB_QRU);
    }

    public void setCurrentJobQru(String qru) {
        putString(KEY_CURRENT_JOB_QRU, qru);
    }

    /**
     * A new message id on each call (1, 2, 3, ...), kept across restarts.
     */
    public synchronized long getNextMessageId() {
        long next = getLong(KEY_NEXT_MESSAGE_ID, 1);
        sharedPreferences.edit().putLong(KEY_NEXT_MESSAGE_ID, next + 1).apply();
        return next;
    }

    /**
     * A new notification id on each call, starting above the fixed ids of NotificationService.
     */
    public synchronized int nextNotificationId() {
        int next = getInt(KEY_NEXT_NOTIFICATION_ID, FIRST_NOTIFICATION_ID);
        sharedPreferences.edit().putInt(KEY_NEXT_NOTIFICATION_ID, next + 1).apply();
        return next;
    }

    /**
     * The device IMEI kept by version 2.14 of the app, if any (null otherwise); sent with the login.
     */
    public String getVersion214Imei() {
        return getString(KEY_VERSION_214_IMEI);
    }

    public String getAppThemeName() {
        return getString(KEY_APP_THEME, AppThemeService.APP_THEME_NAME_LIGHT);
    }

    public void setAppThemeName(String appThemeName) {
        putString(KEY_APP_THEME, appThemeName);
    }

    public boolean isLoggedIn() {
        return getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        sharedPreferences.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }
}
