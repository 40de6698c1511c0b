/*
 * Robolectric tests that drive HomeActivity against the replacement server kept by the
 * AppTestSupport rule, covering the status label and its buttons, the drawer entries and logout,
 * and intents that carry a message, a sound or a qru. Each test gets its home screen from the
 * rule, or from its own ActivityController, which closeHome tears down. Status buttons are found
 * by their tags and drawer entries by their visible text. Started activities are taken from the
 * shadow application's queue, and app.waitUntil covers results that arrive later from server
 * answers or pushes. openDrawer and clickDrawerEntry draw frames so the drawer's slide has ended
 * before the next step.
 */
package br.com.raldazo.taxifonedriver.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.JobActivity;
import br.com.raldazo.taxifonedriver.activity.LoginActivity;
import br.com.raldazo.taxifonedriver.activity.PaymentActivity;
import br.com.raldazo.taxifonedriver.activity.PendencyListActivity;
import br.com.raldazo.taxifonedriver.activity.ProfileActivity;
import br.com.raldazo.taxifonedriver.activity.TrackCarActivity;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.event.MessageEvent;
import br.com.raldazo.taxifonedriver.message.StatusMessage;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus.BUSY;
import static br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus.END_JORNEY;
import static br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus.FREE;
import static br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus.START_JORNEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: the driver's status and its changes, the drawer, logout, and the message
 * intents that bring it to the front.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own
     * AppTestSupport with its own server and app.
     */
    @Rule
    public AppTestSupport app = new AppTestSupport();

    /**
     * Only messageIntentExtras assigns this. In every other test it stays null and closeHome does
     * nothing.
     */
    private ActivityController<HomeActivity> controller;

    @After
    public void closeHome() {
        if (controller != null) {
            // setup() left the activity resumed, so it is walked back in lifecycle order: pause
            // before stop, and stop before destroy.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void statusChangeFollowsTheServersAnswer() {
        // A freshly logged-in driver is out of service, and starting the journey is the only
        // option offered.
        HomeActivity home = app.loggedInHome();
        TextView label = home.findViewById(R.id.statusTextView);
        assertEquals(home.getString(R.string.status_out_of_service), label.getText().toString());
        assertEquals(Arrays.asList(START_JORNEY), statusOptions(home));

        // Start of journey is asked; the server answers LIVRE and the label shows the answer.
        clickStatus(home, START_JORNEY);
        // The label waits for the server: after START_JORNEY is clicked it shows the free text the
        // answer carries, not the status that was clicked.
        app.waitUntil("server's answer", () -> home.getString(R.string.status_free).contentEquals(label.getText()));
        assertEquals(Arrays.asList(BUSY, END_JORNEY), statusOptions(home));

        clickStatus(home, BUSY);
        app.waitUntil("server's answer", () -> home.getString(R.string.status_busy).contentEquals(label.getText()));
        // The server must also have recorded BUSY for this company and prefix, so the click
        // reached it and not just the screen.
        assertEquals(BUSY, app.server.state().driverStatus(AppTestSupport.COMPANY_ID, AppTestSupport.PREFIX));
        assertEquals(Arrays.asList(FREE, END_JORNEY), statusOptions(home));

        // the server can't be reached: the label says so and offers no change until it answers again
        app.server.stop();
        // With the server stopped, the click on FREE fails. The label then shows the raw
        // NO_CONNECTION text, and the button list is empty.
        clickStatus(home, FREE);
        app.waitUntil("no connection", () -> TaxifoneDriverStatus.NO_CONNECTION.contentEquals(label.getText()));
        assertTrue(statusOptions(home).isEmpty());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndLogoutsReturnToLogin() {
        HomeActivity home = app.loggedInHome();
        openDrawer(home);
        List<String> entries = new ArrayList<>();
        // collectTexts walks the whole window in tree order and does not check visibility, so this
        // fixes the order of all six entries.
        collectTexts(home.getWindow().getDecorView(), R.id.material_drawer_name, entries);
        assertEquals(Arrays.asList("Perfil", "Minha conta", "Caixa", "Pendências", "Rastrear carro", "Sair"), entries);

        clickDrawerEntry(home, "Perfil");
        // assertSameIntent compares only the component and the extras, so flags, action and data
        // may differ.
        assertSameIntent(new Intent(home, ProfileActivity.class), app.nextStartedActivity());
        assertDrawerOpens(home, "Minha conta", PaymentActivity.myAccountIntent(home));
        assertDrawerOpens(home, "Caixa", PaymentActivity.checkoutIntent(home));
        assertDrawerOpens(home, "Pendências", new Intent(home, PendencyListActivity.class));

        openDrawer(home);
        clickDrawerEntry(home, "Rastrear carro");
        // "Rastrear carro" opens a dialog asking for the prefix of the car to track; OK starts
        // TrackCarActivity with that prefix.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.trackCarPrefixEditText)).setText("102");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSameIntent(TrackCarActivity.intent(home, "102"), app.nextStartedActivity());

        openDrawer(home);
        clickDrawerEntry(home, "Sair");
        // The login intent may follow other started intents, so waitForStarted drops the queued
        // ones until it reaches the login intent.
        Intent login = waitForStarted("login screen", intent -> isFor(intent, LoginActivity.class));
        // CLEAR_TASK must be set so the screens behind login, such as this home, do not stay in
        // the task.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout must end the session on the server, clear the login in Preferences, reset the
        // status to out of service and stop the location service.
        app.waitUntil("server session ended", () -> !app.server.state().isLoggedIn(AppTestSupport.COMPANY_ID, AppTestSupport.PREFIX));
        assertFalse(Preferences.getInstance(app.app).isLoggedIn());
        assertEquals(TaxifoneDriverStatus.OUT_OF_SERVICE, Preferences.getInstance(app.app).getTaxifoneDriverStatus());
        assertTrue(isFor(shadowOf(app.app).getNextStoppedService(), TaxifoneLocationService.class));

        // A LogoutMessage from the server ends a new session the same way.
        app.login();
        // A server LogoutMessage sent after a fresh login must lead to the same login screen and
        // the same cleared Preferences as the drawer's "Sair".
        app.dispatch("message", "{\"prefix\":\"101\",\"company\":\"0002\",\"header\":{\"messageType\":\"LogoutMessage\"},"
                + "\"body\":{\"reason\":\"Encerrado pela central\"}}");
        waitForStarted("login screen", intent -> isFor(intent, LoginActivity.class));
        assertFalse(Preferences.getInstance(app.app).isLoggedIn());
    }

    @Test
    public void rideFinishedMessageIntentShowsTheMessageAndPlaysTheSound() {
        app.configureCompany();
        app.login();
        String answer = app.dispatch("job", "{\"prefix\":\"101\",\"company\":\"0002\",\"title\":\"Corrida\",\"passengers\":"
                + "[{\"passengerId\":\"1\",\"name\":\"Ana\",\"addressOrigin\":\"Av. Paulista, 1000\"}]}");
        // Pulls the qru value out of the server's JSON answer. For an answer such as
        // {"qru":"7001","ok":true} this gives 7001. The leading .* is greedy, so the last "qru"
        // field wins, and if none matches, replaceAll returns the whole answer unchanged.
        String qru = answer.replaceAll(".*\"qru\":\"([^\"]+)\".*", "$1");
        app.waitUntil("ride stored", () -> Job.findByQru(qru) != null);
        // A StatusMessage "EM CORRIDA" with this qru makes it the current ride, which the
        // jobUpdate below refers to.
        app.dispatch("message", "{\"prefix\":\"101\",\"company\":\"0002\",\"header\":{\"messageType\":\"StatusMessage\"},"
                + "\"body\":{\"status\":\"EM CORRIDA\",\"qru\":\"" + qru + "\"}}");
        app.waitUntil("ride is the current one", () -> qru.equals(Preferences.getInstance(app.app).getCurrentJobQru()));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every data source gets media info with a 200 ms duration and no preparation delay, so
        // the sound player can be prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Keeps the shadow of every MediaPlayer created from here on, so the test can count
        // players and check their state and source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app.dispatch("jobUpdate", "{\"qru\":\"" + qru + "\",\"status\":\"Finalizada\",\"message\":\"Corrida paga. Obrigado!\"}");
        // The "Finalizada" update with a message starts an intent carrying EXTRA_MESSAGE, which is
        // then opened on a new home screen.
        Intent intent = waitForStarted("message intent", i -> i.hasExtra(HomeActivity.EXTRA_MESSAGE));

        app.start(HomeActivity.class, intent);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Corrida paga. Obrigado!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Exactly one player must exist, started on the beep_cash_register raw resource addressed
        // by its android.resource URI.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertEquals(DataSource.toDataSource(app.app, Uri.parse("android.resource://" + app.app.getPackageName()
                + "/" + R.raw.beep_cash_register)), players.get(0).getDataSource());
    }

    /**
     * The options shown for each status (review mode: no company, so no redirect), and a change
     * the server cannot take leaves the label and tells why.
     */
    @Test
    public void statusOptionsFollowTheRulesAndARefusedChangeKeepsTheLabel() {
        // showGooglePlayInTest(true, ...) starts home in review mode. With no company configured
        // it must neither finish nor start another screen.
        HomeActivity home = app.start(HomeActivity.class, HomeActivity.showGooglePlayInTest(true, app.app));
        assertFalse(home.isFinishing());
        assertNull(shadowOf(app.app).getNextStartedActivity());

        // Each row is a status followed by the buttons expected for it, in order; a row with one
        // entry expects no buttons. For example, {BUSY, FREE, END_JORNEY} means a busy driver sees
        // FREE then END_JORNEY.
        String[][] rules = {
                {TaxifoneDriverStatus.OUT_OF_SERVICE, START_JORNEY},
                {START_JORNEY},
                {FREE, BUSY, END_JORNEY},
                {BUSY, FREE, END_JORNEY},
                {TaxifoneDriverStatus.RUNNING, FREE, END_JORNEY},
                {TaxifoneDriverStatus.L_AZUL, FREE, BUSY, END_JORNEY},
                {TaxifoneDriverStatus.NOTES_PA},
                {END_JORNEY},
        };
        TextView label = home.findViewById(R.id.statusTextView);
        for (String[] rule : rules) {
            serverStatus(rule[0]);
            List<String> expected = Arrays.asList(rule).subList(1, rule.length);
            // The status is passed as the message, so a failure names the row that broke.
            assertEquals(rule[0], expected, statusOptions(home));
            // The "no status change" text is shown only when no button is. The START_JORNEY row,
            // for instance, expects it VISIBLE.
            assertEquals(rule[0], expected.isEmpty() ? View.VISIBLE : View.GONE,
                    home.findViewById(R.id.noStatusChangeTextView).getVisibility());
        }
        serverStatus(TaxifoneDriverStatus.L_AZUL);
        // L_AZUL has no translated label; the text is shown exactly as the server sent it.
        assertEquals("shown as it comes", TaxifoneDriverStatus.L_AZUL, label.getText().toString());

        serverStatus(FREE);
        // In review mode the change to BUSY is refused. The toast gives the no-company reason, and
        // both the label and the stored status stay FREE.
        clickStatus(home, BUSY);
        app.waitUntil("error shown", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(home.getString(R.string.remote_service_no_company), ShadowToast.getTextOfLatestToast());
        assertEquals(home.getString(R.string.status_free), label.getText().toString());
        assertEquals(FREE, Preferences.getInstance(app.app).getTaxifoneDriverStatus());
    }

    @Test
    public void messageIntentExtras() {
        // Masking with the three flags checks that all of them are set, whatever other flags the
        // intent also carries.
        int frontFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(frontFlags, HomeActivity.showMessageIntent("Olá", R.raw.beep, app.app).getFlags() & frontFlags);

        // Built here, not through the rule, so that newIntent can be sent to the running activity;
        // closeHome destroys it afterwards.
        controller = Robolectric.buildActivity(HomeActivity.class, HomeActivity.showGooglePlayInTest(true, app.app)).setup();
        HomeActivity home = controller.get();
        // An intent built from an activity does not need NEW_TASK, and it must not carry it.
        assertEquals(0, HomeActivity.showIntent(home).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // A qru opens the ride; with a message and sound, the ride screen gets them.
        controller.newIntent(HomeActivity.showJobIntent("7001", app.app));
        // The running home receives the qru through newIntent and starts JobActivity for ride
        // 7001.
        assertSameIntent(JobActivity.intent("7001", home), app.nextStartedActivity());
        controller.newIntent(HomeActivity.showJobWithMessageIntent("7002", "Corrida alterada.", R.raw.beep, app.app));
        assertSameIntent(JobActivity.intent("7002", "Corrida alterada.", R.raw.beep, home), app.nextStartedActivity());
        // The message and sound go on to the ride screen, so home itself shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** Stores the status as the server's StatusMessage does and hands the message to the screens. */
    private void serverStatus(String status) {
        // Stores the status the same way a server StatusMessage does, then posts the event. Idling
        // the main looper runs whatever the event queued there before the caller asserts.
        TaxifoneDriverStatus.change(status, null, app.app);
        EventBus.getDefault().post(new MessageEvent(new StatusMessage(status)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the status buttons in layout order by their tags, so each child of statusButtonsLayout
     * must carry a String tag.
     */
    private static List<String> statusOptions(HomeActivity home) {
        ViewGroup buttons = home.findViewById(R.id.statusButtonsLayout);
        List<String> options = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            options.add((String) buttons.getChildAt(i).getTag());
        }
        return options;
    }

    private static void clickStatus(HomeActivity home, String status) {
        // findViewWithTag matches the tag with equals. If no button has that status, the lookup
        // returns null and the click throws.
        home.findViewById(R.id.statusButtonsLayout).findViewWithTag(status).performClick();
    }

    /** The home button opens the drawer; frames are drawn so its slide animation runs. */
    private static void openDrawer(HomeActivity home) {
        home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        animate(home);
    }

    private static void animate(HomeActivity home) {
        // The 480x800 bitmap only gives draw() a surface. The loop runs 20 frames of 50 ms each,
        // so the clock moves 1 s in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            home.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Clicks a drawer entry that is shown (findViewsWithText sees visible views only). */
    private static void clickDrawerEntry(HomeActivity home, String text) {
        ArrayList<View> found = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Exactly one visible view may show the text. A second match, or a hidden entry, fails
        // here rather than clicking the wrong row.
        assertEquals(text, 1, found.size());
        View view = found.get(0);
        // The text view itself is not the click target, so the loop climbs to the nearest
        // clickable ancestor, the drawer row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Clicking an entry closes the drawer; the frames drawn here let that slide finish before
        // the next openDrawer.
        animate(home);
    }

    private void assertDrawerOpens(HomeActivity home, String entry, Intent expected) {
        openDrawer(home);
        clickDrawerEntry(home, entry);
        assertSameIntent(expected, app.nextStartedActivity());
    }

    private static void assertSameIntent(Intent expected, Intent actual) {
        assertEquals(expected.getComponent(), actual.getComponent());
        // The Bundle's string form compares the extras by content. Two intents without extras both
        // give "null" and so match.
        assertEquals(String.valueOf(expected.getExtras()), String.valueOf(actual.getExtras()));
    }

    private static void collectTexts(View view, int id, List<String> texts) {
        if (view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
        }
        // A pre-order depth-first walk. For a view that is not a ViewGroup the condition fails at
        // once, so it has no children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), id, texts);
        }
    }

    private static boolean isFor(Intent intent, Class<?> component) {
        // Matches on the class name alone; a null intent or one without a component is never a
        // match.
        return intent != null && intent.getComponent() != null && component.getName().equals(intent.getComponent().getClassName());
    }

    /** Takes started activities until one matches (pushes start them from the push thread). */
    private Intent waitForStarted(String what, Predicate<Intent> matches) {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        app.waitUntil(what, () -> {
            Intent intent;
            // Drains the started-activity queue. An intent that does not match is dropped, and
            // once one matches the loop stops, leaving later intents queued for the next read.
            while (found[0] == null && (intent = shadowOf(app.app).getNextStartedActivity()) != null) {
                found[0] = matches.test(intent) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

}
