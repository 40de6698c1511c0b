// Part of the stand-in for Google Play services Maps (play-services-maps is not usable here: only the
// Google Play services app draws its map). Not an API of the real SDK: the plain view that draws a
// GoogleMap without tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

/**
 * Draws the map's polygons and markers on a plain background (the colour of the map style), shows
 * the open info window above its marker, pans on drag, and hands taps to the map.
 */
final class PlainMapView extends FrameLayout {

    private final float density;
    private final int touchSlop;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LinearLayout zoomControls;

    private GoogleMap map;
    private View infoWindowView;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    PlainMapView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);

        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * density);
        dotPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        zoomControls = new LinearLayout(context);
        zoomControls.setOrientation(LinearLayout.VERTICAL);
        zoomControls.addView(zoomButton(context, "+", 1));
        zoomControls.addView(zoomButton(context, "\u2212", -1));
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        int margin = (int) (12 * density);
        params.setMargins(margin, margin, margin, margin);
        zoomControls.setVisibility(GONE);
        addView(zoomControls, params);
    }

    private Button zoomButton(Context context, String text, int step) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> {
            CameraPosition camera = map.getCameraPosition();
            map.moveCameraTo(new CameraPosition(camera.target, camera.zoom + step));
        });
        return button;
    }

    void attach(GoogleMap map) {
        this.map = map;
    }

    void setZoomControlsVisible(boolean visible) {
        zoomControls.setVisibility(visible ? VISIBLE : GONE);
    }

    void onCameraChanged() {
        positionInfoWindow();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        positionInfoWindow();
        if (map != null && getWidth() > 0 && getHeight() > 0) {
            map.onViewLaidOut();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        // Fills the whole view with one plain colour and loads no map tiles, unlike the Maps SDK,
        // which draws tiled base-map imagery under the polygons and markers.
        canvas.drawColor(map.getBackgroundColor());
        Projection projection = map.getProjection();

        for (Polygon polygon : map.getPolygons()) {
            if (polygon.getPoints().isEmpty()) {
                continue;
            }
            Path path = new Path();
            boolean first = true;
            for (LatLng latLng : polygon.getPoints()) {
                Point p = projection.toScreenLocation(latLng);
                if (first) {
                    path.moveTo(p.x, p.y);
                    first = false;
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            path.close();
            fillPaint.setColor(polygon.getFillColor());
            canvas.drawPath(path, fillPaint);
            strokePaint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, strokePaint);
        }

        labelPaint.setColor(map.getLabelColor());
        for (Marker marker : map.getMarkers()) {
            Rect bounds = markerBounds(marker);
            if (marker.getIcon() != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(), bounds.left, bounds.top, null);
            } else {
                float radius = bounds.width() / 2f;
                dotPaint.setColor(Color.WHITE);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, dotPaint);
                dotPaint.setColor(0xFFE53935);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius - 2 * density, dotPaint);
                if (marker.getTitle() != null) {
                    canvas.drawText(marker.getTitle(), bounds.centerX(),
                            bounds.bottom + labelPaint.getTextSize(), labelPaint);
                }
            }
        }
    }

    /**
     * Where a marker is drawn: its icon placed by the anchor, or a dot of 16 dp centred on the
     * position.
     */
    Rect markerBounds(Marker marker) {
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        int width;
        int height;
        float anchorU;
        float anchorV;
        if (marker.getIcon() != null) {
            Bitmap bitmap = marker.getIcon().getBitmap();
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            anchorU = marker.getAnchorU();
            anchorV = marker.getAnchorV();
        } else {
            width = (int) (16 * density);
            height = width;
            anchorU = 0.5f;
            anchorV = 0.5f;
        }
        int left = Math.round(p.x - anchorU * width);
        int top = Math.round(p.y - anchorV * height);
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * Builds again the view of the open info window, or removes it when none is open.
     */
    void updateInfoWindow() {
        if (infoWindowView != null) {
            removeView(infoWindowView);
            infoWindowView = null;
        }
        Marker marker = map.getInfoWindowMarker();
        if (marker != null) {
            // The info window is added as a live child view, so its buttons and later changes to
            // its views keep working. The Maps SDK renders the window once as a static image, so
            // the child views of an adapter's window never get taps and do not redraw.
            infoWindowView = createInfoWindow(marker);
            if (infoWindowView != null) {
                addView(infoWindowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                positionInfoWindow();
            }
        }
        invalidate();
    }

    private View createInfoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        if (adapter != null) {
            View window = adapter.getInfoWindow(marker);
            if (window != null) {
                return window;
            }
        }
        View contents = adapter != null ? adapter.getInfoContents(marker) : null;
        if (contents == null) {
            if (marker.getTitle() == null) {
                return null;
            }
            LinearLayout defaultContents = new LinearLayout(getContext());
            defaultContents.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(getContext());
            title.setTextColor(Color.BLACK);
            title.setTypeface(null, Typeface.BOLD);
            title.setText(marker.getTitle());
            defaultContents.addView(title);
            if (marker.getSnippet() != null) {
                TextView snippet = new TextView(getContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());
                defaultContents.addView(snippet);
            }
            contents = defaultContents;
        }
        LinearLayout frame = new LinearLayout(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(4 * density);
        background.setStroke((int) density, Color.LTGRAY);
        frame.setBackground(background);
        int padding = (int) (8 * density);
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(contents);
        return frame;
    }

    private void positionInfoWindow() {
        if (infoWindowView == null || map == null || map.getInfoWindowMarker() == null) {
            return;
        }
        int maxWidth = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        infoWindowView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        Rect bounds = markerBounds(map.getInfoWindowMarker());
        infoWindowView.setTranslationX(bounds.centerX() - infoWindowView.getMeasuredWidth() / 2f);
        infoWindowView.setTranslationY(bounds.top - infoWindowView.getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                lastX = downX;
                lastY = downY;
                dragging = false;
                return true;
            // A one-finger drag is the only gesture that moves the camera. Pinch zoom, double-tap
            // zoom, fling, rotate and tilt do nothing here, while the Maps SDK handles these by
            // default.
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    Point center = new Point(Math.round(getWidth() / 2f - (event.getX() - lastX)),
                            Math.round(getHeight() / 2f - (event.getY() - lastY)));
                    LatLng target = map.getProjection().fromScreenLocation(center);
                    map.moveCameraTo(new CameraPosition(target, map.getCameraPosition().zoom));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    map.onTap(Math.round(event.getX()), Math.round(event.getY()));
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
