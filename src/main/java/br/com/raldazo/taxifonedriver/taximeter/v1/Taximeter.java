/*
 * Meters one ride in memory. start builds new totals, resume adopts totals kept earlier,
 * onLocation adds each fix to jobData through a tariff step, finish stamps the finish date and
 * reset forgets the ride. The ride is running only while jobData exists without a finish date; at
 * other times onLocation only records the fix. Distance is measured from the anchor and elapsed
 * time from previousFix, so the two differ whenever a fix's move was too short to count. The
 * status strings and current speed and flag describe the latest fix, for display.
 */
package br.com.raldazo.taxifonedriver.taximeter.v1;

import android.location.Location;

import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;
import br.com.raldazo.taxifonedriver.taximeter.TaximeterTariff;

import java.util.Date;

/**
 * Version 1 taximeter: meters one ride in memory, fix by fix, with the ride's tariff. It lives in
 * TaximeterService, which keeps its totals in Preferences after every change.
 */
public class Taximeter {

    public static final String STATUS_FREE = "Livre";
    public static final String STATUS_MOVING = "Em movimento";
    public static final String STATUS_SLOW_SPEED = "Parado";
    public static final String STATUS_FINISHED = "Finalizado";

    private String currentJobId;
    /**
     * Null until the first location arrives.
     */
    private String currentStatus;
    /**
     * Stays 1 until start or the first fix sets it from the date.
     */
    private int currentFlag = 1;
    private double currentSpeed;
    private Location lastLocation;
    private Location previousFix;
    private Location anchor;
    private TaximeterTariff tariff;
    private TaximeterJobData jobData;

    /**
     * Starts metering the ride from its cost on start.
     */
    public void start(String jobId, TaximeterTariff tariff, Date start) {
        TaximeterJobData data = new TaximeterJobData();
        data.setQru(jobId);
        data.setStart(start);
        data.setTotalCost(tariff.getCostOnStart());
        // start shares resume's initialisation; the flag is set afterwards because resume does not
        // set it.
        resume(data, tariff);
        currentFlag = tariff.getFlag(start);
    }

    /**
     * Goes on metering from totals kept earlier. The next fix only sets the anchor.
     */
    public void resume(TaximeterJobData data, TaximeterTariff tariff) {
        this.currentJobId = data.getQru();
        this.jobData = data;
        this.tariff = tariff;
        // With no anchor, whatever the car moved between the kept totals and the first new fix is
        // never counted.
        this.anchor = null;
        this.previousFix = null;
        this.currentSpeed = 0;
        // Totals that already have a finish date resume as finished, so isRunning is false and no
        // fix is metered.
        this.currentStatus = data.getFinish() == null ? STATUS_MOVING : STATUS_FINISHED;
    }

    /**
     * Takes a fix. Returns true when the totals changed.
     */
    public boolean onLocation(Location fix, Date serverDate) {
        // Recorded before any check, so the last location is known even when nothing is metered.
        lastLocation = fix;
        if (!isRunning()) {
            // Only a meter that has no status yet shows Free; a finished ride keeps Finished.
            if (currentStatus == null) {
                currentStatus = STATUS_FREE;
            }
            return false;
        }
        if (!tariff.isAccurate(fix)) {
            return false;
        }

        // The first accurate fix has nothing to be measured from, so it only anchors, and the
        // totals are reported unchanged.
        if (anchor == null) {
            anchor = fix;
            previousFix = fix;
            currentFlag = tariff.getFlag(serverDate);
            return false;
        }

        TaximeterTariff.Step step = tariff.measure(anchor, previousFix.getTime(), previousFix.getElapsedRealtimeNanos(), fix, serverDate);
        double distanceKm = step.getDistance() / 1000D;
        jobData.setTotalDistance(jobData.getTotalDistance() + distanceKm);
        // Any flag other than 2 is counted as flag 1.
        if (step.getFlag() == 2) {
            jobData.setTotalDistanceFlag2(jobData.getTotalDistanceFlag2() + distanceKm);
        } else {
            jobData.setTotalDistanceFlag1(jobData.getTotalDistanceFlag1() + distanceKm);
        }
        jobData.setTotalStoppedTime(jobData.getTotalStoppedTime() + step.getStoppedTime());
        // The version 2 price charges slow-speed time instead of distance: 60000 ms at slow speed
        // with a cost of 30 per hour adds 60000 / 3600000 * 30 = 0.5.
        jobData.setTotalCost(jobData.getTotalCost() + step.getPriceV2());

        // previousFix advances on every accepted fix, while the anchor moves only on a counted
        // move.
        previousFix = fix;
        if (step.isMoved()) {
            anchor = fix;
        }
        currentSpeed = step.getSpeedKmh();
        currentFlag = step.getFlag();
        currentStatus = step.isSlowSpeed() ? STATUS_SLOW_SPEED : STATUS_MOVING;
        return true;
    }

    /**
     * Stops metering; the totals stay.
     */
    public void finish(Date finish) {
        // Only a running ride is finished, so a second call keeps the first finish date.
        if (isRunning()) {
            jobData.setFinish(finish);
            currentStatus = STATUS_FINISHED;
        }
    }

    /**
     * lastLocation is kept, so the latest position survives the reset.
     */
    public void reset() {
        currentJobId = null;
        currentStatus = null;
        currentFlag = 1;
        currentSpeed = 0;
        previousFix = null;
        anchor = null;
        tariff = null;
        jobData = null;
    }

    public boolean isRunning() {
        return jobData != null && jobData.getFinish() == null;
    }

    public TaximeterJobData getJobData() {
        return jobData;
    }

    public String getCurrectJobId() {
        return currentJobId;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    /**
     * Distance in km.
     */
    public double getCurrentDistance() {
        return jobData == null ? 0 : jobData.getTotalDistance();
    }

    public double getCurrentCost() {
        return jobData == null ? 0 : jobData.getTotalCost();
    }

    public int getCurrentFlag() {
        return currentFlag;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Speed in km/h over the last counted move.
     */
    public double getCurrentSpeed() {
        return currentSpeed;
    }
}
