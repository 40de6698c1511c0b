// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services Maps
// (play-services-maps is not usable here: only the Google Play services app draws its map).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.model.internal.OverlayHost;

/**
 * A marker on the map, made by GoogleMap.addMarker. Its info window is drawn by the map view
 * through the map's InfoWindowAdapter.
 */
public final class Marker {

    private final OverlayHost host;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;

    public Marker(OverlayHost host, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position is required in MarkerOptions.");
        }
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    /**
     * Takes the marker (and its info window) off the map. Removing twice does nothing.
     */
    public void remove() {
        host.removeMarker(this);
    }

    /**
     * Opens this marker's info window; only one info window is open on a map at a time.
     */
    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
