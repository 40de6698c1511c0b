/*
 * Robolectric tests from the app's first start, through the AppTestSupport rule. One test sets the
 * dark theme and then reads the styles applied to three screens, using reflection on a hidden
 * Resources.Theme method. The others dispatch pushes addressed to this device's Firebase token.
 * They check the notifications posted, and they open or read the intent each notification's tap
 * would start, to see the login data it carries into CompanyConfigurationActivity.
 */
package br.com.raldazo.taxifonedriver.home;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.CompanyConfigurationActivity;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.LoginActivity;
import br.com.raldazo.taxifonedriver.androidservice.MyFirebaseMessagingService;
import br.com.raldazo.taxifonedriver.service.AppThemeService;
import br.com.raldazo.taxifonedriver.service.NotificationService;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the app's first start: the chosen dark theme on the screens, and a push with login details.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeAndNotificationTest {

    /**
     * A new AppTestSupport for each test, so every test begins with no stored theme, company or
     * notifications.
     */
    @Rule
    public AppTestSupport app = new AppTestSupport();

    @Test
    public void darkThemeOpensScreensWithAppThemeDark() {
        // The theme must be stored before any screen starts, because the screens pick it up as
        // they are created.
        Preferences.getInstance(app.app).setAppThemeName(AppThemeService.APP_THEME_NAME_DARK);
        HomeActivity launcher = app.start(HomeActivity.class, new Intent(app.app, HomeActivity.class));
        // Without a configured company, the launcher starts another screen. That intent is used
        // here to open company setup.
        Activity companySetup = app.start(CompanyConfigurationActivity.class, app.nextStartedActivity());
        Activity login = app.start(LoginActivity.class, new Intent(app.app, LoginActivity.class));

        // getResourceName gives the qualified style names, the same form appliedStyles returns, so
        // they can be found in its list.
        String dark = app.app.getResources().getResourceName(R.style.AppTheme_Dark);
        String light = app.app.getResources().getResourceName(R.style.AppTheme);
        for (Activity screen : new Activity[]{launcher, companySetup, login}) {
            List<String> styles = appliedStyles(screen);
            // Newest first: the dark theme comes after the manifest's light one, so it wins.
            assertTrue(screen + " " + styles, styles.contains(dark) && styles.indexOf(dark) < styles.indexOf(light));
        }
    }

    @Test
    public void loginDetailsPushShowsANotificationThatFillsTheCompanySetup() {
        app.start(HomeActivity.class, new Intent(app.app, HomeActivity.class));
        // The push's token field carries this device's Firebase token, so the dispatch reaches
        // this app.
        String pushToken = MyFirebaseMessagingService.getFirebaseInstanceToken();
        // The data's token and remoteId are expected in the setup screen's token and password
        // fields, and its title and text in the notification.
        app.dispatch("message", "{\"token\":\"" + pushToken + "\","
                + "\"data\":{\"token\":\"12345\",\"remoteId\":\"34\",\"title\":\"Seus dados de acesso\",\"text\":\"Toque para configurar\"}}");

        NotificationManager notificationManager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.waitUntil("notification", () -> !shadowOf(notificationManager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Seus dados de acesso", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Toque para configurar", notification.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved in the PendingIntent is what a tap would start, so opening it here
        // stands for the driver's tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        CompanyConfigurationActivity companySetup = app.start(CompanyConfigurationActivity.class, tap);
        assertEquals("12345", ((EditText) companySetup.findViewById(R.id.tokenEditText)).getText().toString());
        assertEquals("34", ((EditText) companySetup.findViewById(R.id.passwordEditText)).getText().toString());
    }

    @Test
    public void eachNotificationTapCarriesItsOwnData() {
        app.start(HomeActivity.class, new Intent(app.app, HomeActivity.class));
        // Posting the login error first gives three notifications in all: the error plus one for
        // each of the two pushes.
        new NotificationService(app.app).showLoginErrorNotification("Senha incorreta");
        String pushToken = MyFirebaseMessagingService.getFirebaseInstanceToken();
        for (String token : new String[]{"11111", "22222"}) {
            app.dispatch("message", "{\"token\":\"" + pushToken + "\",\"data\":{\"token\":\"" + token + "\",\"remoteId\":\"34\",\"text\":\"" + token + "\"}}");
        }
        NotificationManager notificationManager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.waitUntil("notifications", () -> shadowOf(notificationManager).getAllNotifications().size() == 3);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // the login error's tap carries no login data, each login-details tap its own token
            String text = notification.extras.getString(Notification.EXTRA_TEXT);
            String loginData = shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(CompanyConfigurationActivity.EXTRA_LOGIN_DATA);
            // For each push, the text was set to its token, so the token in the tap's login data
            // must equal the text. The login error's tap carries no login data, so null is
            // expected.
            assertEquals(text, "Senha incorreta".equals(text) ? null : text, loginData == null ? null : new Gson().fromJson(loginData, Map.class).get("token"));
        }
    }

    /** The styles applied to the screen's theme, newest first (hidden Resources.Theme#getTheme). */
    private static List<String> appliedStyles(Activity screen) {
        // getTheme returns names and force flags as alternating pairs, so only the even indices
        // hold style names; a length of 4, for instance, gives the names at 0 and 2.
        String[] namesAndForce = ReflectionHelpers.callInstanceMethod(screen.getTheme(), "getTheme");
        List<String> styles = new ArrayList<>();
        for (int i = 0; i < namesAndForce.length; i += 2) {
            styles.add(namesAndForce[i]);
        }
        return styles;
    }
}
