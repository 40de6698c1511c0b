/*
 * A single Robolectric run builds the home screen, then keeps building each screen the current one
 * starts while that one is finishing. It idles the main looper, dumps the visible texts
 * depth-first and draws the decor view into a 480x800 bitmap saved as PNG.
 */
package br.com.raldazo.taxifonedriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import br.com.raldazo.taxifonedriver.activity.HomeActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's starter (not part of the test suite): boots the app under Robolectric as Android
 * starts it, opens the launcher, follows the screen it hands over to, and prints that screen's
 * title and visible texts; it also writes target/screen.png. The app talks to the replacement
 * server at its default address setting (this machine).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStarter {

    @Test
    public void start() throws Exception {
        // Sets a fixed Android id before any screen is built, so the app reads the same device
        // identity on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "starter-device");
        Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next;
        // Follows hand-offs only: a screen that started another but is still open stays the one
        // shown, and each new screen is built from that very intent, extras included.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && activity.isFinishing()) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
        // Runs queued main-thread work so texts set after setup show up.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== Tela: " + activity.getClass().getSimpleName() + " - " + activity.getTitle());
        printTexts(root);

        // Measures and lays out at exactly 480 by 800 so the drawing has the same size as the
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative path: target must already exist under the working directory, or opening the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Imagem da tela: target/screen.png");
    }

    private static void printTexts(View view) {
        // Skips a hidden or gone view along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // An empty field shows its hint in brackets instead, so placeholders stand apart from
            // typed text.
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
