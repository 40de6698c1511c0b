package br.com.raldazo.taxifonedriver.taximeter;

import br.com.raldazo.taxifonedriver.util.MathUtil;

import java.util.Date;

/**
 * Running totals of the taximeter for one ride. Distances are in kilometres, the stopped time in
 * milliseconds and the cost in reais. It is stored as JSON in Preferences (job data and snapshot),
 * so the dates are kept as epoch milliseconds.
 */
public class TaximeterJobData {

    private String qru;
    /**
     * Version 2 only: the session whose segment rows hold these totals.
     */
    private Long sessionId;
    private Long start;
    private Long finish;
    private double totalCost;
    private double totalDistance;
    private double totalDistanceFlag1;
    private double totalDistanceFlag2;
    private long totalStoppedTime;

    public TaximeterJobData() {
    }

    /**
     * Copy of the given totals, used for the finalization snapshot.
     */
    public TaximeterJobData(TaximeterJobData other) {
        this.qru = other.qru;
        this.sessionId = other.sessionId;
        this.start = other.start;
        this.finish = other.finish;
        this.totalCost = other.totalCost;
        this.totalDistance = other.totalDistance;
        this.totalDistanceFlag1 = other.totalDistanceFlag1;
        this.totalDistanceFlag2 = other.totalDistanceFlag2;
        this.totalStoppedTime = other.totalStoppedTime;
    }

    public String getQru() {
        return qru;
    }

    public void setQru(String qru) {
        this.qru = qru;
    }

    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Date getStart() {
        return start == null ? null : new Date(start);
    }

    public void setStart(Date start) {
        this.start = start == null ? null : start.getTime();
    }

    public Date getFinish() {
        return finish == null ? null : new Date(finish);
    }

    public void setFinish(Date finish) {
        this.finish = finish == null ? null : finish.getTime();
    }

    public double getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    /**
     * Cost rounded to cents.
     */
    public double getTotalCostRounded() {
        return MathUtil.round(totalCost, 2);
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    /**
     * Distance in km rounded to two decimals.
     */
    public double getTotalDistanceRounded() {
        return MathUtil.round(totalDistance, 2);
    }

    public double getTotalDistanceFlag1() {
        return totalDistanceFlag1;
    }

    public void setTotalDistanceFlag1(double totalDistanceFlag1) {
        this.totalDistanceFlag1 = totalDistanceFlag1;
    }

    public double getTotalDistanceFlag1Rounded() {
        return MathUtil.round(totalDistanceFlag1, 2);
    }

    public double getTotalDistanceFlag2() {
        return totalDistanceFlag2;
    }

    public void setTotalDistanceFlag2(double totalDistanceFlag2) {
        this.totalDistanceFlag2 = totalDistanceFlag2;
    }

    public double getTotalDistanceFlag2Rounded() {
        return MathUtil.round(totalDistanceFlag2, 2);
    }

    /**
     * Time spent at slow speed, in milliseconds.
     */
    public long getTotalStoppedTime() {
        return totalStoppedTime;
    }

    public void setTotalStoppedTime(long totalStoppedTime) {
        this.totalStoppedTime = totalStoppedTime;
    }
}
