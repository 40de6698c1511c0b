/*
 * Drives whole taximeter rides end to end under Robolectric: each test dispatches a ride through
 * the support rule's server, lets the home screen open the ride screen and presses start trip. It
 * then feeds GPS fixes into the shadow LocationManager and checks the price and distance text, the
 * stored segment rows, the saved preferences and what the server receives on finish. fix() is the
 * only source of movement; it keeps latitude and fix time in fields, so each call builds on the
 * one before, and it idles the main looper so the app reacts before the next assertion. startRide
 * must run before any fix, since it sets the qru that segments() and the finish checks use.
 * Version 1 rides need the taximeter service bound by hand first, and tearDown destroys it and
 * resets the static hidden-values flag.
 */
package br.com.raldazo.taxifonedriver.taximeter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.action.OnJobMessageAction;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.JobActivity;
import br.com.raldazo.taxifonedriver.activity.JobBeFinishActivity;
import br.com.raldazo.taxifonedriver.androidservice.TaximeterService;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.feature.taximeterdetails.TaximeterDetailsActivity;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.taximeter.v2.TaximeterSegment;
import br.com.raldazo.taxifonedriver.taximeter.v2.TaximeterSegment_Table;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import static br.com.raldazo.taxifonedriver.AppTestSupport.click;
import static br.com.raldazo.taxifonedriver.AppTestSupport.idle;
import static br.com.raldazo.taxifonedriver.AppTestSupport.latestDialog;
import static br.com.raldazo.taxifonedriver.AppTestSupport.ok;
import static br.com.raldazo.taxifonedriver.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The taximeter's jobs on a ride the dispatcher sends through the replacement server: the home
 * screen opens the ride screen, the trip starts, and GPS fixes are simulated along a route
 * (0.001 degree of latitude is about 111 m).
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterJobsTest {

    /** Cost on start 5.00, 2.50 per km on both flags, 36.00 per hour at slow speed, minimum 6.00. */
    private static final String TARIFF = "\"costOnStart\":\"5.00\",\"costPerKmFlag1\":\"2.50\",\"costPerKmFlag2\":\"2.50\","
            + "\"costSlowSpeed\":\"36.00\",\"minPrice\":6.0,";

    /**
     * Supplies the app, the fake dispatch server, the logged-in home and the waiting and clicking
     * helpers that every test uses.
     */
    @Rule
    public AppTestSupport support = new AppTestSupport();

    /**
     * Ride number returned by the dispatch in startRide; segments() and the finish checks look the
     * ride up by it, so it is null until startRide runs.
     */
    private String qru;
    /**
     * Time stamp of the last simulated fix; fix() advances it by the given seconds, so the app
     * sees the chosen gaps however fast the test itself runs.
     */
    private long fixTime = System.currentTimeMillis();
    /**
     * Latitude of the last fix, moved north by fix(); the longitude stays at -46.6, so every
     * distance is a pure north-south one.
     */
    private double latitude = -23.5;
    /**
     * Created only by the tests that need the bound version 1 service, which is why tearDown
     * checks it for null.
     */
    private ServiceController<TaximeterService> taximeterService;

    @Before
    public void setUp() {
        // Location permissions are granted before the ride starts, so the app's location requests
        // are allowed when the trip begins.
        shadowOf(support.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each test starts from a logged-in home screen, which startRide waits for before opening
        // the ride.
        support.loggedInHome();
    }

    @After
    public void tearDown() {
        if (taximeterService != null) {
            taximeterService.destroy();
        }
        // hideValues is static and survives from one test to the next; resetting it keeps a
        // hidden-values ride from hiding prices in a later test.
        OnJobMessageAction.hideValues = false;
    }

    @Test
    public void version2RideShowsGrowingDistanceAndPrice() throws Exception {
        JobActivity activity = startRide("2", TARIFF);
        meterRoute(activity);
        // One segment row per fix: the route sends 1 + 3 + 2 + 1 = 7 fixes, the first one
        // included.
        assertEquals(7, segments().size());
    }

    @Test
    public void version1RideShowsGrowingDistanceAndPrice() throws Exception {
        // the system would start the manifest's service on bind; here it is created by hand
        taximeterService = Robolectric.buildService(TaximeterService.class).create();
        shadowOf(support.app).setComponentNameAndServiceForBindService(new ComponentName(support.app, TaximeterService.class),
                taximeterService.get().onBind(null));
        JobActivity activity = startRide("1", TARIFF);
        meterRoute(activity);
        // Version 1 keeps its totals in the service and writes no segment rows; 1.44 km is the
        // three moves of about 0.11 km plus the one of about 1.11 km.
        assertTrue(segments().isEmpty());
        assertEquals(1.44, taximeterService.get().getTaximeter().getJobData().getTotalDistance(), 0.005);
    }

    @Test
    public void passengerConfirmationLeftWhileTheTaximeterConnectsIsFreeOnReturn() throws Exception {
        taximeterService = Robolectric.buildService(TaximeterService.class).create();
        shadowOf(support.app).setComponentNameAndServiceForBindService(new ComponentName(support.app, TaximeterService.class),
                taximeterService.get().onBind(null));
        // With askReFinish on, confirming the finish dialog opens JobBeFinishActivity, which the
        // next line waits for.
        JobActivity activity = startRide("1", TARIFF + "\"askReFinish\":true,");
        click(activity, R.id.finishButton);
        ok(latestDialog());
        // Started, stopped and started again to mimic leaving the confirmation screen and coming
        // back while the taximeter is still connecting.
        ActivityController<JobBeFinishActivity> confirmation = Robolectric.buildActivity(JobBeFinishActivity.class,
                support.awaitStarted(JobBeFinishActivity.class)).create().start().stop().start();
        idle();
        // No progress dialog may still be showing after the return; other dialogs are allowed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        confirmation.stop().destroy();
    }

    @Test
    public void finishSendsTheTaximeterTotals() throws Exception {
        JobActivity activity = startRide("2", TARIFF);
        // An anchor fix, two moves of 0.01 degree (about 1.108 km each at this latitude, about 66
        // km/h) and a one-minute stop: 5.00 + 2.215 × 2.50 + 0.60 = 11.14.
        fix(0, 10);
        fix(0.01, 60);
        fix(0.01, 60);
        fix(0, 60);
        assertEquals("R$ 11.14", text(activity, R.id.taximeterPriceTextView));

        // the price dialog opens with the taximeter's total; cancelling drops the frozen total
        click(activity, R.id.finishButton);
        // The price field is prefilled with the metered total, and the click has also stored a
        // snapshot of it in preferences.
        assertEquals("11.14", text(latestDialog(), R.id.priceEditText));
        assertNotNull(Preferences.getInstance(support.app).getTaximeterSnapshot());
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(Preferences.getInstance(support.app).getTaximeterSnapshot());

        // One more move of about 1.108 km after the cancel adds 2.77: 11.14 + 2.77 = 13.91, so the
        // meter kept running behind the cancelled dialog.
        fix(0.01, 60);
        assertEquals("R$ 13.91", text(activity, R.id.taximeterPriceTextView));
        click(activity, R.id.finishButton);
        // Clicking finish writes the metered price onto the stored Job before any dialog is
        // confirmed.
        assertEquals(13.91, Job.findByQru(qru).getPrice(), 0);
        assertEquals("13.91", text(latestDialog(), R.id.priceEditText));
        // The first OK accepts the price dialog, the second answers the confirmation whose text is
        // checked just above.
        ok(latestDialog());
        assertEquals("Confirma o fim da corrida no valor de R$ 13.91?", text(latestDialog(), android.R.id.message));
        ok(latestDialog());
        support.waitUntil("finish received", () -> support.server.state().rideFinish(qru) != null);

        Map<String, String> finish = support.server.state().rideFinish(qru);
        assertEquals("13.91", finish.get("price"));
        assertEquals("13.91", finish.get("taximeterPrice"));
        // The split between flags depends on the hour the test runs, so only the sum is checked:
        // three moves of about 1.107 km make 3.32.
        assertEquals(3.32, Double.parseDouble(finish.get("taximeterDistanceFlag1")) + Double.parseDouble(finish.get("taximeterDistanceFlag2")), 0);
        // Only the one-minute stop counts as stopped time; the moves at about 66 km/h add none.
        assertEquals("60000", finish.get("taximeterStoppedTime"));
        // Start and finish are sent as millisecond time stamps, so the finish can only be equal to
        // or later than the start.
        assertTrue(Long.parseLong(finish.get("taximeterFinish")) >= Long.parseLong(finish.get("taximeterStart")));

        // the server's "Finalizada" clears the ride's taximeter
        support.waitUntil("finish confirmed", () -> ("Corrida " + qru + " finalizada. Total: R$ 13,91").equals(text(ShadowDialog.getLatestDialog(), android.R.id.message)));
        assertTrue(segments().isEmpty());
        assertNull(Preferences.getInstance(support.app).getTaximeterJobData());
    }

    @Test
    public void hiddenValuesRideKeepsTheMeteredKmAsItsTotal() throws Exception {
        // hideValues in the tariff hides the ride's prices; tearDown resets the static flag
        // afterwards.
        JobActivity activity = startRide("2", TARIFF + "\"hideValues\":true,");
        fix(0, 10);
        fix(0.01, 60);
        click(activity, R.id.finishButton);
        ok(latestDialog());
        ok(latestDialog());
        support.waitUntil("finish confirmed", () -> "Finalizada".equals(Job.findByQru(qru).getStatus()));
        // The single move of about 1.108 km is compared with 1.1 at a delta of 0, so the kept km
        // total is rounded to one decimal.
        assertEquals(1.1, Job.findByQru(qru).getKmTotal(), 0);
    }

    @Test
    public void detailsScreenShowsTheRideBreakdown() throws Exception {
        // Flag 2 costs 3.00 per km here so the two flags give different totals, and a 10% discount
        // applies on top.
        JobActivity activity = startRide("2", "\"costOnStart\":\"5.00\",\"costPerKmFlag1\":\"2.50\",\"costPerKmFlag2\":\"3.00\","
                + "\"costSlowSpeed\":\"36.00\",\"minPrice\":10.0,\"minPriceWithDiscount\":8.0,\"discountValue\":\"0\",\"discountPercent\":\"10\",");
        fix(0, 10);
        fix(0.01, 60);
        fix(0.01, 60);
        fix(0, 60);
        // The flag in force follows the server date at the time the test runs, so the expected
        // values below are chosen by it.
        boolean flag2 = Preferences.getInstance(support.app).getTaximeterConfig().getFlag(Preferences.getInstance(support.app).getServerDate()) == 2;

        click(activity, R.id.taximeterLayout);
        Activity details = support.start(TaximeterDetailsActivity.class, support.awaitStarted(TaximeterDetailsActivity.class));
        assertEquals("R$ 5.00", text(details, R.id.costOnStartTextView));
        assertEquals("R$ 5.00", text(details, R.id.bandeiradaTextView));
        assertEquals("R$ 2.50", text(details, R.id.bandeira1TextView));
        assertEquals("R$ 3.00", text(details, R.id.bandeira2TextView));
        assertEquals("R$ 10.00", text(details, R.id.valorminimoTextView));
        // The one-minute stop.
        assertEquals("00:01:00", text(details, R.id.totalStoppedTimeTextView));
        // All 2.215 km fall on the flag in force and show rounded as 2.22; the other flag shows
        // zero.
        assertEquals(flag2 ? "0.00 KM" : "2.22 KM", text(details, R.id.totalDistanceFlag1TextView));
        assertEquals(flag2 ? "2.22 KM" : "0.00 KM", text(details, R.id.totalDistanceFlag2TextView));
        assertEquals("10.00%", text(details, R.id.amountBePaidTextView));
        // Gross is 5.00 + 2.215 km × the flag's cost + 0.60: 11.14 on flag 1 at 2.50, 12.25 on
        // flag 2 at 3.00.
        assertEquals(flag2 ? "R$ 12.25" : "R$ 11.14", text(details, R.id.grossCostTextView));
        // 10% off the unrounded gross: about 11.138 × 0.9 ≈ 10.02 and 12.245 × 0.9 ≈ 11.02, both
        // above the 8.00 minimum with discount.
        assertEquals(flag2 ? "R$ 11.02" : "R$ 10.02", text(details, R.id.totalCostTextView));
    }

    /**
     * Trip start, then a first fix, three moves of 111 m in 10 s (40 km/h), two stops of a minute
     * and a move of 1.1 km in a minute.
     */
    private void meterRoute(JobActivity activity) {
        TextView price = activity.findViewById(R.id.taximeterPriceTextView);
        // The anchor fix adds no distance; the three moves that follow give the whole 0.3 km.
        fix(0, 10);
        for (int i = 0; i < 3; i++) {
            fix(0.001, 10);
        }
        // Three moves of about 111 m make about 0.33 km, shown to one decimal.
        assertEquals("0.3", text(activity, R.id.taximeterDistanceTextView));
        // 5.00 + 0.33 × 2.50 ≈ 5.83 is below the 6.00 minimum, so the minimum shows, marked and in
        // red.
        assertEquals("R$ 6.00 (mínimo)", price.getText().toString());
        assertEquals(Color.RED, price.getCurrentTextColor());

        fix(0, 60);
        // A minute stopped at 36.00 per hour adds 0.60: 5.83 + 0.60 = 6.43, and the next minute
        // gives 7.03, above the minimum.
        assertEquals("R$ 6.43", price.getText().toString());
        fix(0, 60);
        assertEquals("R$ 7.03", price.getText().toString());
        assertNotEquals(Color.RED, price.getCurrentTextColor());
        assertEquals("0.3", text(activity, R.id.taximeterDistanceTextView));

        // About 1.108 km in a minute (about 66 km/h) adds 2.77 on distance: 7.03 + 2.77 = 9.80,
        // and 0.33 + 1.11 = 1.44 km shows as 1.4.
        fix(0.01, 60);
        assertEquals("1.4", text(activity, R.id.taximeterDistanceTextView));
        assertEquals("R$ 9.80", price.getText().toString());
    }

    /** Dispatches a one-passenger ride with the taximeter on, opens it and starts the trip. */
    private JobActivity startRide(String version, String tariff) throws Exception {
        // The dispatch payload turns the taximeter on with the given version, and the tariff
        // fields are spliced in; each tariff string ends with a comma so the passengers field can
        // follow.
        String answer = support.dispatch("job", "{\"prefix\":\"" + AppTestSupport.PREFIX + "\",\"qruMessage\":\"QRU 700\",\"paymentType\":\"DIN\","
                + "\"flagTaximeterActive\":true,\"taximeterVersion\":\"" + version + "\",\"showJobTaximeter\":true,"
                + "\"showTaximeterPrice\":true,\"showTaximeterDistance\":true," + tariff
                + "\"passengers\":[{\"passengerId\":\"1\",\"name\":\"Ana\",\"re\":\"R1\",\"addressOrigin\":\"Rua A, 10\",\"latitudeOrigin\":\"-23.5\",\"longitudeOrigin\":\"-46.6\"}]}");
        // The server's answer carries the ride's qru, which every later lookup of the ride uses.
        qru = JsonParser.parseString(answer).getAsJsonObject().get("qru").getAsString();
        support.start(HomeActivity.class, support.awaitStarted(HomeActivity.class));
        JobActivity activity = support.start(JobActivity.class, support.awaitStarted(JobActivity.class));
        // The taximeter stays hidden until the trip starts.
        assertFalse(activity.findViewById(R.id.taximeterLayout).isShown());

        click(activity, R.id.startTripButton);
        // Waits for both the visible meter and the ride becoming the current job, since the start
        // completes some time after the click.
        support.waitUntil("trip started", () -> activity.findViewById(R.id.taximeterLayout).isShown()
                && qru.equals(Preferences.getInstance(support.app).getCurrentJobQru()));
        // Right after the start only the 5.00 cost on start is metered, below each tariff's
        // minimum used here.
        assertTrue(text(activity, R.id.taximeterPriceTextView).endsWith("(mínimo)"));
        return activity;
    }

    /** A GPS fix the given degrees north of the last one, the given seconds after it. */
    private void fix(double north, int seconds) {
        latitude += north;
        // Only the fix time carries the gap; the looper advances 2 s per fix whatever the gap, so
        // speeds follow the given seconds.
        fixTime += seconds * 1000L;
        // the location service passes on a fix only after the asked interval (2 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(-46.6);
        fix.setAccuracy(5);
        fix.setTime(fixTime);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) support.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the app's pending work so the next assertion sees the new price and distance.
        idle();
    }

    private List<TaximeterSegment> segments() {
        // Segment rows of this test's ride only.
        return SQLite.select().from(TaximeterSegment.class).where(TaximeterSegment_Table.rideId.eq(qru)).queryList();
    }








}
