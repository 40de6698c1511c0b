// Stand-in for com.google.android.gms.location.places.PlaceBuffer, the legacy Places API of Google
// Play services (play-services-places is not served, and it needed the Google Play services app).
// Only the members the app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a place query: its status and the places found. After release() it holds none.
 */
public class PlaceBuffer implements Result {

    private final Status status;
    private final List<Place> places;

    public PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<>(places);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Place get(int position) {
        return places.get(position);
    }

    public void release() {
        places.clear();
    }
}
