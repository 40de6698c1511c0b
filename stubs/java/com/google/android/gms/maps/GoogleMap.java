// Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services Maps
// (play-services-maps is not usable here: only the Google Play services app draws its map).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.internal.OverlayHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a {@link SupportMapFragment}: keeps the markers, polygons, camera and listeners,
 * and has its {@link PlainMapView} draw them. Every callback runs on the main thread.
 */
public final class GoogleMap {
    private static final String TAG = "GoogleMap";

    static final int DEFAULT_BACKGROUND_COLOR = 0xFFF2EFE9;
    static final int DEFAULT_LABEL_COLOR = 0xFF333333;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final PlainMapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private Marker infoWindowMarker;

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);

    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private boolean loaded;

    private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
    private int labelColor = DEFAULT_LABEL_COLOR;

    private final OverlayHost overlayHost = new OverlayHost() {
        @Override
        public void removeMarker(Marker marker) {
            if (markers.remove(marker)) {
                if (infoWindowMarker == marker) {
                    infoWindowMarker = null;
                    view.updateInfoWindow();
                }
                view.invalidate();
            }
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (markers.contains(marker)) {
                infoWindowMarker = marker;
                view.updateInfoWindow();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    GoogleMap(PlainMapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
        view.attach(this);
    }

    /**
     * Callback for a camera animation.
     */
    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /**
     * Called once the map has been laid out on the screen.
     */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /**
     * A tap on the map that hit no marker and no clickable polygon.
     */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    /**
     * A tap inside a clickable polygon.
     */
    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    /**
     * Gives the view of a marker's info window: getInfoWindow for the whole window, or, when it
     * returns null, getInfoContents for the contents inside the default frame.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /**
     * Applies a JSON style. The map view uses the colour of the general geometry as its
     * background and that of the text labels for its labels; null goes back to the default look.
     *
     * @return false when the JSON cannot be read
     */
    public boolean setMapStyle(MapStyleOptions style) {
        int background = DEFAULT_BACKGROUND_COLOR;
        int label = DEFAULT_LABEL_COLOR;
        boolean success = true;
        if (style != null) {
            try {
                JSONArray rules = new JSONArray(style.getJson());
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    String featureType = rule.optString("featureType", "all");
                    String elementType = rule.optString("elementType", "all");
                    String color = findColor(rule.optJSONArray("stylers"));
                    if (color == null || !"all".equals(featureType)) {
                        continue;
                    }
                    if ("geometry".equals(elementType) || "all".equals(elementType)) {
                        background = Color.parseColor(color);
                    } else if ("labels.text.fill".equals(elementType)) {
                        label = Color.parseColor(color);
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                Log.e(TAG, "estilo de mapa inválido", e);
                success = false;
            }
        }
        if (success) {
            backgroundColor = background;
            labelColor = label;
            view.invalidate();
        }
        return success;
    }

    private static String findColor(JSONArray stylers) throws JSONException {
        if (stylers == null) {
            return null;
        }
        for (int i = 0; i < stylers.length(); i++) {
            JSONObject styler = stylers.getJSONObject(i);
            if (styler.has("color")) {
                return styler.getString("color");
            }
        }
        return null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The callback is called once, after the map view has been laid out; if it already has been,
     * the callback is posted at once. Null removes it.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(this::dispatchMapLoaded);
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(overlayHost, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves the camera at once (the stand-in does not animate) and posts the callback's onFinish.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCameraTo(update.apply(cameraPosition));
        if (callback != null) {
            handler.post(callback::onFinish);
        }
    }

    /**
     * The screen/earth conversion for the current camera and view size.
     */
    public Projection getProjection() {
        return new Projection(cameraPosition, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    void moveCameraTo(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        cameraPosition = new CameraPosition(position.target, zoom);
        view.onCameraChanged();
    }

    /**
     * Called by the view after its first layout with a size.
     */
    void onViewLaidOut() {
        if (!loaded) {
            loaded = true;
            if (onMapLoadedCallback != null) {
                handler.post(this::dispatchMapLoaded);
            }
        }
    }

    private void dispatchMapLoaded() {
        OnMapLoadedCallback callback = onMapLoadedCallback;
        if (callback != null) {
            onMapLoadedCallback = null;
            callback.onMapLoaded();
        }
    }

    /**
     * A tap at a point of the view: a marker opens its info window; otherwise a tap inside a
     * clickable polygon goes to the polygon listener; otherwise the open info window closes and
     * the map listener gets the point.
     */
    void onTap(int x, int y) {
        List<Marker> reversedMarkers = new ArrayList<>(markers);
        Collections.reverse(reversedMarkers);
        for (Marker marker : reversedMarkers) {
            if (view.markerBounds(marker).contains(x, y)) {
                overlayHost.showInfoWindow(marker);
                return;
            }
        }
        LatLng point = getProjection().fromScreenLocation(new Point(x, y));
        List<Polygon> reversedPolygons = new ArrayList<>(polygons);
        Collections.reverse(reversedPolygons);
        for (Polygon polygon : reversedPolygons) {
            if (polygon.isClickable() && contains(polygon.getPoints(), point)) {
                if (onPolygonClickListener != null) {
                    onPolygonClickListener.onPolygonClick(polygon);
                }
                return;
            }
        }
        if (infoWindowMarker != null) {
            infoWindowMarker = null;
            view.updateInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /**
     * Even-odd test on the plane of latitude/longitude.
     */
    private static boolean contains(List<LatLng> points, LatLng point) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude)
                    / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    List<Marker> getMarkers() {
        return markers;
    }

    List<Polygon> getPolygons() {
        return polygons;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }

    int getLabelColor() {
        return labelColor;
    }
}
