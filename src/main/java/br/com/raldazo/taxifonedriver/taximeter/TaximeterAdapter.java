package br.com.raldazo.taxifonedriver.taximeter;

import android.content.Context;

import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.service.Preferences;

/**
 * What the ride screens use of a taximeter, whatever its version. A screen connects on start and
 * disconnects on stop, so every visible period has its own adapter; the running totals and the
 * finalization live in Preferences (taximeter job data and snapshot), so a new adapter of the same
 * ride takes them over.
 * <p>
 * The finalization is the frozen total the driver finishes with: saved when the price dialog opens,
 * sent with the finish message, and dropped (while still cancelable) when the driver cancels.
 */
public abstract class TaximeterAdapter {

    /**
     * Called once connect is done, connected or not.
     */
    public interface OnReadyCallback {
        void onReady();
    }

    /**
     * Called on the main thread with the running totals after every change.
     */
    public interface OnTaximeterUpdateListener {
        void onTaximeterUpdate(TaximeterJobData data);
    }

    protected final Context context;
    protected Job job;
    protected TaximeterJobData runningData;
    protected TaximeterJobData finalization;
    protected boolean connected;
    private OnTaximeterUpdateListener onTaximeterUpdateListener;

    protected TaximeterAdapter(Context context, Job job) {
        this.context = context.getApplicationContext();
        this.job = job;
    }

    /**
     * Starts receiving fixes for the ride. The callback runs when the taximeter is ready, or when
     * it can't be, so a waiting screen can always go on.
     */
    public abstract void connect(Job job, OnReadyCallback onReadyCallback);

    public abstract void disconnect();

    /**
     * Starts metering the ride from the cost on start, dropping earlier totals.
     */
    public abstract void startNewSession();

    /**
     * Stops metering: called when the finish is sent. The finalization is no longer cancelable.
     */
    public abstract void finish();

    /**
     * Drops everything of the ride: called when the server confirmed the finish.
     */
    public abstract void clear();

    public void setOnTaximeterUpdate(OnTaximeterUpdateListener onTaximeterUpdateListener) {
        this.onTaximeterUpdateListener = onTaximeterUpdateListener;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The running totals after the last fix, or null when the ride is not metered yet.
     */
    public TaximeterJobData getLastSegment() {
        return runningData;
    }

    public double getTotalPrice() {
        return runningData == null ? 0 : runningData.getTotalCost();
    }

    /**
     * Running distance in km.
     */
    public double getTotalDistance() {
        return runningData == null ? 0 : runningData.getTotalDistance();
    }

    public TaximeterJobData getFinalization() {
        return finalization;
    }

    /**
     * Freezes the running totals as the finalization, once: an existing finalization is kept.
     */
    public void saveFinalization() {
        if (finalization == null && runningData != null) {
            finalization = new TaximeterJobData(runningData);
            finalization.setFinish(preferences().getServerDate());
            preferences().setTaximeterSnapshot(finalization);
        }
    }

    /**
     * A finalization can be dropped until the finish is sent.
     */
    public boolean isFinalizationCancelable() {
        return finalization != null && !isFinished();
    }

    public void clearFinalization() {
        finalization = null;
        preferences().setTaximeterSnapshot(null);
    }

    protected boolean isFinished() {
        return runningData != null && runningData.getFinish() != null;
    }

    /**
     * Takes over the ride's totals and finalization kept in Preferences.
     */
    protected void restore(Job job) {
        this.job = job;
        Preferences preferences = preferences();

        TaximeterJobData data = preferences.getTaximeterJobData();
        runningData = data != null && job.getQru().equals(data.getQru()) ? data : null;

        TaximeterJobData snapshot = preferences.getTaximeterSnapshot();
        finalization = snapshot != null && job.getQru().equals(snapshot.getQru()) ? snapshot : null;
    }

    /**
     * Fresh totals of a new session: the cost on start and nothing else.
     */
    protected TaximeterJobData createSessionData(Long sessionId, double costOnStart) {
        TaximeterJobData data = new TaximeterJobData();
        data.setQru(job.getQru());
        data.setSessionId(sessionId);
        data.setStart(preferences().getServerDate());
        data.setTotalCost(costOnStart);
        return data;
    }

    /**
     * Marks the running totals finished at the server time and keeps them.
     */
    protected void finishRunningData() {
        if (runningData != null && runningData.getFinish() == null) {
            runningData.setFinish(preferences().getServerDate());
            preferences().setTaximeterJobData(runningData);
        }
    }

    protected void clearPreferences() {
        runningData = null;
        finalization = null;
        preferences().setTaximeterJobData(null);
        preferences().setTaximeterSnapshot(null);
    }

    protected void notifyUpdate() {
        if (onTaximeterUpdateListener != null && runningData != null) {
            onTaximeterUpdateListener.onTaximeterUpdate(runningData);
        }
    }

    protected TaximeterConfig getConfig() {
        return preferences().getTaximeterConfig();
    }

    protected Preferences preferences() {
        return Preferences.getInstance(context);
    }
}
