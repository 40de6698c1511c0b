package br.com.raldazo.taxifonedriver.util.taskexecutor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs tasks on worker threads and hands each result to the main thread. A task that throws, or
 * that is not done within its timeout, completes with a null result; a result that arrives after
 * the timeout is dropped. onComplete is called exactly once per task.
 */
public class TaskExecutor {

    private static final String TAG = "TaskExecutor";

    /**
     * The work (doInBackground, on a worker thread) and its continuation (onComplete, on the main
     * thread).
     */
    public interface Task<T> {
        T doInBackground();

        void onComplete(T result);
    }

    private static TaskExecutor instance;

    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /**
     * Starts the task now. timeoutMs of zero or less means no timeout.
     */
    public <T> void queue(final Task<T> task, int timeoutMs) {
        final AtomicBoolean completed = new AtomicBoolean(false);
        workers.execute(() -> {
            T result = null;
            try {
                result = task.doInBackground();
            } catch (Exception e) {
                Log.e(TAG, "task failed: " + task.getClass().getName(), e);
            }
            complete(task, result, completed);
        });
        if (timeoutMs > 0) {
            timer.schedule(() -> {
                if (!completed.get()) {
                    Log.w(TAG, "task timed out after " + timeoutMs + " ms: " + task.getClass().getName());
                    complete(task, null, completed);
                }
            }, timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    private <T> void complete(final Task<T> task, final T result, AtomicBoolean completed) {
        if (completed.compareAndSet(false, true)) {
            new Handler(Looper.getMainLooper()).post(() -> task.onComplete(result));
        }
    }
}
