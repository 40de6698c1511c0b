/*
 * Robolectric tests of JobActivity, each driven by a ride the replacement server pushes to the
 * logged-in driver. setUp grants location and call permissions, records every MediaPlayer the app
 * creates, and opens the logged-in home screen. dispatchRide sends a ride with the two passengers
 * in PASSENGERS plus each test's own fields. It keeps the qru from the server's answer, and
 * openRide follows the started HomeActivity to the JobActivity it starts. Assertions read the
 * stored Job and JobPassenger rows, the server's ride status, visible views, dialogs, toasts and
 * started intents. gpsFix starts a TaxifoneLocationService so the ride screen has a last fix, and
 * tearDown destroys it.
 */
package br.com.raldazo.taxifonedriver.job;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.JobActivity;
import br.com.raldazo.taxifonedriver.androidservice.TaxifoneLocationService;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.entity.JobPassenger;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static br.com.raldazo.taxifonedriver.AppTestSupport.click;
import static br.com.raldazo.taxifonedriver.AppTestSupport.idle;
import static br.com.raldazo.taxifonedriver.AppTestSupport.latestDialog;
import static br.com.raldazo.taxifonedriver.AppTestSupport.ok;
import static br.com.raldazo.taxifonedriver.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ride screen's jobs, each from a ride the dispatcher sends to the logged-in driver through the
 * replacement server: the push reaches the app, the home screen opens the ride screen.
 */
@RunWith(RobolectricTestRunner.class)
public class JobActivityTest {

    /**
     * Ana carries every field the ride screen uses (mobile, RE, password 1234, a 100 m start limit
     * and both coordinates), while Bruno has no mobile and no destination coordinates. The tests
     * read them back as passengers 1 and 2. The fragment must come last in the JSON, since callers
     * append it after fields that end in a comma.
     */
    private static final String PASSENGERS = "\"passengers\":["
            + "{\"name\":\"Ana\",\"mobile\":\"11999990001\",\"re\":\"R1\",\"password\":\"1234\",\"validateStartDistance\":\"100\","
            + "\"addressOrigin\":\"Rua A, 10\",\"latitudeOrigin\":\"-23.5\",\"longitudeOrigin\":\"-46.6\","
            + "\"addressDestination\":\"Rua B, 20\",\"latitudeDestination\":\"-23.6\",\"longitudeDestination\":\"-46.7\"},"
            + "{\"name\":\"Bruno\",\"addressOrigin\":\"Rua C, 30\",\"latitudeOrigin\":\"-23.51\",\"longitudeOrigin\":\"-46.61\","
            + "\"addressDestination\":\"Rua D, 40\"}]";

    /**
     * A new AppTestSupport for each test; setUp logs the driver in through it before each test
     * runs.
     */
    @Rule
    public AppTestSupport support = new AppTestSupport();

    /**
     * Set from the server's answer by dispatchRide, or directly in
     * tripStartedByTheServerOpensTheRideWhileNoRideScreenIsOpen. Every later push and lookup uses
     * it.
     */
    private String qru;
    /**
     * Filled by the create listener set in setUp. The cancel check clears it first, so its first
     * entry is the cancel sound's player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Stays null unless gpsFix ran, so tearDown only destroys a service that was built.
     */
    private ServiceController<TaxifoneLocationService> locationService;

    @Before
    public void setUp() {
        // CALL_PHONE is granted so the passenger-call option can start an ACTION_CALL intent.
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The ride push is sent to a driver who is already logged in, and the home screen opens
        // the ride from there.
        support.loggedInHome();
    }

    @After
    public void tearDown() {
        if (locationService != null) {
            locationService.destroy();
        }
    }

