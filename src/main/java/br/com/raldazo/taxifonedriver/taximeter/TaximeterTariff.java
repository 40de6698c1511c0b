package br.com.raldazo.taxifonedriver.taximeter;

import android.location.Location;

import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.util.LangUtil;

import java.util.Date;

/**
 * Prices of one ride (the ride's cost on start, cost per km of flags 1 and 2 and cost of slow
 * speed per hour) with the company's taximeter settings. Both taximeter versions measure each GPS
 * fix with it.
 * <p>
 * A fix is measured from the anchor, the last position whose move was counted. A move shorter than
 * the minimum distance is GPS noise: it counts no distance and the anchor stays. The speed is the
 * counted distance over the time since the anchor. At slow speed (below the company's limit, or
 * not moving) the time since the previous fix is charged at the cost of slow speed and the
 * distance is not charged; otherwise the distance is charged at the cost per km of the flag in
 * force.
 */
public class TaximeterTariff {

    private static final double MILLIS_PER_HOUR = 3600000D;

    private final TaximeterConfig config;
    private final double costOnStart;
    private final double costPerKmFlag1;
    private final double costPerKmFlag2;
    private final double costSlowSpeed;

    public TaximeterTariff(Job job, TaximeterConfig config) {
        this.config = config;
        this.costOnStart = LangUtil.valueOrElse(job.getCostOnStart(), 0D);
        this.costPerKmFlag1 = LangUtil.valueOrElse(job.getCostPerKmFlag1(), 0D);
        this.costPerKmFlag2 = LangUtil.valueOrElse(job.getCostPerKmFlag2(), costPerKmFlag1);
        this.costSlowSpeed = LangUtil.valueOrElse(job.getCostSlowSpeed(), 0D);
    }

    public double getCostOnStart() {
        return costOnStart;
    }

    public int getFlag(Date date) {
        return config.getFlag(date);
    }

    public long getLocationIntervalMillis() {
        return config.getLocationIntervalMillis();
    }

    /**
     * False for a fix whose accuracy is worse than the company's limit.
     */
    public boolean isAccurate(Location fix) {
        return !fix.hasAccuracy() || fix.getAccuracy() <= config.getMaxAccuracyMeters();
    }

    /**
     * Measures a fix against the anchor and the previous fix (its time and elapsed realtime).
     */
    public Step measure(Location anchor, long previousTime, long previousElapsedRealtimeNanos, Location fix, Date serverDate) {
        float rawDistance = anchor.distanceTo(fix);
        boolean moved = rawDistance > 0 && rawDistance >= config.getMinDistanceMeters();
        float distance = moved ? rawDistance : 0F;

        long elapsed = elapsedMillis(previousTime, previousElapsedRealtimeNanos, fix);
        long sinceAnchor = elapsedMillis(anchor.getTime(), anchor.getElapsedRealtimeNanos(), fix);

        double speedKmh;
        boolean slowSpeed;
        if (!moved) {
            speedKmh = 0;
            slowSpeed = true;
        } else if (sinceAnchor > 0) {
            speedKmh = distance / (double) sinceAnchor * 3600D;
            slowSpeed = config.isSlowSpeed(speedKmh);
        } else if (fix.hasSpeed()) {
            speedKmh = fix.getSpeed() * 3.6D;
            slowSpeed = config.isSlowSpeed(speedKmh);
        } else {
            // No time to measure with: a counted move is charged as distance.
            speedKmh = 0;
            slowSpeed = false;
        }

        int flag = config.getFlag(serverDate);
        double price = distance / 1000D * (flag == 2 ? costPerKmFlag2 : costPerKmFlag1);
        double priceV2 = slowSpeed ? elapsed / MILLIS_PER_HOUR * costSlowSpeed : price;
        long stoppedTime = slowSpeed ? elapsed : 0;

        return new Step(distance, elapsed, stoppedTime, speedKmh, slowSpeed, flag, price, priceV2, moved);
    }

    /**
     * Milliseconds between two fixes by their clock time, or by their elapsed realtime when a clock
     * time is missing; 0 when neither can tell.
     */
    private static long elapsedMillis(long previousTime, long previousElapsedRealtimeNanos, Location fix) {
        if (previousTime > 0 && fix.getTime() > 0 && fix.getTime() >= previousTime) {
            return fix.getTime() - previousTime;
        }
        if (previousElapsedRealtimeNanos > 0 && fix.getElapsedRealtimeNanos() >= previousElapsedRealtimeNanos) {
            return (fix.getElapsedRealtimeNanos() - previousElapsedRealtimeNanos) / 1000000L;
        }
        return 0;
    }

    /**
     * What one fix adds: counted distance (metres), elapsed and slow-speed time (ms), speed (km/h),
     * the flag, the distance price and the version 2 price (time at slow speed, else distance).
     */
    public static class Step {
        private final float distance;
        private final long elapsed;
        private final long stoppedTime;
        private final double speedKmh;
        private final boolean slowSpeed;
        private final int flag;
        private final double price;
        private final double priceV2;
        private final boolean moved;

        Step(float distance, long elapsed, long stoppedTime, double speedKmh, boolean slowSpeed, int flag,
             double price, double priceV2, boolean moved) {
            this.distance = distance;
            this.elapsed = elapsed;
            this.stoppedTime = stoppedTime;
            this.speedKmh = speedKmh;
            this.slowSpeed = slowSpeed;
            this.flag = flag;
            this.price = price;
            this.priceV2 = priceV2;
            this.moved = moved;
        }

        public float getDistance() {
            return distance;
        }

        public long getElapsed() {
            return elapsed;
        }

        public long getStoppedTime() {
            return stoppedTime;
        }

        public double getSpeedKmh() {
            return speedKmh;
        }

        public boolean isSlowSpeed() {
            return slowSpeed;
        }

        public int getFlag() {
            return flag;
        }

        public double getPrice() {
            return price;
        }

        public double getPriceV2() {
            return priceV2;
        }

        /**
         * True when the move was counted, so the fix becomes the new anchor.
         */
        public boolean isMoved() {
            return moved;
        }
    }
}
