// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Play services Maps
// (play-services-maps is not usable here: only the Google Play services app draws its map).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image);
    }
}
