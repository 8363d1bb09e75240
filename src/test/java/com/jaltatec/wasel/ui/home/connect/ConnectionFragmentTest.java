package com.jaltatec.wasel.ui.home.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.widget.TextView;

import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.database.LogsTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.ProfileManager;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.pojo.LogEvent;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.splash.SplashActivity;
import com.jaltatec.wasel.utils.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ConnectionFragmentTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    public void freeUserConnectsAndDisconnectsFromTheMainButton() throws Exception {
        HomeActivity home = openHome();
        home.findViewById(R.id.smokeToggle).performClick();

        home.findViewById(R.id.mainButtonBg).performClick();
        await(() -> OpenVPNService.isVpnRunning && label(home).startsWith(home.getString(R.string.free_time_left)));

        assertEquals(PrefUtils.getFreeUserUsername(home), ProfileManager.getLastConnectedProfile(home, false).mUsername);
        String credentials = new String(Files.readAllBytes(new File(home.getFilesDir(), "VpnAuthCredentials").toPath()));
        assertEquals(PrefUtils.getFreeUserUsername(home) + "\n" + PrefUtils.getFreeUserPassword(home), credentials);
        Notification notification = shadowOf(service(OpenVPNService.class)).getLastForegroundNotification();
        assertEquals(home.getString(R.string.disconnect), notification.actions[0].title.toString());
        List<LogEvent> logs = LogsTable.getInstance().getLogs(home);
        assertEquals(LogEvent.STATE_CONNECTED, logs.get(logs.size() - 1).getState());
        int freeTime = PrefUtils.getFreeUserConnectionTime(home);
        await(() -> PrefUtils.getFreeUserConnectionTime(home) < freeTime);

        home.findViewById(R.id.mainButtonBg).performClick();
        await(() -> label(home).equals(home.getString(R.string.not_connected)));
    }

    private HomeActivity openHome() {
        // A normal permission of the manifest: the system grants it at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null, 60_000);
        return Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    private static String label(HomeActivity home) {
        TextView label = home.findViewById(R.id.statusLabelView);
        return label == null ? "" : label.getText().toString();
    }

    /** Waits while running the services the app starts and stops, as the system would. */
    private void await(BooleanSupplier condition) {
        Await.until(() -> {
            runServices();
            return condition.getAsBoolean();
        }, 60_000);
    }

    @SuppressWarnings("unchecked")
    private void runServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        services.values().removeIf(controller -> {
            if (!shadowOf(controller.get()).isStoppedBySelf()) return false;
            controller.destroy();
            return true;
        });
    }

    private Service service(Class<? extends Service> type) {
        return services.get(type.getName()).get();
    }
}
