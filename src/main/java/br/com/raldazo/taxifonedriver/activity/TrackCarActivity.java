/*
 * Tracks one car, chosen by the prefix in the launching intent, on a Google map. While the
 * activity is resumed and the map has loaded, UpdateAsyncTask polls the car's position; each
 * response redraws a marker coloured by car status, moves the camera and schedules the next poll 3
 * s later. After a camera animation finishes, PA areas are fetched and drawn as polygons coloured
 * by direction until one response has been drawn. Tapping a polygon shows a toast with its name,
 * and tapping the map shows a temporary marker listing every area that contains the point. The
 * isResumed and isMapLoaded flags gate all requests and drawing.
 */
package br.com.raldazo.taxifonedriver.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.service.AppThemeService;
import br.com.raldazo.taxifonedriver.service.PaAreasResponse;
import br.com.raldazo.taxifonedriver.service.Preferences;
import br.com.raldazo.taxifonedriver.service.PrefixPositionResponse;
import br.com.raldazo.taxifonedriver.service.TaxifoneServiceClient;
import br.com.raldazo.taxifonedriver.util.AppToast;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TrackCarActivity extends MessageAwareActivity implements OnMapReadyCallback,
        GoogleMap.OnMapLoadedCallback, GoogleMap.OnPolygonClickListener, GoogleMap.OnMapClickListener {
    private static final String TAG = "TrackCarActivity";

    /**
     * The key is qualified with the class name to avoid clashes with other extras; intent() writes
     * it and onCreate reads it back.
     */
    private static final String EXTRA_PREFIX = TrackCarActivity.class.getSimpleName() + ".EXTRA_PREFIX";

    private String prefix;

    private Handler handler;

    private GoogleMap map;

    /**
     * Set in onResume and cleared in onPause; a response that arrives while this is false is
     * dropped and does not reschedule, which stops the polling loop.
     */
    private boolean isResumed;

    /**
     * Becomes true once in onMapLoaded and never goes back, so polling cannot start before tiles
     * are rendered.
     */
    private boolean isMapLoaded;

    /**
     * False until the first position is drawn; this decides whether the camera uses the fixed zoom
     * of 16 or keeps the user's current zoom.
     */
    private boolean gotPrefix;

    /**
     * Set only when a non-null PA response is drawn while resumed, so a lost response lets a later
     * camera animation request the areas again.
     */
    private boolean isPaAreasLoaded;

    /**
     * Kept for the hit test in onMapClick; it stays null until the areas load, and map clicks do
     * nothing until then.
     */
    private List<PaAreasResponse.PaArea> paAreas;

    private Marker taxiMarker;
    /**
     * Delay in milliseconds counted from the handling of one response, so the real period is 3 s
     * plus the request time.
     */
    private final int updateInterval = 3000;
    /**
     * Goes through update() so a delayed run after onPause does nothing.
     */
    private Runnable updateRunnable = () -> update();

    private Marker paMarker;
    /**
     * Posted 5 s after a map click to remove the PA info marker; onMapClick may already have
     * removed it, hence the null check.
     */
    private Runnable closePaMarkerRunnable = () -> {
        if (paMarker != null) {
            paMarker.remove();
            paMarker = null;
        }
    };

    public static Intent intent(Context context, String prefix) {
        Intent intent = new Intent(context, TrackCarActivity.class);
        intent.putExtra(EXTRA_PREFIX, prefix);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_car_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Requires the activity to be started with extras, as intent() does; without any extras
        // getExtras() returns null and this line throws.
        prefix = getIntent().getExtras().getString(EXTRA_PREFIX);
        getSupportActionBar().setTitle(getString(R.string.track_prefix) + " " + prefix);

        handler = new Handler();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);

        // The map arrives asynchronously in onMapReady, and its tiles later trigger onMapLoaded,
        // which starts the first poll.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // On the first resume the map is usually not loaded yet, so this is a no-op and
        // onMapLoaded starts polling instead; on later resumes it restarts the loop that onPause
        // stopped.
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts one request only; the loop continues because onPrefixPositionResponse posts
     * updateRunnable again.
     */
    private void update() {
        if (isResumed && isMapLoaded) {
            new UpdateAsyncTask(this, prefix).execute();
        }
    }

    private void onPrefixPositionResponse(PrefixPositionResponse response) {
        // a requisição ao servidor é assíncrona, portanto a activity pode ter saído de
        // foreground ou o mapa não estar carregado quando a resposta for obtida.
        if (isResumed && isMapLoaded) {
            if (response != null) {
                LatLng position = response.getPositionLatLng();
                if (position != null) {
                    // For prefix "000" the existing marker is removed and no new one is drawn, but
                    // the camera still moves to the reported position.
                    if ("000".equals(response.getPrefix())) {
                        if (taxiMarker != null) {
                            taxiMarker.remove();
                        }
                    } else {
                        int backgroundColor;
                        // Status matching ignores case, and any status starting with "no pa"
                        // counts as free, so both give green; anything unrecognised falls through
                        // to red, the same as "fora de serviço".
                        if ("livre".equalsIgnoreCase(response.getCarStatus())) {
                            backgroundColor = 0xFF3BC027;
                        } else if (response.getCarStatus().toLowerCase().startsWith("no pa")) {
                            backgroundColor = 0xFF3BC027;
                        } else if ("em corrida".equalsIgnoreCase(response.getCarStatus())) {
                            backgroundColor = 0xFF2CA6FE;
                        } else if ("ocupado".equalsIgnoreCase(response.getCarStatus())) {
                            backgroundColor = 0xFFFE9505;
                        } else if ("fora de serviço".equalsIgnoreCase(response.getCarStatus())) {
                            backgroundColor = 0xFFFE0F0F;
                        } else { // fora de serviço. verificar se esta é a melhor estratégia
                            backgroundColor = 0xFFFE0F0F;
                        }
                        IconGenerator iconGenerator = new IconGenerator(this);
                        iconGenerator.setColor(backgroundColor);
                        iconGenerator.setTextAppearance(R.style.CarMapMarkerText);
                        // The marker icon is a coloured bubble that shows the car's prefix as its
                        // text.
                        Bitmap bitmap = iconGenerator.makeIcon(response.getPrefix());
                        MarkerOptions markerOptions = new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .position(position)
                                .anchor(iconGenerator.getAnchorU(), iconGenerator.getAnchorV())
                                .title(response.getCarStatus())
                                .snippet(response.getFeatures());
                        // The marker is rebuilt on every poll, so whether the old info window was
                        // open is copied to the new marker; otherwise an open window would close
                        // every 3 s.
                        boolean showInfoWindow = false;
                        if (taxiMarker != null) {
                            showInfoWindow = taxiMarker.isInfoWindowShown();
                            taxiMarker.remove();
                        }
                        Marker taxiMarkerTmp = map
                                .addMarker(markerOptions);
                        if (showInfoWindow) {
                            taxiMarkerTmp.showInfoWindow();
                        }
                        taxiMarker = taxiMarkerTmp;
                    }
                    // The first fix zooms to 16. Later fixes only recentre at the user's current
                    // zoom, so a user who zoomed to 12 stays at 12.
                    float zoom = 16;
                    if (gotPrefix) {
                        zoom = map.getCameraPosition().zoom;
                    } else {
                        gotPrefix = true;
                    }
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, zoom);
                    // PA areas are requested after the animation finishes, and again on later
                    // fixes until a response is drawn. A cancelled animation does not request
                    // them.
                    map.animateCamera(cameraUpdate, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            if (!isPaAreasLoaded) {
                                new LoadPaAreasAsyncTask(TrackCarActivity.this).execute();
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
            // Removing before posting keeps at most one pending poll. This also runs when the
            // response or its position is null, so a failed request is retried 3 s later.
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, updateInterval);
        }
    }

    private void onPaAreasResponse(PaAreasResponse response) {
        // Only a response that is drawn counts as loaded; a null one, or one that arrives while
        // paused, leaves the areas to be requested again on a later fix.
        // a requisição ao servidor é assíncrona, portanto a activity pode ter saído de
        // foreground ou o mapa não estar carregado quando a resposta for obtida.
        if (isResumed && isMapLoaded) {
            if (response != null) {
                isPaAreasLoaded = true;
                paAreas = response.getAreaList();

                // Areas without points are skipped because a polygon needs vertices.
                for (PaAreasResponse.PaArea paArea : paAreas) {
                    if (paArea.latLngList.size() == 0) {
                        continue;
                    }
                    PolygonOptions polygonOptions = new PolygonOptions();
                    polygonOptions.add(paArea.latLngList.toArray(new LatLng[0]));

                    // Colours are built as ARGB hex strings. For example, "70" + "0000FF" parses
                    // to 0x700000FF, a translucent blue. Long.parseLong and a cast to int are
                    // needed because values such as 0xFF555555 exceed Integer.MAX_VALUE. Areas
                    // with no E or S direction get an opaque grey outline and no fill.
                    String strokeColorAlpha;
                    String strokeColorRgb;
                    String fillColorAlpha;
                    String fillColorRgb;
                    if ("E".equals(paArea.direction)) {
                        fillColorAlpha = "70";
                        fillColorRgb = "0000FF";
                        strokeColorAlpha = "90";
                        strokeColorRgb = fillColorRgb;
                    } else if ("S".equals(paArea.direction)) {
                        fillColorAlpha = "70";
                        fillColorRgb = "FF0000";
                        strokeColorAlpha = "90";
                        strokeColorRgb = fillColorRgb;
                    } else {
                        fillColorAlpha = null;
                        fillColorRgb = null;
                        strokeColorAlpha = "FF";
                        strokeColorRgb = "555555";
                    }
                    polygonOptions.strokeColor((int) Long.parseLong(strokeColorAlpha + strokeColorRgb, 16));
                    if (fillColorAlpha != null) {
                        polygonOptions.fillColor((int) Long.parseLong(fillColorAlpha + fillColorRgb, 16));
                    }
                    Polygon polygon = map.addPolygon(polygonOptions);
                    // The tag lets onPolygonClick recover the area from the clicked polygon.
                    polygon.setTag(paArea);
                }
            }
        }
    }

    private BitmapDescriptor createTaxiMarkerBitmap() {
        return createMarkerBitmapFromAssets(40, 40, "ic_taxi_marker_2.png");
    }

    private BitmapDescriptor createMarkerBitmapFromAssets(int width, int height, String assetName) {
        BitmapDescriptor bitmapDescriptor;
        try {
            // A missing asset surfaces as an unchecked RuntimeException rather than a silent blank
            // marker.
            InputStream inputStream = getAssets().open(assetName);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            bitmapDescriptor = scaleMarkerBitmap(width, height, bitmap);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bitmapDescriptor;
    }

    /**
     * Sizes are in dp and are converted to pixels, so 40 × 40 at density 2.0 gives an 80 × 80 px
     * bitmap; false selects unfiltered scaling.
     */
    private BitmapDescriptor scaleMarkerBitmap(int width, int height, Bitmap bitmap) {
        float density = getResources().getDisplayMetrics().density;
        int dpWidth = (int) (width * density);
        int dpHeight = (int) (height * density);
        Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, dpWidth, dpHeight, false);
        return BitmapDescriptorFactory.fromBitmap(smallBitmap);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        String currentTheme = Preferences.getInstance(this).getAppThemeName();
        // The dark theme loads a raw map style; any other theme keeps the default style.
        if (currentTheme.equals(AppThemeService.APP_THEME_NAME_DARK)) {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.google_map_style));
        }
        map.getUiSettings().setZoomControlsEnabled(true);
        // Map-loaded, click and polygon callbacks are registered here, so they can only fire after
        // this method has run.
        map.setOnMapLoadedCallback(this);
        map.setOnMapClickListener(this);
        map.setOnPolygonClickListener(this);
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                Context context = getApplicationContext();

                LinearLayout info = new LinearLayout(context);
                info.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(context);
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(context);
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title); // De addView, o primeiro é renderizado no topo
                info.addView(snippet);

                return info;
            }
        });
    }

    @Override
    public void onMapLoaded() {
        isMapLoaded = true;
        // Clearing the callback makes this one-shot, so later tile reloads cannot restart polling.
        map.setOnMapLoadedCallback(null);
        update();
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
        Log.d(TAG, "onPolygonClick");
        // Every polygon is added by onPaAreasResponse with its PaArea as the tag, so the cast
        // relies on that.
        PaAreasResponse.PaArea paArea = (PaAreasResponse.PaArea) polygon.getTag();
        String message = paArea.pa;
        if ("E".equals(paArea.direction)) {
            message += " - Entrada";
        } else if ("S".equals(paArea.direction)) {
            message += " - Saída";
        }
        AppToast.showLong(message, this);
    }

    @Override
    public void onMapClick(LatLng position) {
        // Every click first removes the previous PA marker, including clicks that land outside all
        // areas.
        if (paMarker != null) {
            paMarker.remove();
            paMarker = null;
        }
        if (paAreas != null && !paAreas.isEmpty()) {
            List<PaAreasResponse.PaArea> matches = new ArrayList<>();
            for (PaAreasResponse.PaArea paArea : paAreas) {
                // A point inside overlapping areas matches each of them, so the snippet can list
                // several areas, such as an entry and an exit zone.
                if (PolyUtil.containsLocation(position, paArea.latLngList, false)) {
                    matches.add(paArea);
                }
            }
            String snippet = Stream
                    .of(matches)
                    .map(paArea -> {
                        String text = paArea.pa;
                        if ("E".equals(paArea.direction)) {
                            text += " - Entrada";
                        } else if ("S".equals(paArea.direction)) {
                            text += " - Saída";
                        }
                        return text;
                    })
                    .collect(Collectors.joining("\n"));
            // The marker is shown even when no area matched, and then it has an empty snippet.
            MarkerOptions markerOptions = new MarkerOptions().position(position)
                    .title("PA").snippet(snippet);
            paMarker = map.addMarker(markerOptions);
            paMarker.showInfoWindow();
            // Reposting restarts the 5 s timer, so each new marker stays up for the full time.
            handler.removeCallbacks(closePaMarkerRunnable);
            handler.postDelayed(closePaMarkerRunnable, 5_000);
        }
    }

    /**
     * A static class holding a WeakReference, so a pending request does not keep a finished
     * activity alive; if the activity has been collected, the result is dropped.
     */
    private static class UpdateAsyncTask extends AsyncTask<Void, Void, PrefixPositionResponse> {
        private WeakReference<TrackCarActivity> activityRef;
        private String prefix;

        public UpdateAsyncTask(TrackCarActivity activity, String prefix) {
            activityRef = new WeakReference<>(activity);
            this.prefix = prefix;
        }

        @Override
        protected PrefixPositionResponse doInBackground(Void... params) {
            // Any failure, including a collected activity during the preferences lookup, leaves
            // the response null; onPrefixPositionResponse then only reschedules the poll.
            PrefixPositionResponse response = null;
            try {
                String companyId = Preferences.getInstance(activityRef.get()).getCompany().getRemoteId();
                TaxifoneServiceClient client = TaxifoneServiceClient.fromPreferences();
                response = client.getPrefixPosition(prefix, companyId);
            } catch (Exception e) {
                // TODO logar erro
            }
            return response;
        }

        @Override
        protected void onPostExecute(PrefixPositionResponse response) {
            TrackCarActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPrefixPositionResponse(response);
            }
        }
    }

    /**
     * Uses the same weak-reference pattern as UpdateAsyncTask. A null result lets a later camera
     * animation retry, because isPaAreasLoaded stays false.
     */
    private static class LoadPaAreasAsyncTask extends AsyncTask<Void, Void, PaAreasResponse> {
        private WeakReference<TrackCarActivity> activityRef;

        public LoadPaAreasAsyncTask(TrackCarActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected PaAreasResponse doInBackground(Void... params) {
            PaAreasResponse response = null;
            try {
                TaxifoneServiceClient client = TaxifoneServiceClient.fromPreferences();
                response = client.getPaAreas(null);
            } catch (Exception e) {
                // TODO logar erro
            }
            return response;
        }

        @Override
        protected void onPostExecute(PaAreasResponse response) {
            TrackCarActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPaAreasResponse(response);
            }
        }
    }

}
