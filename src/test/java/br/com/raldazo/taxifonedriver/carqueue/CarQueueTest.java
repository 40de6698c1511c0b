/*
 * Exercises the queue tab of HomeActivity and its PA list tab for company 0002, with the main
 * looper clock advanced by idle so the screen's timers run in whole seconds. Each test first
 * reaches a drawn queue tab, either through queuesShown or by logging in and calling showQueueTab.
 * It then drives the UI by clicking title and car buttons and typing into the move dialog. Queue
 * contents come either from the server's regular answers or from CarQueueMessages built by queue
 * and sent by push. The view helpers read the five columns through parallel id arrays indexed 0 to
 * 4.
 */
package br.com.raldazo.taxifonedriver.carqueue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car-queue tab of the home screen and the PA list tab, against the replacement server
 * (company 0002: car queue shown, driver is a queue administrator, interval 15 s).
 */
@RunWith(RobolectricTestRunner.class)
public class CarQueueTest {

    /**
     * PA names the server answers, in the order the columns and the PA list must show them.
     */
    private static final List<String> SERVER_PAS = Arrays.asList("PA Paulista", "PA Consolação", "PA Pinheiros", "PA Ibirapuera");
    /**
     * COLUMNS, TITLES and CARS are parallel: index i holds column i+1's layout, title button and
     * car list, so at most five columns exist.
     */
    private static final int[] COLUMNS = {R.id.column1Layout, R.id.column2Layout, R.id.column3Layout, R.id.column4Layout, R.id.column5Layout};
    private static final int[] TITLES = {R.id.column1TitleButton, R.id.column2TitleButton, R.id.column3TitleButton, R.id.column4TitleButton, R.id.column5TitleButton};
    private static final int[] CARS = {R.id.column1CarsLayout, R.id.column2CarsLayout, R.id.column3CarsLayout, R.id.column4CarsLayout, R.id.column5CarsLayout};

    @Rule
    public AppTestSupport support = new AppTestSupport();

    /**
     * Set by each test before any view helper runs, since every helper reads its views from it.
     */
    private HomeActivity home;

