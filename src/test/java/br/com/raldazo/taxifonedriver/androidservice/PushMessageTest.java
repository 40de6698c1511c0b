/*
 * Feeds messages through support.dispatch to a logged-in home screen and checks the effects on the
 * device and on the server. The first test pushes three StatusMessages. Those with an empty
 * messageOriginId are acknowledged by id; one with a non-empty origin counts as a reply, which is
 * still applied and shown but never acknowledged. The second test pushes a TextMessage, which
 * starts HomeActivity again to show the text in a dialog. It then checks that the driver's OK is
 * stored by the server under the text's messageId.
 */
package br.com.raldazo.taxifonedriver.androidservice;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.service.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A message the server queues for the device comes through the push stand-in, is acknowledged
 * (unless it is a reply), runs its action and reaches the open screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Rule
    public final AppTestSupport support = new AppTestSupport();

    @Test
    public void queuedStatusMessageIsAcknowledgedAppliedAndShown() {
        HomeActivity home = support.loggedInHome();
        TextView statusTextView = home.findViewById(R.id.statusTextView);

        pushStatus("push-1", "", TaxifoneDriverStatus.BUSY);
        support.waitUntil("status shown", () -> TaxifoneDriverStatus.getLabel(TaxifoneDriverStatus.BUSY, home).contentEquals(statusTextView.getText()));
        // Besides the label, the pushed status is kept in Preferences.
        assertEquals(TaxifoneDriverStatus.BUSY, Preferences.getInstance(support.app).getTaxifoneDriverStatus());
        support.waitUntil("acknowledged", () -> support.server.state().acknowledged().contains("push-1"));

        // a reply is not acknowledged (acknowledgements go out in order: push-3's comes after any of push-2)
        pushStatus("push-2", "outra", TaxifoneDriverStatus.FREE);
        support.waitUntil("reply shown", () -> TaxifoneDriverStatus.getLabel(TaxifoneDriverStatus.FREE, home).contentEquals(statusTextView.getText()));
        pushStatus("push-3", "", TaxifoneDriverStatus.BUSY);
        support.waitUntil("acknowledged", () -> support.server.state().acknowledged().contains("push-3"));
        // Waiting for push-3 and then comparing the whole list proves push-2 was skipped, since
        // any acknowledgement of it would have come earlier.
        assertEquals(Arrays.asList("push-1", "push-3"), support.server.state().acknowledged());
        // push-3 reaches the screens before the test ends
        support.waitUntil("status shown", () -> TaxifoneDriverStatus.getLabel(TaxifoneDriverStatus.BUSY, home).contentEquals(statusTextView.getText()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void baseTextIsShownAndTheDriversOkAnswersIt() {
        support.loggedInHome();
        support.dispatch("message", "{\"prefix\":\"" + AppTestSupport.PREFIX + "\",\"header\":{\"messageType\":\"TextMessage\","
                + "\"messageId\":\"text-1\"},\"body\":{\"text\":\"Dirija-se ao PA Centro, por favor\"}}");
        // The text is shown through a new start of HomeActivity; the test waits for that intent
        // and starts it, so the dialog gets created.
        support.start(HomeActivity.class, support.awaitStarted(HomeActivity.class));
        AlertDialog dialog = AppTestSupport.latestDialog();
        assertEquals("Dirija-se ao PA Centro, por favor", AppTestSupport.text(dialog, android.R.id.message));
        // Nothing is sent to the server until the driver presses OK.
        assertTrue(support.server.state().textResponses().isEmpty());

        AppTestSupport.ok(dialog);
        support.waitUntil("answer kept", () -> "OK".equals(support.server.state().textResponses().get("text-1")));
    }

    private void pushStatus(String messageId, String originId, String status) {
        // An empty originId gives "messageOriginId":"", which is how the first test marks messages
        // that are not replies.
        support.dispatch("message", "{\"prefix\":\"" + AppTestSupport.PREFIX + "\",\"header\":{\"messageType\":\"StatusMessage\",\"messageId\":\"" + messageId
                + "\",\"messageOriginId\":\"" + originId + "\"},\"body\":{\"status\":\"" + status + "\"}}");
    }
}
