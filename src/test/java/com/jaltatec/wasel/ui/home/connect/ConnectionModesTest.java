package com.jaltatec.wasel.ui.home.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.Services;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.ProfileManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.managers.SmokeNDKManager;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.receivers.TimeCountService;
import com.jaltatec.wasel.services.SmokeV2VpnService;
import com.jaltatec.wasel.ui.home.Home;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.more.limit.smoke_v2.SubsSmokeV2;
import com.jaltatec.wasel.ui.home.server_list.ServerListFragment;
import com.jaltatec.wasel.ui.home.settings.SettingsFragment;
import com.jaltatec.wasel.ui.views.SmartConfigView;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.stubserver.ssh.StubSshServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The connection screen's mode toggles: each mode connects and disconnects from the main button. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionModesTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Rule
    public final Services services = new Services();

    @Test
    public void sshModeConnectsOpenVpnThroughTheTunnel() throws IOException {
        // The SSH service of each of the stand-in's servers (servers.json: ports 22101 to 22110).
        List<StubSshServer> ssh = new ArrayList<>();
        try {
            // One server per port from 22101 through 22110, ten in all; the finally block stops
            // every one that started, even if a later start throws.
            for (int port = 22101; port <= 22110; port++) ssh.add(StubSshServer.start(port));
            HomeActivity home = Home.start().get();
            home.findViewById(R.id.sshToggle).performClick();
            // Choosing SSH also turns smoke off, so only one tunnel mode is on.
            assertTrue(PrefUtils.isUseSSH(home));
            assertFalse(PrefUtils.isUseSmoke(home));

            connectAndDisconnect(home, SSHManager.SSH_LOCAL_PORT);
            // The local port closes once the connection ends.
            assertFalse(listening(SSHManager.SSH_LOCAL_PORT));
        } finally {
            for (StubSshServer server : ssh) server.stop();
        }
    }

    @Test
    public void smokeModeConnectsOpenVpnThroughTheSmoker() {
        HomeActivity home = Home.start().get();
        // Smoke is the first run's mode.
        assertTrue(PrefUtils.isUseSmoke(home));

        connectAndDisconnect(home, SmokeNDKManager.SMOKE_LOCLA_PORT);
        assertFalse(listening(SmokeNDKManager.SMOKE_LOCLA_PORT));
    }

    @Test
    public void smokeV2ModeConnectsPaidUsersThroughItsOwnService() {
        HomeActivity home = Home.start(() -> Home.storePaidLogin(stub)).get();
        // The smoke-v2 toggle is tapped only once a session id is stored for the paid login.
        services.await(() -> !TextUtils.isEmpty(PrefUtils.getSessionID(home)));
        home.findViewById(R.id.smokeV2Toggle).performClick();
        assertTrue(PrefUtils.isUseSmokeV2(home));
        assertFalse(PrefUtils.isUseSmoke(home));

        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> SmokeV2VpnService.connected && Home.status(home).equals(home.getString(R.string.state_connected)));
        // Smoke v2 runs without OpenVPN.
        assertFalse(OpenVPNService.isVpnRunning);

        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && !SmokeV2VpnService.isServiceRunning);
    }

    @Test
    public void smokeV2IsOfferedAsASubscriptionToFreeUsers() {
        HomeActivity home = Home.start().get();
        home.findViewById(R.id.smokeV2Toggle).performClick();

        assertTrue(Home.await(home, SubsSmokeV2.class) != null);
        // Opening the offer does not switch the mode on for a free user.
        assertFalse(PrefUtils.isUseSmokeV2(home));
    }

    @Test
    public void advancedModeConnectsToTheChosenServerWithTheSavedPortAndProtocol() {
        HomeActivity home = Home.start().get();
        Home.tapTab(home, Home.TAB_SETTINGS);
        View settings = Home.await(home, SettingsFragment.class).getView();
        Home.tap(home, settings.findViewById(R.id.advancedSwitch));
        ((Spinner) settings.findViewById(R.id.spinner_connection_type)).setSelection(1);
        Home.layout(home);
        // A port where the stand-in's VPN endpoints listen (servers.json: 21101 to 21110).
        ((EditText) settings.findViewById(R.id.et_remote_port)).setText("21110");
        // Saving leaves settings and returns to the connection screen.
        settings.findViewById(R.id.buttonSave).performClick();
        Home.await(home, ConnectionFragment.class);

        Home.tapTab(home, Home.TAB_SERVERS);
        RecyclerView list = Home.await(home, ServerListFragment.class).getView().findViewById(R.id.serversList);
        // The list must load more than one server from the server before rows are looked for.
        Await.until(() -> list.getAdapter().getItemCount() > 1, 30_000);
        // RecyclerView only has child views for rows it has laid out, so layout is needed and only
        // laid-out rows can be matched by name.
        Home.layout(home);
        // Choosing a server connects to it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvServerName)).getText().toString().equals("Netherlands-1")) {
                row.findViewById(R.id.bgView).performClick();
            }
        }
        // A free user's status once connected begins with the free-time-left text.
        services.await(() -> OpenVPNService.isVpnRunning && Home.status(home).startsWith(home.getString(R.string.free_time_left)));
        VpnProfile profile = ProfileManager.getLastConnectedProfile(home, false);
        assertEquals("Netherlands-1 127.0.0.1:21110 TCP", profile.mName + " " + profile.mServerName + ":"
                + profile.mServerPort + (profile.mUseUdp ? " UDP" : " TCP"));
    }

    /** Connects OpenVPN, which has to go through the mode's local port, and disconnects. */
    private void connectAndDisconnect(HomeActivity home, int localPort) {
        home.findViewById(R.id.mainButtonBg).performClick();
        // A free user's connected status begins with the free-time-left text.
        services.await(() -> OpenVPNService.isVpnRunning && Home.status(home).startsWith(home.getString(R.string.free_time_left)));
        VpnProfile profile = ProfileManager.getLastConnectedProfile(home, false);
        // OpenVPN is aimed at the local end of the mode's tunnel rather than at the server itself.
        assertEquals("127.0.0.1:" + localPort, profile.mServerName + ":" + profile.mServerPort);
        // The tunnel's local port must accept connections while connected.
        assertTrue(listening(localPort));

        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && !OpenVPNService.isServiceRunning);
    }

    /**
     * Tries a TCP connect with a 1 s timeout, and any IOException, refused or timed out, counts as
     * not listening.
     */
    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void sshModeDoesNotConnectWhileItsSshServerIsDown() {
        // No SSH service listens on the servers' SSH ports.
        HomeActivity home = Home.start().get();
        SmartConfigView defaults = home.findViewById(R.id.smartConfigSwitch);
        home.findViewById(R.id.sshToggle).performClick();

        home.findViewById(R.id.mainButtonBg).performClick();
        // The services run only after the refusal, so it comes before the free-time count has
        // started. Once the count is asked to start (the connect itself), only the end shows Not
        // connected (a free user's connect shows it once before, with the time left).
        ShadowApplication app = shadowOf(home.getApplication());
        // The wait is for any started service intent with TimeCountService.ACTION_START, that is,
        // the free-time count being asked to start.
        Await.until(() -> app.getAllStartedServices().stream()
                .anyMatch(intent -> TimeCountService.ACTION_START.equals(intent.getAction())), 30_000);
        // Once the count has started, Not connected can only be the status at the end, not the one
        // shown before a free user's connect.
        Await.until(() -> Home.status(home).equals(home.getString(R.string.not_connected)), 30_000);
        assertFalse(OpenVPNService.isVpnRunning);
        assertFalse(listening(SSHManager.SSH_LOCAL_PORT));

        // The count, once its service runs, is stopped (and trimmed, as on each stop).
        services.await(() -> services.get(TimeCountService.class) != null);
        int freeTime = PrefUtils.getFreeUserConnectionTime(home);
        // Three seconds are waited so that a running count would have changed the stored free
        // time.
        long later = System.currentTimeMillis() + 3000;
        services.await(() -> System.currentTimeMillis() > later);
        assertEquals(freeTime, PrefUtils.getFreeUserConnectionTime(home));

        // The defaults switch restores smoke mode and turns SSH off.
        defaults.performClick();
        services.await(defaults::isActive);
        assertFalse(PrefUtils.isUseSSH(home));
        assertTrue(PrefUtils.isUseSmoke(home));
    }
}
