package br.com.raldazo.taxifonedriver.util;

import android.os.Handler;

/**
 * Runs a callback on a Handler's thread every period milliseconds, from start() until stop() or
 * until the callback returns false. The first run happens right after start().
 */
public class PeriodicTask {

    /**
     * One run of the periodic work. Returns true to keep running.
     */
    public interface Callback {
        boolean run();
    }

    private final Handler handler;
    private final long periodMillis;
    private final Callback callback;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (callback.run() && running) {
                handler.postDelayed(this, periodMillis);
            } else {
                running = false;
            }
        }
    };

    public PeriodicTask(Handler handler, long periodMillis, Callback callback) {
        this.handler = handler;
        this.periodMillis = periodMillis;
        this.callback = callback;
    }

    /**
     * Starts the runs; does nothing when already running.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }
}