    @Test
    public void queueTabAsksCountsDownRetriesWithoutAnswerAndDrawsTheQueues() {
        support.configureCompany();
        support.login();
        // The real device id is saved so it can be restored once the unanswered phase is over.
        String deviceId = Settings.Secure.getString(support.app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // the server answers no device it has no session for
        Settings.Secure.putString(support.app.getContentResolver(), Settings.Secure.ANDROID_ID, "unknown-device");
        home = support.start(HomeActivity.class, HomeActivity.showIntent(support.app));
        showQueueTab();
        // Ten seconds without an answer turn the label from three dots to four, and the loading
        // text stays visible.
        assertEquals("Atualizando...", label());
        idle(10);
        assertEquals("Atualizando....", label());
        assertEquals(View.VISIBLE, home.findViewById(R.id.loadingTextView).getVisibility());

        Settings.Secure.putString(support.app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        // Restoring the id lets the next request be answered; the wait covers the answer arriving
        // later than the idle.
        idle(10);
        support.waitUntil("queues drawn", () -> visible(0));
        assertEquals(View.GONE, home.findViewById(R.id.loadingTextView).getVisibility());
        assertEquals(SERVER_PAS, titles());
        // Four PAs fill four of the five columns and leave the fifth hidden.
        assertEquals(Arrays.asList(true, true, true, true, false), columnsVisible());
        // The update time is drawn as HH:MM:SS followed by " - ".
        assertTrue(((TextView) home.findViewById(R.id.updateTimeTextView)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d - "));
        // the countdown starts at 14 (interval 15 s) when the answer comes, one step a second
        assertTrue(label(), label().matches("Atualizando em \\d+\\.\\.\\."));
        // The number is read rather than fixed because time may pass between the answer and this
        // check; it can be at most 14.
        int secs = Integer.parseInt(label().replaceAll("\\D", ""));
        assertTrue(secs <= 14);
        idle(1);
        assertEquals("Atualizando em " + (secs - 1) + "...", label());
        // Counts down until the label is back to plain "Atualizando...", which means a new request
        // went out; 15 steps bound the loop to one interval.
        for (int i = 0; i < 15 && !"Atualizando...".equals(label()); i++) {
            idle(1);
        }
        assertEquals("Atualizando...", label());
        // The retry is answered because the device id is valid again.
        support.waitUntil("next answer", () -> label().startsWith("Atualizando em "));
    }

    @Test
    public void adminMovesAndRemovesCarsNonAdminGetsNoDialog() {
        queuesShown();
        // Column 0 is PA Paulista; car 102 is asked for position 1, and the server's queue holds
        // it as soon as the toast appears.
        submit(openMoveDialog(0), "102", "1");
        support.waitUntil("request toast", () -> "Pedido enviado: prefixo 102 no PA PA Paulista.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList("102"), support.server.state().carQueue("0002", "PA Paulista"));
        // The screen redraws only on the next 15 s answer, so the clock advances one interval
        // before the car can show.
        idle(15);
        support.waitUntil("next answer shows the car", () -> cars(0).equals(Collections.singletonList("102")));

        // As a non-admin, neither a title tap nor a car tap may open a dialog: after a second of
        // idling, the latest dialog must still be the same object.
        Preferences.getInstance(support.app).putString("carQueueAdminPref", "false");
        Dialog latest = ShadowDialog.getLatestDialog();
        home.findViewById(TITLES[0]).performClick();
        carButton(0, 0).performClick();
        idle(1);
        assertSame(latest, ShadowDialog.getLatestDialog());

        Preferences.getInstance(support.app).putString("carQueueAdminPref", "true");
        // Back as admin, tapping the car opens a removal confirm that names it; confirming empties
        // the server queue, and the screen shows it after the next interval.
        carButton(0, 0).performClick();
        idle(0);
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) remove.findViewById(android.R.id.message)).getText().toString().contains("102"));
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.waitUntil("car removed on the server", () -> support.server.state().carQueue("0002", "PA Paulista").isEmpty());
        idle(15);
        support.waitUntil("next answer without the car", () -> cars(0).isEmpty());
    }

    @Test
    public void toggleShowsThePaListTabWithTheServersPas() {
        queuesShown();
        View toggle = home.findViewById(R.id.toggleFab);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        // The toggle moves the pager to page 1, the PA list, whose adapter fills later from the
        // server.
        toggle.performClick();
        idle(0);
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        ListView list = home.findViewById(R.id.paListView);
        support.waitUntil("PA list", () -> list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(SERVER_PAS, names);
    }

    @Test
    public void atMostFiveQueuesAreDrawnAndEachAnswerReplacesTheLast() {
        queuesShown();
        StringBuilder queues = new StringBuilder();
        // Builds six queues Q1 to Q6, each with cars q1 and q2; for example, Q3 holds 31 and 32.
        for (int q = 1; q <= 6; q++) {
            queues.append(q > 1 ? "," : "").append(queue("Q" + q, q + "1", q + "2"));
        }
        push(queues.toString());
        support.waitUntil("six queues answer", () -> "Q1".equals(title(0)));
        // Only the first five are drawn and Q6 is dropped.
        assertEquals(Arrays.asList("Q1", "Q2", "Q3", "Q4", "Q5"), titles());
        assertEquals(Arrays.asList(true, true, true, true, true), columnsVisible());
        assertEquals(Arrays.asList("11", "12"), cars(0));
        assertEquals(Arrays.asList("51", "52"), cars(4));

        // A two-queue answer must hide columns 3 to 5 left over from the previous one; Q8 has no
        // cars, so its column is visible but empty, and the empty-list text stays hidden.
        push(queue("Q7", "71") + "," + queue("Q8"));
        support.waitUntil("two queues answer", () -> "Q7".equals(title(0)));
        assertEquals(Arrays.asList(true, true, false, false, false), columnsVisible());
        assertEquals(Collections.singletonList("71"), cars(0));
        assertEquals(Collections.emptyList(), cars(1));
        assertEquals(View.GONE, home.findViewById(R.id.noItemTextView).getVisibility());

        // An answer with no queues shows the empty-list text.
        push("");
        support.waitUntil("empty answer", () -> home.findViewById(R.id.noItemTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void moveDialogRefusesBlankAndNonPositiveInput() {
        queuesShown();
        String blank = "Prefixo e Posição não podem ficar em branco";
        String notPositive = "Prefixo e Posição não podem ser menores ou iguais a 0";
        // Blank fields must give the blank toast and zero must give the not-positive toast; none
        // of the four may reach the PA Consolação queue.
        String[][] refused = {{"", "1"}, {"102", ""}, {"0", "1"}, {"102", "0"}};
        String[] toasts = {blank, blank, notPositive, notPositive};
        for (int i = 0; i < refused.length; i++) {
            // Resetting makes a missing toast fail instead of passing on the previous one.
            ShadowToast.reset();
            submit(openMoveDialog(1), refused[i][0], refused[i][1]);
            idle(0);
            assertEquals(refused[i][0] + "/" + refused[i][1], toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(support.server.state().carQueue("0002", "PA Consolação").isEmpty());
    }

    @Test
    public void moveAnsweredAfterLeavingTheScreenIsStillTold() throws Exception {
        support.configureCompany();
        support.login();
        // Built through a controller so the test can later pause, stop and destroy the same
        // screen.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, HomeActivity.showIntent(support.app)).setup();
        home = screen.get();
        showQueueTab();
        support.waitUntil("queues drawn", () -> visible(0));
        submit(openMoveDialog(0), "102", "1");
        idle(0);
        // the request has reached the server; its answer is handled after the screen is gone
        for (int i = 0; i < 500 && support.server.state().carQueue("0002", "PA Paulista").isEmpty(); i++) {
            Thread.sleep(20);
        }
        screen.pause().stop().destroy();
        // The toast must still appear although the screen that sent the request is destroyed.
        support.waitUntil("request toast", () -> "Pedido enviado: prefixo 102 no PA PA Paulista.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Home opened by a logged-in driver of 0002, with the first answer drawn. */
    private void queuesShown() {
        home = support.loggedInHome();
        showQueueTab();
        support.waitUntil("queues drawn", () -> visible(0));
    }

    /** Home opens on the tab shown last (kept for the whole process), so the queue tab is chosen. */
    private void showQueueTab() {
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(0);
        idle(0);
    }

    /** Taps a column title as an administrator: the dialog opens 250 ms later. */
    private AlertDialog openMoveDialog(int column) {
        home.findViewById(TITLES[column]).performClick();
        idle(0);
        // Advances exactly the 250 ms before the dialog opens; its title must match the tapped
        // column's title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title(column), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static void submit(AlertDialog dialog, String prefix, String position) {
        ((EditText) dialog.findViewById(R.id.prefixoEditText)).setText(prefix);
        ((EditText) dialog.findViewById(R.id.posicaoEditText)).setText(position);
        // Only the positive button submits; the screen checks the inputs after the click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dispatcher pushes a CarQueueMessage with these queues to the driver's device. */
    private void push(String queues) {
        // The queues text goes into the array as is, so push("") sends an empty queue list.
        String json = "{\"prefix\":\"101\",\"header\":{\"messageType\":\"CarQueueMessage\"},\"body\":{\"queues\":[" + queues + "]}}";
        support.dispatch("message", json);
    }

    private static String queue(String name, String... cars) {
        StringBuilder carList = new StringBuilder();
        StringBuilder colors = new StringBuilder();
        for (String car : cars) {
            // Each car gets a quoted entry and a matching color "4", keeping both arrays the same
            // length; queue("Q8") gives two empty arrays.
            carList.append(carList.length() > 0 ? "," : "").append('"').append(car).append('"');
            colors.append(colors.length() > 0 ? "," : "").append("\"4\"");
        }
        return "{\"name\":\"" + name + "\",\"cars\":[" + carList + "],\"colors\":[" + colors + "]}";
    }

    private void idle(int seconds) {
        // idle(0) runs only tasks already due, while larger values move the clock so countdowns
        // and refreshes fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String label() {
        return ((TextView) home.findViewById(R.id.updateSecsTextView)).getText().toString();
    }

    /**
     * A column counts as drawn only if its layout is visible, so titles() skips hidden columns
     * even if they keep old text.
     */
    private boolean visible(int column) {
        return home.findViewById(COLUMNS[column]).getVisibility() == View.VISIBLE;
    }

    private String title(int column) {
        return ((Button) home.findViewById(TITLES[column])).getText().toString();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int column = 0; column < COLUMNS.length; column++) {
            if (visible(column)) {
                titles.add(title(column));
            }
        }
        return titles;
    }

    private List<Boolean> columnsVisible() {
        List<Boolean> visible = new ArrayList<>();
        for (int column = 0; column < COLUMNS.length; column++) {
            visible.add(visible(column));
        }
        return visible;
    }

    private Button carButton(int column, int index) {
        // The cast requires every child of a car layout to be a Button.
        return (Button) ((LinearLayout) home.findViewById(CARS[column])).getChildAt(index);
    }

    private List<String> cars(int column) {
        List<String> cars = new ArrayList<>();
        // Reads the buttons in layout order, so the list keeps the order the queue was drawn in.
        for (int i = 0; i < ((LinearLayout) home.findViewById(CARS[column])).getChildCount(); i++) {
            cars.add(carButton(column, i).getText().toString());
        }
        return cars;
    }
}
