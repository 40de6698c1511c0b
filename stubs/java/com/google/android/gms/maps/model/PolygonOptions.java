// Stand-in for com.google.android.gms.maps.model.PolygonOptions of Google Play services Maps
// (play-services-maps is not usable here: only the Google Play services app draws its map).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builder of a polygon. Defaults as in the Maps SDK: black stroke, transparent fill.
 */
public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();
    private int strokeColor = 0xFF000000;
    private int fillColor = 0x00000000;

    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
