package br.com.raldazo.taxifonedriver;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import br.com.raldazo.taxifonedriver.activity.CompanyConfigurationActivity;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.LoginActivity;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.util.HttpRequest;
import br.com.raldazo.taxifonedriver.util.HttpRequestResult;
import server.ReplacementServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server on free loopback ports for one test, points the app's server
 * setting at it, and runs the app's own screens to reach a configured company and a logged-in
 * driver.
 */
public class AppTestSupport extends ExternalResource {

    public static final String COMPANY_ID = "0002";
    public static final String PREFIX = "101";
    public static final String PASSWORD = "4321";

    public ReplacementServer server;
    public Application app;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        // a fresh default event bus: Robolectric drops the main looper's queue between tests, and a
        // bus whose main-thread delivery was queued there would deliver nothing to screens again
        java.lang.reflect.Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
        // FileProvider keeps each authority's roots in a static cache; every test has new app
        // directories, which a device never has
        java.lang.reflect.Field fileProviderCache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((java.util.Map<?, ?>) fileProviderCache.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        File workDir = Files.createTempDirectory("server-work").toFile();
        server = ReplacementServer.start(0, 0, workDir);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        Preferences.getInstance(app).setServerUrl(server.baseUrl());
        // the push stand-in read the default address at start: point it at this server now
        FirebaseApp.initializeApp(app);
    }

    /** Closes the screens started here (the event bus outlives the test) and stops the server. */
    @Override
    protected void after() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        EventBus.getDefault().removeAllStickyEvents();
        server.stop();
    }

    /** Idles the main looper until the condition holds (background threads run meanwhile). */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The next activity the app asked to start (fails when none). */
    public Intent nextStartedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return intent;
    }

    /** Waits until the app asks to start this screen, passing over the others it starts. */
    public Intent awaitStarted(Class<?> activityClass) {
        Intent[] found = new Intent[1];
        waitUntil(activityClass.getSimpleName() + " started", () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A dispatcher call to the server (POST /dispatch/{what}); returns its JSON answer. */
    public String dispatch(String what, String json) {
        HttpRequestResult result = HttpRequest.postJson(server.baseUrl() + "/dispatch/" + what, json, 5000, 5000);
        assertTrue(result.getBody(), result.isSuccess());
        return result.getBody();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of one of the dialog's views, null when it has none of that id. */
    public static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Company setup through the configuration screen: company id, installation token and the day's password. */
    public void configureCompany() {
        CompanyConfigurationActivity activity = start(CompanyConfigurationActivity.class, new Intent(app, CompanyConfigurationActivity.class));
        long serverTime = Preferences.getInstance(app).getServerTime();
        int day = java.time.Instant.ofEpochMilli(serverTime).atZone(java.time.ZoneId.systemDefault()).getDayOfMonth();
        ((EditText) activity.findViewById(R.id.companyIdEditText)).setText(COMPANY_ID);
        ((EditText) activity.findViewById(R.id.tokenEditText)).setText("12345");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(String.valueOf(Integer.parseInt(COMPANY_ID) * day));
        activity.findViewById(R.id.okButton).performClick();
        waitUntil("company saved", () -> Preferences.getInstance(app).getCompany() != null);
    }

    /** Driver login through the login screen; returns when the server has the driver logged in. */
    public void login() {
        LoginActivity activity = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) activity.findViewById(R.id.userEditText)).setText(PREFIX);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(PASSWORD);
        activity.findViewById(R.id.loginButton).performClick();
        waitUntil("driver logged in", () -> server.state().isLoggedIn(COMPANY_ID, PREFIX)
                && Preferences.getInstance(app).isLoggedIn());
        shadowOf(app).clearNextStartedActivities();
    }

    /** Company configured and driver logged in, then the home screen opened. */
    public HomeActivity loggedInHome() {
        configureCompany();
        login();
        return start(HomeActivity.class, HomeActivity.showIntent(app));
    }
}
