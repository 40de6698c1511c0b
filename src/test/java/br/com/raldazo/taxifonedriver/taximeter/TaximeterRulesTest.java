/*
 * Checks the taximeter's building blocks directly rather than through screens: the TaximeterConfig
 * read from preferences, TaximeterTariff.measure on hand-made fixes, the rounding and minimum
 * logic of TaximeterDetailsPresenter through a recording view, and the row-per-fix storage of
 * TaximeterV2Adapter. setUp writes the settings into preferences before each test, and each
 * config, tariff or adapter is built from them afterwards, so a test that changes a setting
 * fetches the config again. Fixes come from location(), whose times are fixed offsets from a
 * constant base, so speeds and stopped times are exact. fix() pushes one through the shadow
 * LocationManager for the adapter test.
 */
package br.com.raldazo.taxifonedriver.taximeter;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.raldazo.taxifonedriver.action.OnJobMessageAction;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.feature.taximeterdetails.TaximeterDetailsContract;
import br.com.raldazo.taxifonedriver.feature.taximeterdetails.TaximeterDetailsPresenter;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.taximeter.v2.TaximeterSegment;
import br.com.raldazo.taxifonedriver.taximeter.v2.TaximeterSegment_Table;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the taximeter rests on: the company's settings and the flag in force, the tariff of
 * each fix (noise, slow speed, flags), the minimum and rounding on the details screen, and the
 * version 2 segment rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterRulesTest {

    private static final long SECOND = 1000L;

    private Application app;
    private Preferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = Preferences.getInstance(app);
        // the company's settings, as company 0002's properties give them
        String[][] settings = {{TaximeterConfig.KEY_FLAG2_START_HOUR, "20"}, {TaximeterConfig.KEY_FLAG2_END_HOUR, "6"},
                {TaximeterConfig.KEY_FLAG2_SUNDAY, "true"}, {TaximeterConfig.KEY_SLOW_SPEED_KMH, "10"},
                {TaximeterConfig.KEY_MIN_DISTANCE_METERS, "10"}, {TaximeterConfig.KEY_MAX_ACCURACY_METERS, "50"},
                {TaximeterConfig.KEY_LOCATION_INTERVAL_MILLIS, "2000"}};
        // Stored as strings; getTaximeterConfig parses them when called, which is why the tests
        // call it again after changing a setting.
        for (String[] setting : settings) {
            preferences.putString(setting[0], setting[1]);
        }
    }

    @Test
    public void settingsAreCheckedAndFlag2FollowsHoursAndSunday() {
        TaximeterConfig config = preferences.getTaximeterConfig();
        // All settings are present and in range.
        assertTrue(config.isValid());
        // Thursday 17 Dec 2026: flag 2 from 20:00 to 05:59, all of Sunday 20 Dec
        assertEquals(1, config.getFlag(date(17, 19, 59)));
        assertEquals(2, config.getFlag(date(17, 20, 0)));
        // The night window wraps past midnight: 05:59 is still flag 2, 06:00 is not.
        assertEquals(2, config.getFlag(date(18, 5, 59)));
        assertEquals(1, config.getFlag(date(18, 6, 0)));
        // Sunday at noon is flag 2 only because of the Sunday setting.
        assertEquals(2, config.getFlag(date(20, 12, 0)));

        // "0" is read as false, and a start hour equal to the end hour leaves no night window, so
        // every hour of every day is flag 1.
        preferences.putString(TaximeterConfig.KEY_FLAG2_SUNDAY, "0");
        preferences.putString(TaximeterConfig.KEY_FLAG2_START_HOUR, "6");
        config = preferences.getTaximeterConfig();
        assertEquals(1, config.getFlag(date(20, 12, 0)));
        assertEquals(1, config.getFlag(date(17, 22, 0)));

        // 24 is outside the hours of a day and makes the config invalid.
        preferences.putString(TaximeterConfig.KEY_FLAG2_START_HOUR, "24");
        assertFalse(preferences.getTaximeterConfig().isValid());
        // Restoring the hour first leaves the missing accuracy limit as the only reason for the
        // next invalid result.
        preferences.putString(TaximeterConfig.KEY_FLAG2_START_HOUR, "20");
        preferences.putString(TaximeterConfig.KEY_MAX_ACCURACY_METERS, null);
        assertFalse(preferences.getTaximeterConfig().isValid());
    }

    @Test
    public void tariffSkipsNoiseChargesSlowSpeedByTimeAndDistanceByFlag() {
        Job job = job("T1");
        TaximeterTariff tariff = new TaximeterTariff(job, preferences.getTaximeterConfig());
        Date flag1 = date(17, 12, 0);
        // Every step below is measured from this one point at second 0.
        Location anchor = location(0, 0);

        // 5 m in 10 s: GPS noise, the 10 s are charged at 36.00 per hour
        TaximeterTariff.Step step = tariff.measure(anchor, anchor.getTime(), 0, location(0.00005, 10), flag1);
        assertFalse(step.isMoved());
        assertEquals(0, step.getDistance(), 0);
        assertTrue(step.isSlowSpeed());
        assertEquals(10 * SECOND, step.getStoppedTime());
        // 36.00 per hour × 10 s / 3600 s = 0.10.
        assertEquals(0.10, step.getPriceV2(), 1e-9);

        // 221 m in 20 s from the anchor (40 km/h): distance at the flag's cost per km, no time
        Location fast = location(0.002, 20);
        // The last time passed is anchor + 10 s, so only 10 s elapse although the fix is at second
        // 20; the distance is still measured from the anchor.
        step = tariff.measure(anchor, anchor.getTime() + 10 * SECOND, 0, fast, flag1);
        float meters = anchor.distanceTo(fast);
        assertTrue(step.isMoved() && !step.isSlowSpeed());
        assertEquals(meters, step.getDistance(), 0);
        assertEquals(10 * SECOND, step.getElapsed());
        assertEquals(0, step.getStoppedTime());
        // About 0.221 km × 2.00 per km; above the slow speed the time is not charged.
        assertEquals(meters / 1000D * 2.0, step.getPriceV2(), 1e-9);
        assertEquals(1, step.getFlag());
        // The same move at 21:00 falls in the night window: flag 2 at 3.00 per km.
        step = tariff.measure(anchor, anchor.getTime() + 10 * SECOND, 0, fast, date(17, 21, 0));
        assertEquals(2, step.getFlag());
        assertEquals(meters / 1000D * 3.0, step.getPriceV2(), 1e-9);

        // 22 m in 10 s (8 km/h): the distance counts, the time is charged
        step = tariff.measure(anchor, anchor.getTime(), 0, location(0.0002, 10), flag1);
        assertTrue(step.isMoved() && step.isSlowSpeed());
        assertTrue(step.getDistance() > 20);
        // At slow speed only the 10 s are charged at 36.00 per hour; the 22 m add nothing to the
        // price.
        assertEquals(0.10, step.getPriceV2(), 1e-9);

        // no flag 2 cost: flag 1's; worse accuracy than 50 m: ignored
        job.setCostPerKmFlag2(null);
        tariff = new TaximeterTariff(job, preferences.getTaximeterConfig());
        // At 21:00 with no flag 2 cost, flag 1's 2.00 per km applies.
        assertEquals(meters / 1000D * 2.0, tariff.measure(anchor, anchor.getTime(), 0, fast, date(17, 21, 0)).getPriceV2(), 1e-9);
        Location blurred = location(0, 0);
        blurred.setAccuracy(51);
        // The 50 m limit is inclusive: 51 m is rejected and 50 m accepted.
        assertFalse(tariff.isAccurate(blurred));
        blurred.setAccuracy(50);
        assertTrue(tariff.isAccurate(blurred));
    }

    @Test
    public void detailsTotalRoundsAndShowsTheMinimumInRed() {
        Job job = job("T2");
        // The presenter is given only the view, so the ride and its totals reach it through the
        // saved Job, the current qru and the job data in preferences.
        job.save();
        preferences.setCurrentJobQru("T2");
        TaximeterJobData data = new TaximeterJobData();
        data.setTotalCost(6.005);
        data.setTotalDistanceFlag1(1.005);
        data.setTotalStoppedTime(90 * SECOND);
        preferences.setTaximeterJobData(data);
        // Two decimals: 6.005 goes up to 6.01 and 1.005 to 1.01.
        assertEquals(6.01, data.getTotalCostRounded(), 0);
        assertEquals(1.01, data.getTotalDistanceFlag1Rounded(), 0);

        Map<String, Object> shown = new HashMap<>();
        TaximeterDetailsContract.Presenter presenter = new TaximeterDetailsPresenter(view(shown));
        // The static flag is set explicitly so a value left by another test cannot hide the total.
        OnJobMessageAction.hideValues = false;
        presenter.start();
        assertEquals("1.01 KM", shown.get("distance1"));
        // 90 s shown as hours:minutes:seconds.
        assertEquals("00:01:30", shown.get("stopped"));
        assertEquals(false, shown.get("discount"));
        assertEquals("R$ 6.01", shown.get("total"));
        assertNotEquals(Color.RED, shown.get("color"));

        // below the ride's minimum: the minimum in red; hidden values: no total
        job.setMinPrice(10.0);
        job.save();
        presenter.start();
        assertEquals("R$ 10.00", shown.get("total"));
        assertEquals(Color.RED, shown.get("color"));
        // Cleared so a missing total shows that totalCostShow was not called in this run.
        shown.clear();
        OnJobMessageAction.hideValues = true;
        presenter.start();
        // Reset at once so the static flag does not leak into later tests; the checks below only
        // read the recorded map.
        OnJobMessageAction.hideValues = false;
        assertNull(shown.get("total"));
        assertEquals("R$ 10.00", shown.get("minimum"));
    }

    @Test
    public void version2KeepsOneRowPerFixAndGoesOnFromTheRows() {
        // flag 1 whatever the hour and day of the run
        preferences.putString(TaximeterConfig.KEY_FLAG2_START_HOUR, "6");
        preferences.putString(TaximeterConfig.KEY_FLAG2_SUNDAY, "0");
        // Fine location permission lets the adapter receive the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Job job = job("T3");
        job.save();
        // A row of another ride, kept to show that clear() removes only this ride's rows.
        TaximeterSegment other = new TaximeterSegment();
        other.setRideId("T4");
        other.save();

        boolean[] ready = {false};
        TaximeterV2Adapter adapter = new TaximeterV2Adapter(app, job);
        // ready is checked right after connect, so here connecting completes within the call.
        adapter.connect(job, () -> ready[0] = true);
        assertTrue(ready[0] && adapter.isConnected());
        adapter.startNewSession();
        // A new session starts at the 5.00 cost on start.
        assertEquals(5.0, adapter.getTotalPrice(), 0);

        Location first = location(0, 0);
        // Anchor at second 0; the next fix is 221 m on at second 20, about 40 km/h.
        fix(first);
        fix(location(0.002, 20));
        fix(location(0.002, 20));          // the same fix again: stored once
        Location blurred = location(0.004, 30);
        blurred.setAccuracy(80);
        fix(blurred);                      // ignored
        fix(location(0.002, 80));          // stopped for a minute
        // The anchor, the move and the stop; the repeated and the blurred fixes add no rows.
        List<TaximeterSegment> rows = rows("T3");
        assertEquals(3, rows.size());
        TaximeterSegment last = rows.get(2);
        // The last row belongs to the adapter's current session.
        assertEquals(adapter.getLastSegment().getSessionId(), last.getSessionId());
        assertNotNull(last.getServerDate());
        assertTrue(last.isSlowSpeed() && !rows.get(1).isSlowSpeed());
        assertEquals(rows.get(1).getDistanceTotal(), last.getDistanceTotal(), 0);
        // From second 20 to second 80; the blurred fix at second 30 does not count.
        assertEquals(60 * SECOND, last.getStoppedTimeTotal());
        // The minute stopped at 36.00 per hour adds 0.60.
        assertEquals(rows.get(1).getPriceTotalV2() + 0.60, last.getPriceTotalV2(), 1e-9);
        double distance = adapter.getTotalDistance();
        double price = adapter.getTotalPrice();
        // 5.00 on start, about 0.221 km at the flag 1 cost of 2.00, and 0.60 for the stop.
        assertEquals(5 + distance * 2.0 + 0.60, price, 1e-9);
        adapter.disconnect();

        // a screen opened later goes on from the rows: the next move is measured from the last one
        TaximeterV2Adapter later = new TaximeterV2Adapter(app, Job.findByQru("T3"));
        later.connect(job, null);
        assertEquals(price, later.getTotalPrice(), 0);
        // Second 110 is 30 s after the last row at second 80; 221 m in 30 s is about 27 km/h, so
        // it counts as distance and the total doubles.
        Location moved = location(0.004, 110);
        fix(moved);
        assertEquals(4, rows("T3").size());
        assertEquals(distance * 2, later.getTotalDistance(), 0.001);

        // saveFinalization makes the finish cancelable until finish() is called.
        later.saveFinalization();
        assertTrue(later.isFinalizationCancelable());
        later.finish();
        assertFalse(later.isFinalizationCancelable());
        // A fix after finish adds no row.
        fix(location(0.006, 130));
        assertEquals(4, rows("T3").size());
        // clear deletes this ride's rows, the saved job data and the snapshot, and leaves the
        // other ride's row.
        later.clear();
        assertTrue(rows("T3").isEmpty());
        assertEquals(1, rows("T4").size());
        assertNull(preferences.getTaximeterJobData());
        assertNull(preferences.getTaximeterSnapshot());
        later.disconnect();
    }

    // ---- helpers ----

    /** Cost on start 5.00, 2.00 per km on flag 1 and 3.00 on flag 2, 36.00 per hour at slow speed. */
    private static Job job(String qru) {
        Job job = new Job();
        job.setQru(qru);
        job.setStatus("Iniciada");
        job.setFlagTaximeterActive(true);
        job.setTaximeterVersion("2");
        job.setCostOnStart(5.0);
        job.setCostPerKmFlag1(2.0);
        job.setCostPerKmFlag2(3.0);
        job.setCostSlowSpeed(36.0);
        job.setMinPriceWithDiscount(0.0);
        return job;
    }

    /** A fix the given degrees north of 23.5 S, 46.6 W, at the given second. */
    private static Location location(double north, long second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5 + north);
        location.setLongitude(-46.6);
        location.setAccuracy(5);
        // A fixed base time instead of the clock, so the gap between two fixes is exactly the
        // difference of their seconds.
        location.setTime(1_000_000_000_000L + second * SECOND);
        return location;
    }

    private void fix(Location location) {
        // Advances the main looper past the 2000 ms location interval set in setUp, so the fix is
        // passed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the listener before the test reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<TaximeterSegment> rows(String qru) {
        return SQLite.select().from(TaximeterSegment.class).where(TaximeterSegment_Table.rideId.eq(qru))
                .orderBy(TaximeterSegment_Table.id, true).queryList();
    }

    private static Date date(int december, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Clearing zeroes the seconds and milliseconds the calendar would take from the current
        // time; the local time zone applies.
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, december, hour, minute);
        return calendar.getTime();
    }

    /** A details view that keeps what the presenter shows. */
    private static TaximeterDetailsContract.View view(Map<String, Object> shown) {
        // Only the calls the tests check are recorded, under the keys they read; the other methods
        // do nothing.
        return new TaximeterDetailsContract.View() {
            public void setPresenter(TaximeterDetailsContract.Presenter presenter) {
            }

            public void showMessage(String message) {
            }

            public void costOnStartSetText(String text) {
            }

            public void totalStoppedTimeSetText(String text) {
                shown.put("stopped", text);
            }

            public void totalDistanceFlag1SetText(String text) {
                shown.put("distance1", text);
            }

            public void totalDistanceFlag2SetText(String text) {
            }

            public void grossCostShow(String text, Boolean show) {
            }

            public void discountShow(String text, Boolean show) {
                shown.put("discount", show);
            }

            public void totalCostShow(String text, int textColor) {
                shown.put("total", text);
                shown.put("color", textColor);
            }

            public void bandeiradaTextView(String text) {
            }

            public void bandeira1TextView(String text) {
            }

            public void bandeira2TextView(String text) {
            }

            public void valorminimoTextView(String text) {
                shown.put("minimum", text);
            }
        };
    }
}
