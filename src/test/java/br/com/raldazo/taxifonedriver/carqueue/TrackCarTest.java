/*
 * Robolectric tests of the track-car map for the driver's own prefix, checking the title, the
 * zoom, the marker's colour and info window, and the PA areas drawn and listed on a tap.
 * trackOwnCar must run first in each test: it posts a location message with a status, opens the
 * screen from the drawer and its prefix dialog, and fills the shared map and mapView fields once
 * the camera is on the posted position. The other helpers turn a LatLng into a screen point
 * through the map's projection and send touches to mapView. They read the info window's texts from
 * mapView's view tree and the polygon colours from a canvas that mapView draws into. The marker
 * colour is read from ShadowIconGenerator.lastColor.
 */
package br.com.raldazo.taxifonedriver.carqueue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;
import br.com.raldazo.taxifonedriver.activity.TrackCarActivity;
import br.com.raldazo.taxifonedriver.message.TaxifoneDriverStatus;
import br.com.raldazo.taxifonedriver.service.MessageBuilder;
import br.com.raldazo.taxifonedriver.service.RemoteService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The track-car map opened from the home drawer, for the logged-in driver's own prefix (101),
 * whose position and status come from the LocationMessages the app sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackCarTest.ShadowIconGenerator.class)
public class TrackCarTest {

    /**
     * Opaque ARGB colours compared with the last colour given to IconGenerator for the marker
     * icon.
     */
    private static final int GREEN = 0xFF3BC027;
    private static final int BLUE = 0xFF2CA6FE;
    private static final int ORANGE = 0xFFFE9505;
    private static final int RED = 0xFFFE0F0F;
    /**
     * Expected as the info window's second text after the car's status; the test never sends it,
     * so it comes from the server's data for the prefix.
     */
    private static final String FEATURES = "Sedan prata, ar-condicionado";
    /**
     * Two car positions: the first test moves the car from IN_PAULISTA to IN_CONSOLACAO and
     * expects the camera to follow.
     */
    private static final LatLng IN_PAULISTA = new LatLng(-23.5610, -46.6560);
    private static final LatLng IN_CONSOLACAO = new LatLng(-23.5550, -46.6585);

    /** The marker's background colour is only known to IconGenerator: the last one set is kept. */
    @Implements(IconGenerator.class)
    public static class ShadowIconGenerator {
        /**
         * Static because the shadow's instances come and go with each IconGenerator, and nothing
         * here resets it, so a test reads it only after its own marker has been drawn.
         */
        static volatile int lastColor;

        /**
         * Robolectric injects the IconGenerator this shadow stands for.
         */
        @RealObject
        private IconGenerator realIconGenerator;

        @Implementation
        protected void setColor(int color) {
            lastColor = color;
            // Calls the real setColor through the @Direct reflector so the icon still gets the
            // colour; calling realIconGenerator.setColor directly would re-enter this shadow
            // method and recurse.
            reflector(IconGeneratorReflector.class, realIconGenerator).setColor(color);
        }
    }

    @ForType(IconGenerator.class)
    interface IconGeneratorReflector {
        @Direct
        void setColor(int color);
    }

    @Rule
    public AppTestSupport support = new AppTestSupport();

    /**
     * Set by the getMapAsync callback in trackOwnCar; it stays null until the fragment's map is
     * ready.
     */
    private GoogleMap map;
    private View mapView;

    @Test
    public void drawerTrackCarFollowsThePrefixAndDrawsThePaAreas() {
        TrackCarActivity activity = trackOwnCar(IN_PAULISTA, TaxifoneDriverStatus.FREE);
        assertEquals("Prefixo 101", activity.getSupportActionBar().getTitle().toString());
        // The camera must be at zoom 16 exactly, since the delta is 0.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        tapMarker(IN_PAULISTA);
        assertEquals(Arrays.asList(TaxifoneDriverStatus.FREE, FEATURES), infoWindowTexts());
        assertEquals(GREEN, ShadowIconGenerator.lastColor);

        // E blue, S red, no direction grey outline only: fill and outline of each area, in the server's order
        support.waitUntil("PA areas drawn", () -> drawnPathColors().size() == 8);
        // A fill of 0 is a fully transparent fill, so the area with no direction shows only its
        // grey outline.
        assertEquals(Arrays.asList(0x700000FF, 0x900000FF, 0x70FF0000, 0x90FF0000, 0, 0xFF555555, 0x700000FF, 0x900000FF),
                drawnPathColors());

        sendLocation(IN_CONSOLACAO, TaxifoneDriverStatus.RUNNING);
        // Advances the main looper's clock 3 seconds so delayed updates on the screen run before
        // polling the camera.
        idleSeconds(3);
        support.waitUntil("marker moved", () -> IN_CONSOLACAO.equals(map.getCameraPosition().target));
        // the open info window stays open on the new marker
        assertEquals(Arrays.asList(TaxifoneDriverStatus.RUNNING, FEATURES), infoWindowTexts());
        assertEquals(BLUE, ShadowIconGenerator.lastColor);

        // A point just beside the car that lies inside the Paulista entrance area, so the tap
        // lists that area instead of opening the marker.
        tap(new LatLng(-23.5620, -46.6545));
        assertEquals(Arrays.asList("PA", "PA Paulista - Entrada"), infoWindowTexts());
    }

