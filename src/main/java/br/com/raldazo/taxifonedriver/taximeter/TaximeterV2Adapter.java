/*
 * Meters a ride inside the adapter and keeps one database row per accepted GPS fix. connect
 * restores the totals, builds the tariff and rebuilds the anchor from the session's rows before it
 * requests fixes. For each fix, onFix reads the session's newest row, measures the fix against the
 * anchor and that row, and saves a new row holding the running sums. It then copies those sums
 * into runningData and Preferences and notifies the screen. The anchor is only a cache of the
 * rows, so it can always be rebuilt from them. startNewSession and finish work only on the totals;
 * clear deletes every row of the ride.
 */
package br.com.raldazo.taxifonedriver.taximeter;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.taximeter.v2.TaximeterSegment;
import br.com.raldazo.taxifonedriver.taximeter.v2.TaximeterSegment_Table;
import br.com.raldazo.taxifonedriver.util.GpsLocationUpdates;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.Date;
import java.util.List;

/**
 * Taximeter version 2: one TaximeterSegment row per GPS fix of the ride's session, each with the
 * fix, the counted distance, the flag, the slow-speed mark, its prices and the running totals. The
 * totals shown are those of the session's last row, so an adapter created later (another screen,
 * or the same screen after a stop) goes on from the rows. Fixes come from the LocationManager while
 * the adapter is connected.
 */
public class TaximeterV2Adapter extends TaximeterAdapter {

    private static final String TAG = "TaximeterV2Adapter";

    /**
     * Built in connect; onFix and startNewSession use it, so they need connect to have run first.
     */
    private TaximeterTariff tariff;
    /**
     * The last fix whose move was counted; distances are measured from it.
     */
    private Location anchor;

    /**
     * Fixes reach onFix from a successful request until remove is called in disconnect.
     */
    private final GpsLocationUpdates gpsUpdates = new GpsLocationUpdates(this::onFix);

    public TaximeterV2Adapter(Context context, Job job) {
        super(context, job);
    }

    @Override
    public void connect(Job job, OnReadyCallback onReadyCallback) {
        restore(job);
        tariff = new TaximeterTariff(job, getConfig());
        // With no session id there are no rows to take an anchor from; it stays null, and onFix
        // sets it from the previous row or from the session's first fix.
        anchor = runningData != null && runningData.getSessionId() != null ? loadAnchor(runningData.getSessionId()) : null;

        // connected shows whether GPS updates could be requested; the ready callback below fires
        // either way.
        connected = gpsUpdates.request(context, tariff.getLocationIntervalMillis());

        if (onReadyCallback != null) {
            onReadyCallback.onReady();
        }
        notifyUpdate();
    }

    @Override
    public void disconnect() {
        gpsUpdates.remove();
        connected = false;
    }

    @Override
    public void startNewSession() {
        clearFinalization();
        // No position from an earlier session is carried into the new one.
        anchor = null;
        runningData = createSessionData(System.currentTimeMillis(), tariff.getCostOnStart());
        preferences().setTaximeterJobData(runningData);
        Log.d(TAG, "sessao " + runningData.getSessionId() + " da corrida " + job.getQru());
        notifyUpdate();
    }

    @Override
    public void finish() {
        // Fixes keep arriving while connected, but onFix drops them once isFinished() is true.
        finishRunningData();
    }

    /**
     * Deletes the ride's rows and its totals.
     */
    @Override
    public void clear() {
        // Selected by rideId rather than by session, so the rows of every session of the ride are
        // deleted.
        List<TaximeterSegment> segments = SQLite.select()
                .from(TaximeterSegment.class)
                .where(TaximeterSegment_Table.rideId.eq(job.getQru()))
                .queryList();
        for (TaximeterSegment segment : segments) {
            segment.delete();
        }
        clearPreferences();
        anchor = null;
    }

    /**
     * Adds the fix as a row of the running session. A fix that another adapter already stored
     * (same or older time) is skipped, so two screens connected for a moment count it once.
     */
    private void onFix(Location fix) {
        // An inaccurate fix makes no row and leaves the anchor unchanged, so the next elapsed time
        // is measured from the last stored row and covers the skipped gap.
        if (runningData == null || runningData.getSessionId() == null || isFinished() || !tariff.isAccurate(fix)) {
            return;
        }

        Long sessionId = runningData.getSessionId();
        Date serverDate = preferences().getServerDate();
        // The newest row, by descending id, is the previous fix and holds the running sums this
        // fix adds to.
        TaximeterSegment last = findLastSegment(sessionId);
        if (last != null && isStored(last, fix)) {
            return;
        }

        TaximeterSegment segment = new TaximeterSegment();
        segment.setSessionId(sessionId);
        segment.setRideId(job.getQru());
        segment.setServerDate(serverDate);
        segment.setProvider(fix.getProvider());
        segment.setTime(fix.getTime());
        segment.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos());
        segment.setLatitude(fix.getLatitude());
        segment.setLongitude(fix.getLongitude());
        segment.setAltitude(fix.hasAltitude() ? fix.getAltitude() : null);
        segment.setBearing(fix.hasBearing() ? fix.getBearing() : null);
        segment.setAccuracy(fix.hasAccuracy() ? fix.getAccuracy() : null);

