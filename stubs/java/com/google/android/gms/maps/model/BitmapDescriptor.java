// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services Maps
// (play-services-maps is not usable here: only the Google Play services app draws its map).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The image of a marker. Built by {@link BitmapDescriptorFactory}.
 */
public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The image the map view draws for the marker.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
