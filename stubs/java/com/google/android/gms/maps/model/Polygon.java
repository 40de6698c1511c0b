// Stand-in for com.google.android.gms.maps.model.Polygon of Google Play services Maps
// (play-services-maps is not usable here: only the Google Play services app draws its map).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A polygon on the map, made by GoogleMap.addPolygon. As in the Maps SDK a polygon is not
 * clickable unless made so: a tap inside a polygon that is not clickable is a map click.
 */
public final class Polygon {

    private final List<LatLng> points;
    private final int strokeColor;
    private final int fillColor;
    private boolean clickable;
    private Object tag;

    public Polygon(PolygonOptions options) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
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
