package br.com.raldazo.taxifonedriver.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import br.com.raldazo.taxifonedriver.event.MessageEvent;
import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.messagejob.MessageJob;
import br.com.raldazo.taxifonedriver.messagejob.MessageJobResult;
import br.com.raldazo.taxifonedriver.service.AppThemeService;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.RemoteService;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;
import br.com.raldazo.taxifonedriver.util.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the app's screens. It applies the chosen theme and font size, keeps the screen on when
 * asked, hands the server's messages to onMessage while the screen is started, and runs message
 * jobs: a message sent to the server whose answer the screen waits for.
 */
public abstract class MessageAwareActivity extends AppCompatActivity {

    private static final String TAG = "MessageAwareActivity";

    /**
     * Ids of the messages sent by message jobs whose answers are awaited, in every screen.
     */
    private static final Set<String> awaitedMessageIds = Collections.synchronizedSet(new HashSet<>());

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<PendingMessageJob> pendingMessageJobs = new ArrayList<>();

    /**
     * Whether a screen is waiting for this message as the answer of one of its message jobs.
     */
    public static boolean isAwaitingResponse(Message message) {
        return message.getHeader() != null && message.getHeader().getMessageOriginId() != null
                && awaitedMessageIds.contains(message.getHeader().getMessageOriginId());
    }

    /**
     * The theme is applied before super.onCreate and the subclass's setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new AppThemeService(this).setAppTheme().updateFontSize();
        super.onCreate(savedInstanceState);

        if (keepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Pending message jobs end with the screen, without a callback.
     */
    @Override
    protected void onDestroy() {
        for (PendingMessageJob pendingMessageJob : new ArrayList<>(pendingMessageJobs)) {
            removePendingMessageJob(pendingMessageJob);
        }
        super.onDestroy();
    }

    /**
     * Whether the screen stays on while this activity is shown.
     */
    protected boolean keepScreenOn() {
        return true;
    }

    /**
     * Called on the main thread with each message received while the screen is started, except the
     * answers taken by this screen's message jobs.
     */
    protected void onMessage(Message message) {
    }

    /**
     * Called on the main thread when a message job ends: answered (see its result) or not sent.
     */
    protected void onReceiveMessageJob(MessageJob messageJob) {
    }

    /**
     * Called on the main thread when no answer came within the HTTP total timeout.
     */
    protected void onMessageJobTimeout(MessageJob messageJob) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        Message message = messageEvent.getMessage();
        if (message == null) {
            return;
        }

        for (PendingMessageJob pendingMessageJob : new ArrayList<>(pendingMessageJobs)) {
            if (pendingMessageJob.messageJob.isResponse(message)) {
                onMessageJobResponse(pendingMessageJob, message);
                return;
            }
        }

        onMessage(message);
    }

    /**
     * Sends the job's message (built by job.start()) with a progress dialog showing the text, and
     * waits for its answer: onReceiveMessageJob when it comes or when the message cannot be sent,
     * onMessageJobTimeout when nothing comes within the HTTP total timeout.
     */
    @SuppressWarnings("unchecked")
    protected void postMessageJob(final MessageJob messageJob, String progressText) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressText);
        progressDialog.setCancelable(false);
        progressDialog.show();

        messageJob.start();
        final Message message = messageJob.getMessage();
        final PendingMessageJob pendingMessageJob = new PendingMessageJob(messageJob, progressDialog);
        pendingMessageJobs.add(pendingMessageJob);
        awaitedMessageIds.add(message.getHeader().getMessageId());

        int timeout = Preferences.getInstance(this).getHttpTotalTimeout();
        handler.postDelayed(pendingMessageJob.timeoutRunnable, timeout);

        TaskExecutor.getInstance().queue(new TaskExecutor.Task<RemoteServiceResponse>() {
            @Override
            public RemoteServiceResponse doInBackground() {
                return RemoteService.postMessage(message, getApplicationContext());
            }

            @Override
            public void onComplete(RemoteServiceResponse response) {
                // A sent message waits for its answer. The answer may also have come already.
                if (response != null && response.isSuccess()) {
                    return;
                }

                Log.w(TAG, "falha ao enviar " + messageJob.getJobType() + ": " + (response == null ? null : response.getErrorMessage()));
                if (removePendingMessageJob(pendingMessageJob)) {
                    messageJob.setResult(MessageJobResult.requestFail());
                    onReceiveMessageJob(messageJob);
                }
            }
        }, timeout);
    }

    @SuppressWarnings("unchecked")
    private void onMessageJobResponse(PendingMessageJob pendingMessageJob, Message message) {
        if (!removePendingMessageJob(pendingMessageJob)) {
            return;
        }

        MessageJob messageJob = pendingMessageJob.messageJob;
        if (messageJob.isResponseSuccess(message)) {
            messageJob.setResult(MessageJobResult.success(message));
            messageJob.onResultSuccess();
        } else {
            messageJob.setResult(MessageJobResult.responseFail(message));
        }

        onReceiveMessageJob(messageJob);
    }

    /**
     * Ends the wait of a job. False when it had already ended.
     */
    private boolean removePendingMessageJob(PendingMessageJob pendingMessageJob) {
        if (!pendingMessageJobs.remove(pendingMessageJob)) {
            return false;
        }

        handler.removeCallbacks(pendingMessageJob.timeoutRunnable);
        awaitedMessageIds.remove(pendingMessageJob.messageJob.getMessage().getHeader().getMessageId());
        if (pendingMessageJob.progressDialog.isShowing()) {
            pendingMessageJob.progressDialog.dismiss();
        }
        return true;
    }

    /**
     * A message job waiting for its answer.
     */
    private class PendingMessageJob {

        private final MessageJob messageJob;
        private final ProgressDialog progressDialog;
        private final Runnable timeoutRunnable;

        PendingMessageJob(MessageJob messageJob, ProgressDialog progressDialog) {
            this.messageJob = messageJob;
            this.progressDialog = progressDialog;
            this.timeoutRunnable = () -> {
                if (removePendingMessageJob(this)) {
                    onMessageJobTimeout(messageJob);
                }
            };
        }
    }
}
