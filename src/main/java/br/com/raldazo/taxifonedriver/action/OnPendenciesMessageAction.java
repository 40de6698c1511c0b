/*
 * Holds the last pendency list the server sent as a static, process-wide value that screens read
 * with getPendencies. Each message replaces the whole list instead of changing it.
 */
package br.com.raldazo.taxifonedriver.action;

import android.content.Context;

import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.message.PendenciesMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the latest pendencies (jobs offered to the driver) sent by the server.
 */
public class OnPendenciesMessageAction implements MessageAction {

    /**
     * Volatile and swapped as a whole, so a reader on another thread gets the old list or the new
     * one, never a list being changed.
     */
    private static volatile List<PendenciesMessage.Pendency> pendencies = Collections.emptyList();

    @Override
    public void execute(Message message, Context context) {
        PendenciesMessage.PendenciesMessageBody body = ((PendenciesMessage) message).getBody();
        List<PendenciesMessage.Pendency> received = body == null ? null : body.getPendencies();
        // A copy wrapped as unmodifiable, so later changes to the message's list do not reach the
        // stored one and readers cannot change it.
        pendencies = received == null
                ? Collections.<PendenciesMessage.Pendency>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(received));
    }

    /**
     * The latest pendencies; empty, never null, when there are none.
     */
    public static List<PendenciesMessage.Pendency> getPendencies() {
        return pendencies;
    }

    public static void clearPendencies(Context context) {
        pendencies = Collections.emptyList();
    }
}
