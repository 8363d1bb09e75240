/*
 * Opens SplashActivity against the stub API server and waits until it starts another activity or
 * finishes. If an intent was started, HomeActivity is built from it. Each screen is measured and
 * laid out at 1080×1920 and drawn into a bitmap. The bitmap is written as a PNG under
 * target/screens, and the screen's visible text is printed with the file's path.
 */
package com.jaltatec.wasel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.splash.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command: the stand-in API server and the app from its launcher activity,
 * up to the first screen after Splash. Prints each screen's visible text and saves it as a PNG
 * under target/screens. Not part of the test suite (run with -Dtest=StartTour).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void start() throws IOException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash, "1-splash");

        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below can still take it. A Splash that finishes without starting anything ends the tour
        // early.
        Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null || splash.isFinishing(), 60_000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println("Splash did not open another screen");
            return;
        }
        // HomeActivity is built from the started intent by hand, since Robolectric only records
        // the start.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // The condition holds at once, so this idles the main looper once and returns; it does not
        // wait two seconds.
        Await.until(() -> true, 2_000);
        show(home, "2-home");
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 1080;
        int height = 1920;
        // EXACTLY specs give the decor view a fixed screen size, as no real window lays it out.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")" + text);
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
