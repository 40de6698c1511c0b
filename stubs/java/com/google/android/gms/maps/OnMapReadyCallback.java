// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Play services Maps
// (play-services-maps is not usable here: only the Google Play services app draws its map).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    /**
     * Called on the main thread once the map can be used.
     */
    void onMapReady(GoogleMap googleMap);
}
