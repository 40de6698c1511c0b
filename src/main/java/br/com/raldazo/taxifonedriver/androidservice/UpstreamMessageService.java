package br.com.raldazo.taxifonedriver.androidservice;

import android.content.Context;
import android.util.Log;

import br.com.raldazo.taxifonedriver.message.Message;
import br.com.raldazo.taxifonedriver.service.RemoteService;
import br.com.raldazo.taxifonedriver.service.RemoteServiceResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends messages from the device to the server without waiting for them. The messages go out one
 * at a time, in the order they were given, on a background thread.
 */
public class UpstreamMessageService {

    private static final String TAG = "UpstreamMessageService";

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Queues the message. A failure is only logged.
     */
    public static void send(final Message message, Context context) {
        final Context applicationContext = context.getApplicationContext();

        executor.execute(() -> {
            try {
                RemoteServiceResponse response = RemoteService.postMessage(message, applicationContext);
                if (!response.isSuccess()) {
                    Log.w(TAG, "falha ao enviar " + message.getHeader().getMessageType() + ": " + response.getErrorMessage());
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "erro ao enviar mensagem", e);
            }
        });
    }
}
