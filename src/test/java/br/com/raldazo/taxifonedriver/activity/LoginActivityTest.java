/*
 * Drives one LoginActivity through three logins in order: a wrong password, the right one, then
 * the right one again after the server is stopped. Company setup must run first, since the screen
 * is started from the intent that setup launches. The stop must come last, because the earlier
 * steps need the server to answer. login fills the user and password fields and clicks the button.
 * alertMessage reads the text of the latest dialog while it is showing.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.TaxifoneDriverApplication;
import br.com.raldazo.taxifonedriver.entity.SessionStatus;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Driver login, from the screen the company setup opens: the server's refusal, the accepted login
 * and a stopped server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Test
    public void loginIsRefusedAcceptedOrUnanswered() {
        support.configureCompany();
        // configureCompany leaves an activity start queued; checking its class proves the setup
        // leads to login, and the same intent then starts the screen.
        Intent next = support.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity activity = support.start(LoginActivity.class, next);

        login(activity, "4322");
        // A refusal keeps the screen open and the driver logged out, so the same activity can be
        // reused for the second attempt.
        support.waitUntil("refusal shown", () -> "Usuário ou senha inválidos.".equals(alertMessage()));
        assertFalse(Preferences.getInstance(support.app).isLoggedIn());
        assertFalse(activity.isFinishing());

        login(activity, AppTestSupport.PASSWORD);
        support.waitUntil("login done", activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), support.nextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.getInstance(support.app).isLoggedIn());
        assertEquals(SessionStatus.AUTH_DONE, TaxifoneDriverApplication.getInstance().getSessionStatus());
        // Login is checked on three sides: the preference, the application's session status and
        // the server's state for this company and prefix.
        assertTrue(support.server.state().isLoggedIn(AppTestSupport.COMPANY_ID, AppTestSupport.PREFIX));

        support.server.stop();
        // A fresh activity is needed because the first one is finishing after the accepted login.
        LoginActivity again = support.start(LoginActivity.class, new Intent(support.app, LoginActivity.class));
        login(again, AppTestSupport.PASSWORD);
        String timeoutText = support.app.getString(R.string.auth_error);
        // With the server stopped, no dialog is shown; the failure shows up as a toast with the
        // auth_error text and the screen stays open.
        support.waitUntil("timeout message", () -> timeoutText.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    private static void login(LoginActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.userEditText)).setText(AppTestSupport.PREFIX);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    private static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was made and when the latest one is dismissed, so the wait
        // keeps polling until the refusal is on screen.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
