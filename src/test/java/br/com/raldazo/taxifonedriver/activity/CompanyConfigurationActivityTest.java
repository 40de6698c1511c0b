/*
 * Each test starts the configuration screen through the rule, types the three fields with fill and
 * clicks OK; a local refusal is read at once from the newest dialog, while server answers are
 * awaited by idling until Preferences holds a company or a toast shows. dailyPassword derives the
 * expected password from this machine's clock plus an offset, and MainCompanyBuild answers two
 * string ids itself.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.entity.Company;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Company setup: the first screen of a fresh install, the two ways to configure the company
 * (daily password with the installation token, or the driver's token checked by the server) and
 * a build with a main company (company list from the properties).
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyConfigurationActivityTest {

    /**
     * Runs around every test, giving each its own server, server setting and cleanup of the
     * screens it started.
     */
    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Test
    public void firstStartOpensCompanySetup() {
        // With no company saved yet, home asks to start setup; that request is read back and used
        // to build the setup screen.
        support.start(HomeActivity.class, new Intent(support.app, HomeActivity.class));
        Intent next = support.nextStartedActivity();
        assertEquals(CompanyConfigurationActivity.class.getName(), next.getComponent().getClassName());

        CompanyConfigurationActivity activity = support.start(CompanyConfigurationActivity.class, next);
        // isShown also requires every ancestor to be visible, so the fields are really on screen.
        for (int id : new int[]{R.id.companyIdEditText, R.id.tokenEditText, R.id.passwordEditText, R.id.okButton}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }

    @Test
    public void dailyPasswordAndInstallationTokenSaveTheCompany() {
        CompanyConfigurationActivity activity = fill("0002", "12345", dailyPassword("0002", 0));
        activity.findViewById(R.id.okButton).performClick();
        // Saving follows a server call on a worker thread, so the test idles until a company
        // appears.
        support.waitUntil("company saved", () -> Preferences.getInstance(support.app).getCompany() != null);

        Company company = Preferences.getInstance(support.app).getCompany();
        assertEquals("0002", company.getCompanyId());
        assertEquals("LIC-0002-DEMO", company.getLicenseKey());
        assertEquals(Collections.singletonList(support.server.baseUrl() + "/middleware"), company.getMiddlewareUrlList());
        assertTrue(Preferences.getInstance(support.app).isShowCarQueue());
        assertEquals(LoginActivity.class.getName(), support.nextStartedActivity().getComponent().getClassName());
    }

    /** The daily password is the company id times the day of month of the server's clock, not the phone's. */
    @Test
    public void dailyPasswordFollowsTheServerDate() {
        // Moves the server clock one day ahead: on the 14th the local password 2 × 14 = 28 is
        // refused and 2 × 15 = 30 is needed.
        Preferences.getInstance(support.app).setServerTimeOffset(24 * 3600 * 1000L);
        CompanyConfigurationActivity activity = fill("0002", "12345", dailyPassword("0002", 0));
        activity.findViewById(R.id.okButton).performClick();
        // Read with no wait, so this refusal has to come from a check made within the click
        // itself.
        assertEquals(support.app.getString(R.string.auth_password_incorrect), latestDialogMessage());

        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(dailyPassword("0002", 24 * 3600 * 1000L));
        activity.findViewById(R.id.okButton).performClick();
        support.waitUntil("company saved", () -> Preferences.getInstance(support.app).getCompany() != null);
    }

    @Test
    public void wrongInputIsRefusedAndNothingIsSaved() {
        // Rows are company id, token, password and expected dialog text; 1 and 0852456 can never
        // equal 2 × day, which is even and at most 62.
        String[][] cases = {
                {"0002", "12345", "1", support.app.getString(R.string.auth_password_incorrect)},
                {"0002", "12345", "0852456", support.app.getString(R.string.auth_password_incorrect)},
                {"", "12345", "1", support.app.getString(R.string.auth_company_id_required)},
                {"0002", "", "1", support.app.getString(R.string.auth_token_required)},
                {"0002", "12345", "", support.app.getString(R.string.auth_password_required)},
        };
        // Each row gets a fresh screen, and the row itself is the failure message.
        for (String[] c : cases) {
            fill(c[0], c[1], c[2]).findViewById(R.id.okButton).performClick();
            assertEquals(Arrays.toString(c), c[3], latestDialogMessage());
        }

        // the right password with a token that is not the company's installation token
        fill("0002", "99999", dailyPassword("0002", 0)).findViewById(R.id.okButton).performClick();
        // A token that is not the installation token is refused by the server, so the answer
        // arrives later as a toast, not a dialog.
        support.waitUntil("token refused", () -> "Token inválido".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertNull(Preferences.getInstance(support.app).getCompany());
    }

    @Test
    public void driverTokenIsAuthenticatedByTheServer() {
        // A driver token goes in the token field and the driver's password in the password field;
        // 9999 differs from the 4321 that succeeds below.
        fill("0002", "TOKENA101", "9999").findViewById(R.id.okButton).performClick();
        support.waitUntil("server error shown", () -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(Preferences.getInstance(support.app).getCompany());

        fill("0002", "TOKENA101", "4321").findViewById(R.id.okButton).performClick();
        support.waitUntil("company saved", () -> Preferences.getInstance(support.app).getCompany() != null);
        Company company = Preferences.getInstance(support.app).getCompany();
        // The remote id and the installation token come from the server's answer; the driver never
        // typed 12345.
        assertEquals("101", company.getRemoteId());
        assertEquals("12345", company.getInstallationToken());
        assertEquals(LoginActivity.class.getName(), support.nextStartedActivity().getComponent().getClassName());
    }

    /** A build whose main company is 0002 lists the companies of its properties and reloads the chosen one's. */
    @Test
    public void mainCompanyBuildListsTheCompanies() {
        // The subclass answers the main company id resource itself, which puts the screen on its
        // main-company path.
        CompanyConfigurationActivity activity = support.start(MainCompanyBuild.class, new Intent(support.app, MainCompanyBuild.class));
        Spinner spinner = activity.findViewById(R.id.companyIdSpinner);
        // The list fills in asynchronously, hence the wait for its three entries.
        support.waitUntil("companies listed", () -> spinner.getCount() == 3);
        assertEquals("Radio Taxi Exemplo", spinner.getItemAtPosition(2));
        assertFalse(activity.findViewById(R.id.companyIdEditText).isShown());
        assertTrue(activity.findViewById(R.id.newDriverAccountButton).isShown());
        View companySite = activity.findViewById(R.id.companySiteLayout);
        assertFalse(companySite.isShown());

        // choosing 0005 reloads its properties, which have a site link
        spinner.setSelection(2);
        // Selecting the third entry reloads that company's properties; the site link shows only
        // once they arrive.
        support.waitUntil("0005 properties loaded", companySite::isShown);

        activity.findViewById(R.id.showCompanyWebSiteButton).performClick();
        // Robolectric records the view intent instead of opening a browser, so its URL can be
        // compared with the overridden resource.
        Intent browser = support.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(MainCompanyBuild.WEB_SITE, browser.getDataString());
    }

    @Test
    public void remotePreferencesNeedMiddlewareWebAppAndLicence() {
        // Validity needs a middleware URL, a web app name and a licence key; a blank key or an
        // empty list each fail on their own.
        Company company = new Company();
        company.setMiddlewareUrlList(Collections.singletonList("http://middleware"));
        company.setWebAppName("TaxifoneDriverServer");
        company.setLicenseKey("LIC");
        assertTrue(company.isRemotePreferencesValid());
        company.setLicenseKey(" ");
        assertFalse(company.isRemotePreferencesValid());
        company.setLicenseKey("LIC");
        company.setMiddlewareUrlList(Collections.emptyList());
        assertFalse(company.isRemotePreferencesValid());
    }

    /**
     * Starts a new screen each call and leaves the OK click to the caller.
     */
    private CompanyConfigurationActivity fill(String companyId, String token, String password) {
        CompanyConfigurationActivity activity = support.start(CompanyConfigurationActivity.class,
                new Intent(support.app, CompanyConfigurationActivity.class));
        ((EditText) activity.findViewById(R.id.companyIdEditText)).setText(companyId);
        ((EditText) activity.findViewById(R.id.tokenEditText)).setText(token);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        return activity;
    }

    /**
     * Expected password: the company id as a number times the day of month of now plus the offset,
     * in the default zone.
     */
    private String dailyPassword(String companyId, long offsetMillis) {
        long now = System.currentTimeMillis() + offsetMillis;
        int day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).getDayOfMonth();
        return String.valueOf(Integer.parseInt(companyId) * day);
    }

    private static String latestDialogMessage() {
        // Throws a null pointer error when no dialog has been shown yet.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The screen as a build with main_company_id 0002 and a company web site shows it. */
    public static class MainCompanyBuild extends CompanyConfigurationActivity {
        static final String WEB_SITE = "http://taxi-demo.example/";
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // Answers the two overridden string ids itself and passes every other id to the
                // normal lookup.
                resources = new Resources(getClassLoader()) {
                    @Override
                    public CharSequence getText(int id) {
                        if (id == R.string.main_company_id) {
                            return "0002";
                        }
                        return id == R.string.show_company_web_site_url ? WEB_SITE : super.getText(id);
                    }
                };
                // Shares the real resources' implementation, so the ids not overridden resolve as
                // before.
                resources.setImpl(base.getImpl());
            }
            return resources;
        }
    }
}
