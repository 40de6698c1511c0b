/*
 * Robolectric tests of the pendency list screen: offers arrive from the test server, one is
 * selected and assigned, and beep3 sounds when the number of offers changes. Offers come either
 * one at a time on the "pendency" channel or as a full PendenciesMessage that replaces the list.
 * Each player the app creates is recorded through ShadowMediaPlayer's create listener, and beeps()
 * counts those whose data source is the beep3 resource. Before each test the stored pendencies are
 * cleared and the players given media info; after it the screens are closed.
 */
package br.com.raldazo.taxifonedriver.drawer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.R;
import br.com.raldazo.taxifonedriver.action.OnPendenciesMessageAction;
import br.com.raldazo.taxifonedriver.activity.PendencyListActivity;
import br.com.raldazo.taxifonedriver.entity.Job;

import static br.com.raldazo.taxifonedriver.drawer.DrawerScreens.shownDialog;
import static org.junit.Assert.assertEquals;

/**
 * The pendency list opened from the home drawer: offers from the server, selection, beep3.
 */
@RunWith(RobolectricTestRunner.class)
public class PendencyListActivityTest {

    @Rule
    public AppTestSupport app = new AppTestSupport();

    /** Players the app created (beep3 is found by its data source). */
    private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @After
    public void closeScreens() {
        DrawerScreens.closeAll();
    }

    @Before
    public void recordSounds() {
        // Clears pendencies the app kept from earlier tests, so each list starts empty.
        OnPendenciesMessageAction.clearPendencies(app.app);
        // Gives every data source a 10 ms duration with no preparation delay, so players the app
        // creates can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void selectingAnOfferedRideAssignsItToTheDriver() throws Exception {
        PendencyListActivity screen = DrawerScreens.openFromDrawer(app, R.string.home_drawer_pendencies, PendencyListActivity.class);
        TextView empty = screen.findViewById(R.id.noItemTextView);
        ListView list = screen.findViewById(R.id.itemsListView);
        // With no offers, the empty message is showing.
        assertEquals(View.VISIBLE, empty.getVisibility());

        app.dispatch("pendency", "{\"qru\":\"7001\",\"title\":\"Corrida executiva\","
                + "\"passengers\":[{\"name\":\"Ana\",\"addressOrigin\":\"Rua A, 10\",\"addressDestination\":\"Rua B, 20\"}]}");
        app.waitUntil("offer listed", () -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        // The row is built straight from the adapter, to read its texts without a layout pass.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("QRU 7001", ((TextView) row.findViewById(R.id.qruTextView)).getText().toString());
        assertEquals("Origem: Rua A, 10", ((TextView) row.findViewById(R.id.originTextView)).getText().toString());

        list.performItemClick(row, 0, 0);
        AlertDialog confirm = shownDialog(AlertDialog.class);
        assertEquals(screen.getString(R.string.pendency_confirm_selection),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The selected offer becomes a local job once the ride arrives from the server.
        app.waitUntil("ride received", () -> Job.findByQru("7001") != null);
        // The server must have assigned ride 7001 to this driver's prefix 101.
        assertEquals("101", app.server.state().ridePrefix("7001"));
        assertEquals(screen.getString(R.string.pendency_selected_successfuly), ShadowToast.getTextOfLatestToast());
        Intent next = app.nextStartedActivity();
        assertEquals("br.com.raldazo.taxifonedriver.activity.HomeActivity", next.getComponent().getClassName());
        // After the selection, the offer leaves the list and the empty message returns.
        app.waitUntil("offer gone", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void beep3WhenThePendencyCountChanges() throws Exception {
        PendencyListActivity screen = DrawerScreens.openFromDrawer(app, R.string.home_drawer_pendencies, PendencyListActivity.class);
        ListView list = screen.findViewById(R.id.itemsListView);

        app.dispatch("pendency", "{\"qru\":\"8001\",\"title\":\"Primeira\"}");
        app.waitUntil("one offer", () -> list.getAdapter().getCount() == 1);
        // The first offer changes the count from 0 to 1, which gives one beep.
        assertEquals(1, beeps());

        // another list of the same size: replaced without a sound
        pushPendencies("8002");
        app.waitUntil("list replaced", () -> "QRU 8002".equals(qruAt(list, 0)));
        assertEquals(1, beeps());

        app.dispatch("pendency", "{\"qru\":\"8003\",\"title\":\"Segunda\"}");
        app.waitUntil("two offers", () -> list.getAdapter().getCount() == 2);
        // A second offer changes the count from 1 to 2, which gives the second beep.
        assertEquals(2, beeps());
    }

    private void pushPendencies(String qru) throws Exception {
        // A PendenciesMessage for prefix 101 whose single pendency replaces the whole list.
        app.dispatch("message", "{\"prefix\":\"101\",\"header\":{\"messageType\":\"PendenciesMessage\"},"
                + "\"body\":{\"pendencies\":[{\"qru\":\"" + qru + "\",\"title\":\"Outra\"}]}}");
    }

    private static String qruAt(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.qruTextView)).getText().toString();
    }

    private int beeps() {
        // The sound is matched by its android.resource URI built from the package name and the raw
        // resource id.
        DataSource beep3 = DataSource.toDataSource(app.app, Uri.parse("android.resource://" + app.app.getPackageName() + "/" + R.raw.beep3));
        int count = 0;
        // Iterates over a copy, since the create listener can add players while counting.
        for (ShadowMediaPlayer player : new ArrayList<>(players)) {
            count += beep3.equals(player.getDataSource()) ? 1 : 0;
        }
        return count;
    }
}