    @Test
    public void markerColourFollowsTheCarStatus() {
        trackOwnCar(IN_PAULISTA, TaxifoneDriverStatus.OUT_OF_SERVICE);
        assertEquals(RED, ShadowIconGenerator.lastColor);
        tapMarker(IN_PAULISTA);
        // Each status paired with its expected colour; L_AZUL is drawn green like FREE.
        Object[][] colours = {{TaxifoneDriverStatus.L_AZUL, GREEN}, {TaxifoneDriverStatus.BUSY, ORANGE},
                {TaxifoneDriverStatus.FREE, GREEN}};
        for (Object[] colour : colours) {
            sendLocation(IN_PAULISTA, (String) colour[0]);
            idleSeconds(3);
            // The first info window text changing to the new status shows the marker was redrawn,
            // so lastColor now belongs to that status; the status is the assertion message.
            support.waitUntil("marker of " + colour[0], () -> colour[0].equals(infoWindowTexts().get(0)));
            assertEquals((String) colour[0], colour[1], ShadowIconGenerator.lastColor);
        }
    }

    @Test
    public void aTapListsThePasContainingThePointAndTheListClosesAfterFiveSeconds() {
        // The car starts away from the areas that are tapped, so no tap lands on the marker.
        trackOwnCar(new LatLng(-23.5750, -46.6650), TaxifoneDriverStatus.FREE);
        support.waitUntil("PA areas drawn", () -> drawnPathColors().size() == 8);
        for (int i = 0; i < 3; i++) {
            // Three zoom-outs bring all the tapped points onto the map view at once.
            zoomOutButton().performClick();
        }
        tap(new LatLng(-23.5550, -46.6585));
        assertEquals(Arrays.asList("PA", "PA Consolação - Saída"), infoWindowTexts());
        tap(new LatLng(-23.5622, -46.6820));
        assertEquals(Arrays.asList("PA", "PA Pinheiros"), infoWindowTexts());
        tap(new LatLng(-23.5800, -46.6500));
        // A tap outside every area still opens the list, titled "PA", with an empty snippet.
        assertEquals(Arrays.asList("PA", ""), infoWindowTexts());
        idleSeconds(5);
        // After 5 seconds the list has closed; the zoom buttons are Buttons, so they add no texts.
        assertEquals(new ArrayList<String>(), infoWindowTexts());
    }

    /**
     * The driver's app sends his position and status; then the drawer's track-car entry opens the
     * map for his prefix, which is shown once the first position answer has come.
     */
    private TrackCarActivity trackOwnCar(LatLng position, String status) {
        HomeActivity home = support.loggedInHome();
        // Sent before the screen opens, so the first position answer already holds this position
        // and status.
        sendLocation(position, status);

        View item = findText(home.getWindow().getDecorView(), "Rastrear carro");
        // Climbs from the matching text to the row that is a direct child of the RecyclerView and
        // clicks that row.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.performClick();
        // Runs the tasks the click posted, so the prefix dialog is showing.
        idleSeconds(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.trackCarPrefixEditText)).setText("101");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Starts the screen from the intent the dialog's positive button recorded.
        TrackCarActivity activity = support.start(TrackCarActivity.class, support.nextStartedActivity());

        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        fragment.getMapAsync(googleMap -> map = googleMap);
        mapView = fragment.getView();
        // Needs both the map callback and the camera centred on the sent position; until then no
        // marker can be tapped.
        support.waitUntil("car on the map", () -> map != null && position.equals(map.getCameraPosition().target));
        return activity;
    }

    private void sendLocation(LatLng position, String status) {
        // The status is changed first so the location message built below carries it.
        TaxifoneDriverStatus.change(status, null, support.app);
        Location location = new Location("gps");
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        location.setTime(System.currentTimeMillis());
        // The post has to report success, or the test fails here instead of later in a wait.
        assertTrue(RemoteService.postMessage(new MessageBuilder(support.app)
                .createLocationMessage(location, location, null, null, 30, null), support.app).isSuccess());
    }

    /** The marker's icon stands above its position. */
    private void tapMarker(LatLng position) {
        Point point = map.getProjection().toScreenLocation(position);
        // Taps 5 pixels above the position; for a position projected to (240, 400) the tap lands
        // at (240, 395).
        tap(point.x, point.y - 5);
    }

    private void tap(LatLng position) {
        Point point = map.getProjection().toScreenLocation(position);
        tap(point.x, point.y);
    }

    private void tap(int x, int y) {
        long time = SystemClock.uptimeMillis();
        // Down and up share the same downTime and point, 50 ms apart, with no meta state, so the
        // map view takes them as one tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the map handle the tap before the caller reads the screen.
        idleSeconds(0);
    }

    private void idleSeconds(int seconds) {
        // Runs every main looper task due within the given time; 0 runs only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Title and snippet of the open info window (the map's other texts are its zoom buttons). */
    private List<String> infoWindowTexts() {
        List<String> texts = new ArrayList<>();
        // The texts are collected depth first, so the title comes before the snippet.
        collectTexts(mapView, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Button extends TextView, so it is checked here to leave the zoom buttons' labels out;
        // other leaf views are ignored.
        if (view instanceof TextView && !(view instanceof Button)) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private Button zoomOutButton() {
        return (Button) findText(mapView, "\u2212");
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first TextView whose text is exactly equal, or null
        // when none matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Colours of the paths the map view draws (the polygons' fills and outlines). */
    private List<Integer> drawnPathColors() {
        // A new canvas each call keeps the path history to this single draw. createBitmap needs
        // mapView to be laid out, since a width or height of 0 throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888));
        mapView.draw(canvas);
        ShadowLegacyCanvas shadowCanvas = Shadow.extract(canvas);
        List<Integer> colors = new ArrayList<>();
        // The shadow canvas keeps the paint of each path drawn, in drawing order.
        for (int i = 0; i < shadowCanvas.getPathPaintHistoryCount(); i++) {
            colors.add(shadowCanvas.getDrawnPathPaint(i).getColor());
        }
        return colors;
    }
}
