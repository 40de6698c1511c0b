// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services Maps
// (play-services-maps is not usable here: only the Google Play services app draws its map).
package com.google.android.gms.maps;

/**
 * Map controls. The zoom buttons are off by default, as in the Maps SDK.
 */
public final class UiSettings {

    private final PlainMapView view;

    UiSettings(PlainMapView view) {
        this.view = view;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        view.setZoomControlsVisible(enabled);
    }
}