    @Test
    public void rideWithTwoPassengersIsStoredAndShown() throws Exception {
        JobActivity activity = dispatchRide("");

        Job job = Job.findByQru(qru);
        // A ride that has just been dispatched is stored with status "Aceita".
        assertEquals("Aceita", job.getStatus());
        List<JobPassenger> passengers = JobPassenger.findAllByQruOrderByPassengerId(qru);
        assertEquals(Arrays.asList("Ana", "Bruno"), Arrays.asList(passengers.get(0).getName(), passengers.get(1).getName()));
        // Coordinates arrive as strings such as "-46.7" and are stored as doubles.
        assertEquals(-46.7, passengers.get(0).getLongitudeDestination(), 0);

        // The screen title is the ride's qruMessage.
        assertEquals("QRU 900", activity.getTitle().toString());
        assertEquals("Empresa X", text(activity, R.id.clientTextView));
        assertEquals("DIN", text(activity, R.id.paymentTypeTextView));
        assertEquals("Rua A, 10", text(activity, R.id.originTextView));
        assertEquals("Rua B, 20", text(activity, R.id.destinationTextView));
        assertEquals("Portão 2", text(activity, R.id.observationTextView));
        // showDestination "AfterReceive" shows the destination as soon as the ride arrives, and
        // the observation row is shown because one was sent.
        assertTrue(shown(activity, R.id.destinationLayout) && shown(activity, R.id.observationLayout));
        TabLayout tabs = activity.findViewById(R.id.passengersTabLayout);
        assertEquals(2, tabs.getTabCount());
        // One tab per passenger, each labelled by its number.
        assertEquals("2", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void forecastAtOriginAndStartWithPasswordDistanceAndKm() throws Exception {
        JobActivity activity = dispatchRide("\"askForecast\":true,\"askReStart\":true,\"askPwdStart\":true,\"askKmStart\":true,");
        // With askForecast set, starting the trip is hidden until a forecast has been sent.
        assertFalse(shown(activity, R.id.startTripButton));

        click(activity, R.id.forecastButton);
        // Choosing item 2 of the forecast list sends "Previsao". The wait then needs the server,
        // the stored ride and the newly shown start button to agree.
        latestDialog().getListView().performItemClick(null, 2, 0);
        support.waitUntil("forecast sent", () -> "Previsao".equals(support.server.state().rideStatus(qru))
                && "Previsao".equals(Job.findByQru(qru).getStatus()) && shown(activity, R.id.startTripButton));

        click(activity, R.id.atOriginButton);
        support.waitUntil("at origin sent", () -> "No Local".equals(support.server.state().rideStatus(qru))
                && "No Local".equals(Job.findByQru(qru).getStatus()));

        // the last fix is about 1.5 km from the origin, the passenger's limit is 100 m
        gpsFix(-23.51, -46.61);

        // This first start uses the wrong password, 9999, so the toast explains and the ride stays
        // "No Local".
        click(activity, R.id.startTripButton);
        ((EditText) latestDialog().findViewById(R.id.reEditText)).setText("R1");
        ((EditText) latestDialog().findViewById(R.id.passwordEditText)).setText("9999");
        ok(latestDialog());
        assertEquals("RE ou senha inválidos.", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.startTripButton);
        AlertDialog authentication = latestDialog();
        ((EditText) authentication.findViewById(R.id.reEditText)).setText("R1");
        ((EditText) authentication.findViewById(R.id.passwordEditText)).setText("1234");
        idle();
        // OK is never pressed here: once the right RE and password are typed and the looper idles,
        // the authentication dialog is already gone.
        assertFalse(authentication.isShowing());
        // The last fix, at -23.51/-46.61, is beyond Ana's 100 m limit from her origin at
        // -23.5/-46.6, so a confirmation is asked.
        AlertDialog warning = latestDialog();
        assertEquals("Você não está no local do Passageiro 1. Iniciar a cobrança mesmo assim?",
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        ok(warning);
        ((EditText) latestDialog().findViewById(R.id.kmEditText)).setText("abc");
        // A km value of "abc" is refused; the status stays "No Local" and nothing reaches the
        // server.
        ok(latestDialog());
        assertEquals("Quilometragem inválida.", ShadowToast.getTextOfLatestToast());
        assertEquals("No Local", Job.findByQru(qru).getStatus());

        // validated once: the second start asks no RE/password again
        click(activity, R.id.startTripButton);
        // Only one dialog is accepted before the km entry appears, since the RE and password are
        // not asked again.
        ok(latestDialog());
        ((EditText) latestDialog().findViewById(R.id.kmEditText)).setText("12345");
        ok(latestDialog());
        support.waitUntil("trip started", () -> "Iniciada".equals(support.server.state().rideStatus(qru))
                && "Iniciada".equals(Job.findByQru(qru).getStatus()));
        // The km is stored as a double, and starting the trip also stamps the start time and
        // passenger 1's embark time.
        assertEquals(12345.0, Job.findByQru(qru).getKmStart(), 0);
        assertTrue(Job.findByQru(qru).getStartedAt() != null);
        assertTrue(JobPassenger.findByQruAndPassengerId(qru, "1").getEmbarkedAt() != null);
    }

    @Test
    public void embarkDisembarkPerTabAndStoppedTimeCounter() throws Exception {
        // stoppedTimeCounterPrice is what makes the stopped-time counter shown. No ask flags are
        // sent, so the trip starts with one click.
        JobActivity activity = dispatchRide("\"stoppedTimeCounterPrice\":30.0,");
        click(activity, R.id.startTripButton);
        support.waitUntil("trip started", () -> "Iniciada".equals(Job.findByQru(qru).getStatus()));
        assertTrue(JobPassenger.findByQruAndPassengerId(qru, "1").getEmbarkedAt() != null);

        ((TabLayout) activity.findViewById(R.id.passengersTabLayout)).getTabAt(1).select();
        idle();
        assertTrue(shown(activity, R.id.embarkButton));
        click(activity, R.id.embarkButton);
        assertTrue(JobPassenger.findByQruAndPassengerId(qru, "2").getEmbarkedAt() != null);
        assertTrue(shown(activity, R.id.disembarkButton));
        click(activity, R.id.disembarkButton);
        assertTrue(JobPassenger.findByQruAndPassengerId(qru, "2").getDisembarkedAt() != null);
        assertNull(JobPassenger.findByQruAndPassengerId(qru, "1").getDisembarkedAt());
        // After disembarking, neither button is shown for him, while passenger 1 stays on board.
        assertFalse(shown(activity, R.id.embarkButton) || shown(activity, R.id.disembarkButton));

        assertTrue(shown(activity, R.id.stoppedTimeCounterLayout));
        click(activity, R.id.stoppedTimeStartButton);
        assertTrue(Job.findByQru(qru).isStoppedTimeCounterStarted());
        assertTrue(shown(activity, R.id.stoppedTimeStopButton) && !shown(activity, R.id.stoppedTimeStartButton));
        // The test sleeps real time and also advances the looper clock, so whichever clock the
        // counter reads, at least a second passes. The regex allows one to nine seconds.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(text(activity, R.id.stoppedTimeTextView).matches("00:00:0[1-9]"));
        click(activity, R.id.stoppedTimeStopButton);
        Job job = Job.findByQru(qru);
        assertFalse(job.isStoppedTimeCounterStarted());
        // Stopping the counter keeps the time measured; the total is in milliseconds, so it must
        // reach at least 1000.
        assertTrue(job.getStoppedTimeTotalUntil(null) >= 1000);
        assertTrue(shown(activity, R.id.stoppedTimeStartButton) && !shown(activity, R.id.stoppedTimeStopButton));
    }

    @Test
    public void navigationCallAndWhatsappIntents() throws Exception {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        PackageInfo waze = new PackageInfo();
        waze.packageName = "com.waze";
        // Both navigation apps are registered as installed, so the chooser dialog offers Maps and
        // Waze.
        shadowOf(support.app.getPackageManager()).installPackage(maps);
        shadowOf(support.app.getPackageManager()).installPackage(waze);
        // The stored quick-message list, a JSON array, feeds the message dialog. With it, item 1
        // becomes the WhatsApp entry and item 2 the passenger call.
        Preferences.getInstance(support.app).putString("jobMessageToBaseList", "[\"Estou a caminho\",\"whatsapp\"]");
        JobActivity activity = dispatchRide("\"navigateDestType\":\"A\",");

        // Google Maps chosen once, not saved
        click(activity, R.id.navigateToOriginButton);
        ((RadioButton) latestDialog().findViewById(R.id.googleMapsRadioButton)).setChecked(true);
        ok(latestDialog());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Origin coordinates are written with eight decimals, and Maps gets the comma URL-encoded
        // as %2C.
        assertEquals("google.navigation:mode=d&q=-23.50000000%2C-46.60000000", intent.getDataString());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        // Without the save box checked, no navigation app preference is stored.
        assertNull(Preferences.getInstance(support.app).getString("navigationAppPref"));

        // Waze chosen and saved: the next navigation asks no more
        click(activity, R.id.navigateToOriginButton);
        ((RadioButton) latestDialog().findViewById(R.id.wazeRadioButton)).setChecked(true);
        ((CheckBox) latestDialog().findViewById(R.id.saveCheckBox)).setChecked(true);
        ok(latestDialog());
        assertEquals("https://waze.com/ul?ll=-23.50000000,-46.60000000&navigate=yes",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With the save box checked, "WAZE" is stored, and the next navigation goes straight to
        // Waze.
        assertEquals("WAZE", Preferences.getInstance(support.app).getString("navigationAppPref"));
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity, R.id.navigateToOriginButton);
        // The latest dialog is still the same object, so no chooser opened this time.
        assertTrue(before == ShadowDialog.getLatestDialog());
        assertEquals("https://waze.com/ul?ll=-23.50000000,-46.60000000&navigate=yes",
                shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, R.id.sendMessageToBaseButton);
        AlertDialog list = latestDialog();
        assertEquals("Ligar para o passageiro", list.getListView().getAdapter().getItem(2));
        list.getListView().performItemClick(null, 2, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        // The call goes to Ana's mobile; CALL_PHONE was granted in setUp.
        assertEquals("tel:11999990001", intent.getDataString());

        click(activity, R.id.sendMessageToBaseButton);
        latestDialog().getListView().performItemClick(null, 1, 0);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The WhatsApp link puts +55 before the mobile number and sends an empty text.
        assertEquals("https://api.whatsapp.com/send?phone=+5511999990001&text=", intent.getDataString());

        // on the trip, to the destination by its address (navigateDestType "A")
        click(activity, R.id.startTripButton);
        support.waitUntil("trip started", () -> shown(activity, R.id.navigateToDestinationButton));
        click(activity, R.id.navigateToDestinationButton);
        // With navigateDestType "A", Waze gets the destination address form-encoded: a space
        // becomes + and a comma %2C.
        assertEquals("https://waze.com/ul?q=Rua+B%2C+20&navigate=yes", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void messageToBaseFromListAndTyped() throws Exception {
        JobActivity activity = dispatchRide("");

        click(activity, R.id.sendMessageToBaseButton);
        // Item 0 is the first quick message, which the server keeps as "Estou a caminho".
        latestDialog().getListView().performItemClick(null, 0, 0);
        support.waitUntil("message sent", () -> "Mensagem enviada.".equals(ShadowToast.getTextOfLatestToast()));

        click(activity, R.id.sendMessageToBaseButton);
        // Item 2 asks for a typed message, and the text goes into the dialog's priceEditText
        // field.
        latestDialog().getListView().performItemClick(null, 2, 0);
        idle();
        ((EditText) latestDialog().findViewById(R.id.priceEditText)).setText("Pneu furado");
        ok(latestDialog());
        support.waitUntil("typed message kept", () -> support.server.state()
                .messagesToBase(AppTestSupport.COMPANY_ID, AppTestSupport.PREFIX).size() == 2);
        // The server keeps both messages in order, and the typed one is prefixed with the dialog's
        // prompt.
        assertEquals(Arrays.asList("Estou a caminho", "Digite a mensagem: Pneu furado"),
                support.server.state().messagesToBase(AppTestSupport.COMPANY_ID, AppTestSupport.PREFIX));
    }

    @Test
    public void serverPushedCancelDestinationAndPassengerChanges() throws Exception {
        dispatchRide("");

        support.dispatch("jobUpdate", "{\"qru\":\"" + qru + "\",\"addressDestination\":\"Rua Nova, 99\","
                + "\"latitudeDestination\":\"-23.7\",\"longitudeDestination\":\"-46.8\"}");
        // Each jobUpdate push starts home again, so openRide is followed after each one to get a
        // fresh ride screen.
        JobActivity activity = openRide();
        assertEquals("Rua Nova, 99", text(activity, R.id.destinationTextView));
        assertEquals("Destino da corrida " + qru + " alterado!",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        support.dispatch("jobUpdate", "{\"qru\":\"" + qru + "\",\"addPassenger\":{\"name\":\"Carla\",\"addressOrigin\":\"Rua E, 50\"}}");
        activity = openRide();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.passengersTabLayout)).getTabCount());
        // An added passenger takes the next id, 3, after Ana and Bruno.
        assertEquals("Carla", JobPassenger.findByQruAndPassengerId(qru, "3").getName());

        support.dispatch("jobUpdate", "{\"qru\":\"" + qru + "\",\"removePassenger\":1}");
        activity = openRide();
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.passengersTabLayout)).getTabCount());
        // removePassenger 1 drops Ana, so two tabs remain and the first origin shown is Bruno's
        // "Rua C, 30".
        assertEquals("Rua C, 30", text(activity, R.id.originTextView));

        Uri sound = Uri.parse("android.resource://" + support.app.getPackageName() + "/" + R.raw.corrida_cancelada_wave);
        DataSource soundSource = DataSource.toDataSource(support.app, sound);
        // Media info for the cancel sound lets its player be prepared and started; the list is
        // cleared so index 0 is that player.
        ShadowMediaPlayer.addMediaInfo(soundSource, new ShadowMediaPlayer.MediaInfo(1000, 0));
        players.clear();
        support.dispatch("jobUpdate", "{\"qru\":\"" + qru + "\",\"status\":\"Cancelada\"}");
        activity = openRide();
        assertEquals("Cancelada", Job.findByQru(qru).getStatus());
        assertTrue(shown(activity, R.id.jobCanceledMessageLinearLayout) && shown(activity, R.id.closeButton));
        assertEquals("CORRIDA CANCELADA", text(activity, R.id.jobCanceledTextView));
        // A cancelled ride hides the actions, leaving only the cancel message and the close
        // button.
        assertFalse(shown(activity, R.id.startTripButton) || shown(activity, R.id.sendMessageToBaseButton));
        assertEquals(soundSource, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void tripStartedByTheServerOpensTheRideWhileNoRideScreenIsOpen() throws Exception {
        // A null start button tells the app that no ride screen is open, so a server-started trip
        // is reported through home.
        JobActivity.startTripButton = null; // no ride screen was opened in this process
        String answer = support.dispatch("job", "{\"prefix\":\"" + AppTestSupport.PREFIX + "\"," + PASSENGERS + "}");
        qru = JsonParser.parseString(answer).getAsJsonObject().get("qru").getAsString();
        // Takes the home intent that the ride push started, so the next wait sees only the one the
        // Iniciada update starts.
        support.awaitStarted(HomeActivity.class);
        support.dispatch("jobUpdate", "{\"qru\":\"" + qru + "\",\"status\":\"Iniciada\"}");
        Intent home = support.awaitStarted(HomeActivity.class);
        // The trip start is reported as a home message, and the stored ride is updated to
        // "Iniciada" as well.
        assertEquals("Corrida Iniciada.", home.getStringExtra(HomeActivity.EXTRA_MESSAGE));
        assertEquals("Iniciada", Job.findByQru(qru).getStatus());
    }

    // ---- helpers ----

    /** The dispatcher sends a ride with two passengers to the driver; the ride screen opens. */
    private JobActivity dispatchRide(String fields) throws Exception {
        // fields is inserted right before PASSENGERS, so it must be empty or end with a comma.
        String answer = support.dispatch("job", "{\"prefix\":\"" + AppTestSupport.PREFIX + "\",\"qruMessage\":\"QRU 900\","
                + "\"client\":\"Empresa X\",\"paymentType\":\"DIN\",\"observation\":\"Portão 2\","
                + "\"showDestination\":\"AfterReceive\"," + fields + PASSENGERS + "}");
        // The qru comes from the server's JSON answer.
        qru = JsonParser.parseString(answer).getAsJsonObject().get("qru").getAsString();
        return openRide();
    }

    /** Follows the home screen the push opened to the ride screen it opens. */
    private JobActivity openRide() {
        // The push starts HomeActivity; starting it with that intent makes it start JobActivity,
        // whose intent is then opened.
        Intent home = support.awaitStarted(HomeActivity.class);
        support.start(HomeActivity.class, home);
        return support.start(JobActivity.class, support.awaitStarted(JobActivity.class));
    }


    private void gpsFix(double latitude, double longitude) {
        // A service without an intent is enough here, since only the last fix it receives is
        // needed.
        locationService = Robolectric.buildService(TaxifoneLocationService.class).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) support.app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // Idling lets the simulated fix reach its listeners before the trip start reads the
        // distance.
        idle();
    }







    /**
     * Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden. The id must exist
     * in the layout, or the call throws.
     */
    private static boolean shown(JobActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
