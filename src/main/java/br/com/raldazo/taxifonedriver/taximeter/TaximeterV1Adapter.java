/*
 * Connects a ride screen to the version 1 taximeter inside TaximeterService. connect starts the
 * service and binds it. Once bound, the service's listener copies the totals of this ride into
 * runningData and notifies the screen, and a finish asked for before binding is passed on then.
 * The ready callback fires at most once per connect: on binding, or at once when binding fails.
 * Commands go straight to the service while it is bound; otherwise finish is deferred and clear is
 * sent to the service as an intent action.
 */
package br.com.raldazo.taxifonedriver.taximeter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import br.com.raldazo.taxifonedriver.androidservice.TaximeterService;
import br.com.raldazo.taxifonedriver.entity.Job;
import br.com.raldazo.taxifonedriver.taximeter.v1.TaximeterListener;

import com.google.android.gms.common.ConnectionResult;

/**
 * Taximeter version 1: the ride is metered by the taximeter of TaximeterService, which this adapter
 * starts and binds. The service goes on metering after the screen disconnects; its totals reach
 * the screen through the service's listener.
 */
public class TaximeterV1Adapter extends TaximeterAdapter {

    private static final String TAG = "TaximeterV1Adapter";

    private TaximeterService taximeterService;
    private OnReadyCallback onReadyCallback;
    /**
     * True only while bindService reported success, so disconnect calls unbindService only for a
     * connection that was actually bound.
     */
    private boolean bound;
    /**
     * finish() came before the service was bound; it is passed on when it is.
     */
    private boolean pendingFinish;

    private final TaximeterListener taximeterListener = new TaximeterListener() {
        @Override
        public void failOnStart(ConnectionResult result) {
            Log.w(TAG, "taximetro indisponivel: " + result);
            connected = false;
        }

        @Override
        public void onTaximeterUpdate(TaximeterJobData data) {
            // An update whose QRU differs from this adapter's ride is ignored.
            if (job.getQru().equals(data.getQru())) {
                // A copy, so later changes to the service's object do not alter what the screen
                // shows until the next update.
                runningData = new TaximeterJobData(data);
                notifyUpdate();
            }
        }

        @Override
        public void readyToStart() {
            connected = true;
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof TaximeterService.LocalBinder) {
                taximeterService = ((TaximeterService.LocalBinder) binder).getService();
                taximeterService.setTaximeterListener(taximeterListener);

                // Takes up the totals of this ride that the service was already metering, so a
                // screen that binds later shows them at once.
                TaximeterJobData serviceData = taximeterService.getTaximeter().getJobData();
                if (serviceData != null && job.getQru().equals(serviceData.getQru())) {
                    runningData = new TaximeterJobData(serviceData);
                }
                // Passes on the finish that was deferred while the service was not yet bound.
                if (pendingFinish) {
                    pendingFinish = false;
                    taximeterService.finishSession();
                }
            } else {
                Log.w(TAG, "servico do taximetro nao disponivel");
            }
            // Called on both branches, so the screen is not left waiting when the binder is of
            // another type.
            ready();
            notifyUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped; bound stays true, so disconnect still
            // unbinds.
            taximeterService = null;
            connected = false;
        }
    };

    public TaximeterV1Adapter(Context context, Job job) {
        super(context, job);
    }

    @Override
    public void connect(Job job, OnReadyCallback onReadyCallback) {
        // restore runs first, so the service's totals for this ride, taken in onServiceConnected,
        // are applied after it.
        restore(job);
        this.onReadyCallback = onReadyCallback;

        Intent intent = new Intent(context, TaximeterService.class);
        try {
            // Started as well as bound, so the service keeps running after the screens unbind
            // until stopService is called.
            context.startService(intent);
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.w(TAG, "nao foi possivel iniciar o servico do taximetro", e);
            bound = false;
        }
        // With no binding, onServiceConnected never comes, so the screen is released here.
        if (!bound) {
            ready();
        }
    }

    @Override
    public void disconnect() {
        if (taximeterService != null) {
            // The listener is removed only while it is still this adapter's own, so a listener set
            // later by another adapter is kept.
            if (taximeterService.getTaximeterListener() == taximeterListener) {
                taximeterService.setTaximeterListener(null);
            }
            // A service with no ride to meter is not kept once the screens unbind.
            if (!taximeterService.getTaximeter().isRunning()) {
                context.stopService(new Intent(context, TaximeterService.class));
            }
        }
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        taximeterService = null;
        connected = false;
    }

    @Override
    public void startNewSession() {
        clearFinalization();
        if (taximeterService != null) {
            taximeterService.startNewSession(job);
        }
    }

    @Override
    public void finish() {
        finishRunningData();
        if (taximeterService != null) {
            taximeterService.finishSession();
        } else {
            // Kept until onServiceConnected, which forwards it to the service.
            pendingFinish = true;
        }
    }

    @Override
    public void clear() {
        clearPreferences();
        // Dropping the deferred finish keeps a later binding from finishing a session that has
        // just been cleared.
        pendingFinish = false;
        if (taximeterService != null) {
            taximeterService.clearSession();
        } else {
            // With no bound service the clear goes out as an ACTION_CLEAR intent through
            // startService.
            Intent intent = new Intent(context, TaximeterService.class);
            intent.setAction(TaximeterService.ACTION_CLEAR);
            context.startService(intent);
        }
    }

    private void ready() {
        if (onReadyCallback != null) {
            // Cleared before the call, so a second onServiceConnected does not fire the callback
            // again.
            OnReadyCallback callback = onReadyCallback;
            onReadyCallback = null;
            callback.onReady();
        }
    }
}
