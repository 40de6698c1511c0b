/*
 * Checks how a screen's message job is matched to its answer, using AwaitStatusJob, which sends an
 * acknowledgement the server never answers and expects a StatusMessage. On the login screen the
 * job gets no answer and fails with a toast exactly when the HTTP total timeout from Preferences
 * has passed. On the home screen, pushed messages built by push answer it. Only a message carrying
 * the job's message id as messageOriginId and the StatusMessage type completes the job; any other
 * message goes to the screen's own handling.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.message.AcknowledgeMessage;
import br.com.raldazo.taxifonedriver.message.MessageBody;
import br.com.raldazo.taxifonedriver.message.StatusMessage;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.messagejob.MessageJob;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Message jobs of the screens: the answer is the message of the awaited type whose header
 * messageOriginId is the id of the message sent; without it the job times out.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageAwareActivityTest {

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    /** Sends an AcknowledgeMessage (the server takes it and answers nothing) and awaits a StatusMessage. */
    public static class AwaitStatusJob extends MessageJob<AcknowledgeMessage, MessageBody, StatusMessage> {
        @Override
        public void start() {
            // The message is built in start, so getMessage() only has a value after the job is
            // posted; the header id read later comes from here.
            message = MessageBuilder.create().createAcknowledgeMessage(null);
        }

        @Override
        public String getJobType() {
            return "AwaitStatusJob";
        }

        @Override
        public void onResultSuccess() {
        }
    }

    @Test
    public void jobTimesOutOrTakesTheAnswerWithItsOriginIdAndType() {
        support.configureCompany();
        support.login();
        LoginActivity login = support.start(LoginActivity.class, new Intent(support.app, LoginActivity.class));
        AwaitStatusJob unanswered = new AwaitStatusJob();
        login.postMessageJob(unanswered, "Aguarde");
        // The server records each acknowledgement it receives, so the count shows the job's
        // message went out; the second job brings it to 2.
        support.waitUntil("sent", () -> support.server.state().acknowledged().size() == 1);
        // Idling to 100 ms short of the timeout must give no toast, and the last 100 ms must raise
        // it; with a 30000 ms timeout that is 29900 ms, then 30000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Preferences.getInstance(support.app).getHttpTotalTimeout() - 100));
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(support.app.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());
        // A timed-out job keeps a null result.
        assertNull(unanswered.getResult());

        HomeActivity home = support.start(HomeActivity.class, HomeActivity.showIntent(support.app));
        TextView statusTextView = home.findViewById(R.id.statusTextView);
        AwaitStatusJob job = new AwaitStatusJob();
        home.postMessageJob(job, "Aguarde");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Posting the job shows a ProgressDialog, which must be gone once the answer arrives.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        support.waitUntil("sent", () -> support.server.state().acknowledged().size() == 2);
        String id = job.getMessage().getHeader().getMessageId();

        // another origin: a message for the screen; the awaited origin but another type: not the answer
        push("StatusMessage", "outra", "{\"status\":\"" + TaxifoneDriverStatus.BUSY + "\"}");
        // The wait proves this message was handled before the next pushes, so the later checks are
        // not racing it.
        support.waitUntil("shown by the screen", () -> TaxifoneDriverStatus.getLabel(TaxifoneDriverStatus.BUSY, home).contentEquals(statusTextView.getText()));
        // Right origin, wrong type: the job must stay unanswered, so the result below can only
        // come from the FREE status.
        push("TextMessage", id, "{\"text\":\"oi\"}");
        push("StatusMessage", id, "{\"status\":\"" + TaxifoneDriverStatus.FREE + "\"}");
        support.waitUntil("answered", () -> job.getResult() != null);
        assertTrue(job.getResult().isSucess());
        assertEquals(TaxifoneDriverStatus.FREE, job.getResult().getResponseMessage().getBody().getStatus());
        assertFalse(progress.isShowing());
        // the other screens' copies of the event are delivered before the test ends
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void push(String type, String originId, String body) {
        // Builds the device-bound JSON from the driver's prefix, the header type and origin, and
        // the raw body text, and dispatches it as a message event.
        support.dispatch("message", "{\"prefix\":\""
                + AppTestSupport.PREFIX + "\",\"header\":{\"messageType\":\"" + type + "\",\"messageOriginId\":\"" + originId
                + "\"},\"body\":" + body + "}");
    }
}
