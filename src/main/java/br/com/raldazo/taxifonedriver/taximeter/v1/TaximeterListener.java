package br.com.raldazo.taxifonedriver.taximeter.v1;

import br.com.raldazo.taxifonedriver.taximeter.TaximeterJobData;

import com.google.android.gms.common.ConnectionResult;

/**
 * Receives the events of the version 1 taximeter held by TaximeterService, on the main thread.
 */
public interface TaximeterListener {

    /**
     * The taximeter can't receive locations (no permission or no GPS).
     */
    void failOnStart(ConnectionResult result);

    /**
     * The running totals changed.
     */
    void onTaximeterUpdate(TaximeterJobData data);

    /**
     * The taximeter receives locations and can start a ride.
     */
    void readyToStart();
}
