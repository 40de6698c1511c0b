package br.com.raldazo.taxifonedriver.drawer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import br.com.raldazo.taxifonedriver.AppTestSupport;
import br.com.raldazo.taxifonedriver.activity.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers of the drawer's screens: opening one from the home screen's drawer, the dialog on
 * top.
 */
final class DrawerScreens {

    /** Screens started here; each test closes them, so that no screen of a test gets the next one's messages. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private DrawerScreens() {
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static void closeAll() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Logs in, taps the drawer item with the name and starts the screen it opens. */
    static <T extends Activity> T openFromDrawer(AppTestSupport app, int nameResId, Class<T> screen) {
        app.configureCompany();
        app.login();
        HomeActivity home = start(HomeActivity.class, HomeActivity.showIntent(app.app));
        View decor = home.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        RecyclerView items = find(decor, RecyclerView.class);
        View item = null;
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView name = find(items.getChildAt(i), TextView.class);
            if (name != null && home.getString(nameResId).contentEquals(name.getText())) {
                item = items.getChildAt(i);
            }
        }
        assertNotNull("drawer item", item);
        item.performClick();
        Intent intent = app.nextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The dialog shown last, when it is of the type and still showing; null otherwise. */
    static <T extends Dialog> T shownDialog(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return type.isInstance(dialog) && dialog.isShowing() ? type.cast(dialog) : null;
    }

}
