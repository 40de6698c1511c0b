// Stand-in for com.google.android.gms.location.places.Place, the legacy Places API of Google Play
// services (play-services-places is not served, and it needed the Google Play services app).
// Only the members the app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place with its id, name, address and point.
 */
public interface Place {

    String getId();

    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();

    /**
     * A copy that stays usable after the buffer it came from is released.
     */
    Place freeze();
}
