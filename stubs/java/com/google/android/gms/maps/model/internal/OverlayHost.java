// Part of the stand-in for Google Play services Maps (play-services-maps is not usable here: only the
// Google Play services app draws its map). Not an API of the real SDK: the link between a Marker
// and the map that drew it.
package com.google.android.gms.maps.model.internal;

import com.google.android.gms.maps.model.Marker;

/**
 * What a marker asks of the map that holds it.
 */
public interface OverlayHost {

    void removeMarker(Marker marker);

    void showInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);
}
