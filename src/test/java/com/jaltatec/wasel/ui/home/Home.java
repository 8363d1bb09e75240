package com.jaltatec.wasel.ui.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.Services;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.splash.SplashActivity;
import com.jaltatec.wasel.utils.PrefUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test steps shared by the home screens: the app from Splash (first run downloads the stand-in
 * server's lists) to HomeActivity, and taps on its bottom bar.
 */
public final class Home {

    /**
     * Indices count from 0 across the three tabs of the bottom bar.
     */
    public static final int TAB_SERVERS = 0;
    public static final int TAB_SETTINGS = 2;

    private Home() {
    }

    public static ActivityController<HomeActivity> start() {
        return start(() -> {
        });
    }

    /** As start(), with a step run between Splash and Home (what an earlier session left stored). */
    public static ActivityController<HomeActivity> start(Runnable beforeHome) {
        // A normal permission of the manifest: the system grants it at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        try {
            // 150 s allows for the first run downloading the server lists before Splash moves on.
            Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 150_000);
        } catch (AssertionError e) {
            // On timeout, the splash progress text and any dialog message show where startup
            // stopped.
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView progress = splash.findViewById(R.id.progressMessage);
            throw new AssertionError("Splash stayed at \"" + progress.getText() + "\", dialog: "
                    + (dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText()), e);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        // It runs after Splash so that Splash does not overwrite what it stores, and before Home
        // reads it.
        beforeHome.run();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
        HomeActivity home = controller.get();
        // The connection screen may open an offer on top of itself (Utils.decideAction): closed
        // with Back, as a user would.
        shadowOf(Looper.getMainLooper()).idle();
        // Back is pressed until the container holds ConnectionFragment, closing any offer opened
        // on top of it.
        while (!(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ConnectionFragment)) {
            home.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /**
     * Makes the stand-in server's paid@example.com paid for 30 days (it holds no paid account of
     * its own) and stores what the login screen stores for it.
     */
    public static void storePaidLogin(StubServerRule stub) {
        // The server's account and the stored preferences both end 30 days from now, so they
        // agree.
        stub.server().accounts().setPaidUntil("paid@example.com", Instant.now().plus(Duration.ofDays(30)));
        Context context = RuntimeEnvironment.getApplication();
        PrefUtils.setFreeVersion(context, false);
        PrefUtils.setUsername(context, "paid@example.com");
        PrefUtils.setPassword(context, "secret1");
        // The date is stored in the same yyyy-MM-dd'T'HH:mm:ss form the login screen stores.
        PrefUtils.setUserDate(context, LocalDateTime.now().plusDays(30).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
    }

    /**
     * Connects with plain OpenVPN from the main button (the first run's Smoke mode turned off; a
     * paid user once the stored login has its session) and waits until the screen shows it.
     */
    public static void connectOpenVpn(HomeActivity home, Services services) {
        // This turns off the Smoke mode that the first run leaves on, so the button connects with
        // plain OpenVPN.
        home.findViewById(R.id.smokeToggle).performClick();
        boolean free = PrefUtils.isFreeVersion(home);
        // A paid user's connect waits for the session ID, so the button is not tapped before the
        // stored login has its session.
        if (!free) services.await(() -> !TextUtils.isEmpty(PrefUtils.getSessionID(home)));
        home.findViewById(R.id.mainButtonBg).performClick();
        // A free user's status shows the time left, a paid user's shows connected.
        services.await(() -> OpenVPNService.isVpnRunning && (free
                ? status(home).startsWith(home.getString(R.string.free_time_left))
                : status(home).equals(home.getString(R.string.state_connected))));
    }

    /** The connection screen's status text. */
    public static String status(HomeActivity home) {
        TextView label = home.findViewById(R.id.statusLabelView);
        // An absent label gives "" so that polling comparisons keep waiting rather than throwing.
        return label == null ? "" : label.getText().toString();
    }

    /** Taps the middle of the bottom bar's tab number index (of three). */
    public static void tapTab(HomeActivity home, int index) {
        layout(home);
        View bar = home.findViewById(R.id.bottomBar);
        // This is the centre of the tab, e.g. width 1080 and index 2 give x = 1080 × 2.5 / 3 =
        // 900.
        float x = bar.getWidth() * (index + 0.5f) / 3;
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN at the same point, so the bar treats it as a tap and
        // not a long press.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the middle of a view (a SwitchButton toggles on touch), and lets its animation end. */
    public static void tap(HomeActivity home, View view) {
        layout(home);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The 1 s idle lets the switch animation finish before the caller reads the state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lays the window out on a tall screen, so that lists show all their rows. */
    public static void layout(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = home.getWindow().getDecorView();
        // EXACTLY specs force a 1080 × 3000 size, whatever the window reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 3000);
    }

    /** Runs the main looper until the screen on top is of the given class, and returns it. */
    public static <T extends Fragment> T await(HomeActivity home, Class<T> type) {
        // The screen must appear within 10 s; the found fragment is then cast to the requested
        // type.
        Await.until(() -> type.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.container)), 10_000);
        return type.cast(home.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