        // No distance or time can be measured yet, so both price totals start at the cost on start
        // and nothing else is added.
        if (last == null) {
            // First fix of the session: it only sets the anchor.
            segment.setFlag(String.valueOf(tariff.getFlag(serverDate)));
            segment.setSpeed(fix.hasSpeed() ? fix.getSpeed() : null);
            segment.setPriceTotal(tariff.getCostOnStart());
            segment.setPriceTotalV2(tariff.getCostOnStart());
            anchor = fix;
        } else {
            // When this adapter has no anchor yet (for example another adapter stored the first
            // row), the previous row serves as the anchor.
            if (anchor == null) {
                anchor = toLocation(last);
            }
            // Elapsed time comes from the previous row, and distance and speed come from the
            // anchor. For example, a 50 m counted move 10000 ms after the anchor gives 50 / 10000
            // * 3600 = 18 km/h.
            TaximeterTariff.Step step = tariff.measure(anchor, longValue(last.getTime()), longValue(last.getElapsedRealtimeNanos()), fix, serverDate);
            segment.setFlag(String.valueOf(step.getFlag()));
            // When the fix has no speed of its own, the measured speed is stored in m/s, the unit
            // Location uses: 18 km/h / 3.6 = 5 m/s.
            segment.setSpeed(fix.hasSpeed() ? fix.getSpeed() : (float) (step.getSpeedKmh() / 3.6D));
            segment.setDistance(step.getDistance());
            segment.setDistanceTotal(last.getDistanceTotal() + step.getDistance());
            // A flag other than 1 or 2 adds to the total distance but to neither flag total.
            segment.setDistanceFlag1Total(last.getDistanceFlag1Total() + (step.getFlag() == 1 ? step.getDistance() : 0F));
            segment.setDistanceFlag2Total(last.getDistanceFlag2Total() + (step.getFlag() == 2 ? step.getDistance() : 0F));
            segment.setSlowSpeed(step.isSlowSpeed());
            segment.setPrice(step.getPrice());
            segment.setPriceV2(step.getPriceV2());
            // Two totals are kept: priceTotal charges distance only, while priceTotalV2 charges
            // time instead of distance at slow speed; toJobData shows priceTotalV2.
            segment.setPriceTotal(last.getPriceTotal() + step.getPrice());
            segment.setPriceTotalV2(last.getPriceTotalV2() + step.getPriceV2());
            segment.setStoppedTimeTotal(last.getStoppedTimeTotal() + step.getStoppedTime());
            // Short moves below the minimum leave the anchor in place, so small steps add up until
            // one measured from the anchor reaches the minimum distance.
            if (step.isMoved()) {
                anchor = fix;
            }
        }
        // Saved before the totals are published, so the next fix, even in another adapter, is
        // measured against this row.
        segment.save();

        runningData = toJobData(segment, runningData);
        preferences().setTaximeterJobData(runningData);
        notifyUpdate();
    }

    /**
     * The running totals of a row; the charged total is the version 2 price.
     */
    private static TaximeterJobData toJobData(TaximeterSegment segment, TaximeterJobData session) {
        // Starting from a copy of the session keeps the QRU, session id, start and finish; only
        // the sums are replaced.
        TaximeterJobData data = new TaximeterJobData(session);
        data.setTotalCost(segment.getPriceTotalV2());
        // Rows keep metres and the totals keep kilometres: 1234 m becomes 1.234 km.
        data.setTotalDistance(segment.getDistanceTotal() / 1000D);
        data.setTotalDistanceFlag1(segment.getDistanceFlag1Total() / 1000D);
        data.setTotalDistanceFlag2(segment.getDistanceFlag2Total() / 1000D);
        data.setTotalStoppedTime(segment.getStoppedTimeTotal());
        return data;
    }

    private static boolean isStored(TaximeterSegment last, Location fix) {
        long lastTime = longValue(last.getTime());
        // When both have a clock time, any fix that is not newer than the row counts as already
        // stored.
        if (lastTime > 0 && fix.getTime() > 0) {
            return fix.getTime() <= lastTime;
        }
        // Without clock times, only an exact match of elapsed realtime and coordinates counts as
        // already stored.
        return longValue(last.getElapsedRealtimeNanos()) == fix.getElapsedRealtimeNanos()
                && last.getLatitude() != null && last.getLatitude() == fix.getLatitude()
                && last.getLongitude() != null && last.getLongitude() == fix.getLongitude();
    }

    private static TaximeterSegment findLastSegment(Long sessionId) {
        return SQLite.select()
                .from(TaximeterSegment.class)
                .where(TaximeterSegment_Table.sessionId.eq(sessionId))
                .orderBy(TaximeterSegment_Table.id, false)
                .querySingle();
    }

    /**
     * The session's last row with a counted move, else its first row.
     */
    private static Location loadAnchor(Long sessionId) {
        List<TaximeterSegment> segments = SQLite.select()
                .from(TaximeterSegment.class)
                .where(TaximeterSegment_Table.sessionId.eq(sessionId))
                .orderBy(TaximeterSegment_Table.id, true)
                .queryList();
        TaximeterSegment anchorSegment = null;
        for (TaximeterSegment segment : segments) {
            // The first row is taken, and each later row with a counted distance replaces it. Rows
            // with distances 0, 30, 0, 0 give the second row.
            if (anchorSegment == null || segment.getDistance() > 0) {
                anchorSegment = segment;
            }
        }
        return anchorSegment == null ? null : toLocation(anchorSegment);
    }

    private static Location toLocation(TaximeterSegment segment) {
        // Missing values fall back to the GPS provider and 0. A time of 0 makes measure fall back
        // to elapsed realtime when it computes elapsed time.
        Location location = new Location(segment.getProvider() == null ? LocationManager.GPS_PROVIDER : segment.getProvider());
        location.setLatitude(segment.getLatitude() == null ? 0 : segment.getLatitude());
        location.setLongitude(segment.getLongitude() == null ? 0 : segment.getLongitude());
        location.setTime(longValue(segment.getTime()));
        location.setElapsedRealtimeNanos(longValue(segment.getElapsedRealtimeNanos()));
        return location;
    }

    private static long longValue(Long value) {
        return value == null ? 0 : value;
    }
}
