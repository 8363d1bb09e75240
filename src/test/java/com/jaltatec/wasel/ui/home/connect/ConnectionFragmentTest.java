/*
 * Exercises the connection screen inside HomeActivity with the StubServerRule server and the
 * Services rule. Tests use that rule to fetch running service instances and to wait on conditions.
 * Home helpers start the activity, optionally after storing a paid login, connect OpenVPN, read
 * the status text and wait for a screen. Checks cover the profile and credentials file used for
 * free and paid users, the foreground notification, the connection log, the free-time count, and
 * disconnecting from the button, the notification or a revoke. They also cover the defaults switch
 * against the smoke toggle, navigation from the screen, the no-internet warning, and LiveData
 * observers once the screen's view is gone.
 */
package com.jaltatec.wasel.ui.home.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.Services;
import com.jaltatec.wasel.database.LogsTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.de.blinkt.openvpn.core.ProfileManager;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.pojo.LogEvent;
import com.jaltatec.wasel.ui.home.Home;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.more.anchors.AnchorsFragment;
import com.jaltatec.wasel.ui.home.server_list.ServerListFragment;
import com.jaltatec.wasel.ui.home.server_list.ServersViewModel;
import com.jaltatec.wasel.ui.views.SmartConfigView;
import com.jaltatec.wasel.utils.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionFragmentTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * services.get returns null for a service that never started, which the no-internet test
     * relies on.
     */
    @Rule
    public final Services services = new Services();

    @Test
    public void freeUserConnectsAndDisconnectsFromTheMainButton() throws Exception {
        HomeActivity home = Home.start().get();
        Home.connectOpenVpn(home, services);

        // A free user's connection profile carries the free username stored in PrefUtils.
        assertEquals(PrefUtils.getFreeUserUsername(home), ProfileManager.getLastConnectedProfile(home, false).mUsername);
        // The credentials file in the app's files directory must hold exactly the username, a
        // newline and the password, with nothing after it.
        String credentials = new String(Files.readAllBytes(new File(home.getFilesDir(), "VpnAuthCredentials").toPath()));
        assertEquals(PrefUtils.getFreeUserUsername(home) + "\n" + PrefUtils.getFreeUserPassword(home), credentials);
        Notification notification = shadowOf(services.get(OpenVPNService.class)).getLastForegroundNotification();
        // The first action of the foreground notification is Disconnect, which the paid-user test
        // presses.
        assertEquals(home.getString(R.string.disconnect), notification.actions[0].title.toString());
        List<LogEvent> logs = LogsTable.getInstance().getLogs(home);
        // The newest connection log entry records the connected state.
        assertEquals(LogEvent.STATE_CONNECTED, logs.get(logs.size() - 1).getState());
        int freeTime = PrefUtils.getFreeUserConnectionTime(home);
        // The free time left counts down while connected, so the wait ends once it drops below the
        // value read on connect.
        services.await(() -> PrefUtils.getFreeUserConnectionTime(home) < freeTime);

        // Tapping the main button while connected disconnects.
        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)));
    }

    @Test
    public void paidUserConnectsWithTheUseVpnCredentialsAndDisconnectsFromTheNotification() throws Exception {
        HomeActivity home = Home.start(() -> Home.storePaidLogin(stub)).get();
        Home.connectOpenVpn(home, services);

        assertEquals("paid@example.com", ProfileManager.getLastConnectedProfile(home, false).mUsername);
        // The saved VPN profile also uses the paid email as its username.
        assertEquals("paid@example.com", PrefUtils.getVPNProfile(home).mUsername);

        // The notification's Disconnect button.
        shadowOf(services.get(OpenVPNService.class)).getLastForegroundNotification().actions[0].actionIntent.send();
        // Both the status text and the service's running flag are awaited, since one can change
        // before the other.
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && !OpenVPNService.isServiceRunning);
        // A disconnect the user asked for leaves no pending reconnect.
        assertFalse(PrefUtils.getNeedReconnect(home));
    }

    @Test
    public void revokingTheVpnEndsTheConnection() {
        HomeActivity home = Home.start().get();
        Home.connectOpenVpn(home, services);

        // The system revokes the VPN (another VPN app took over).
        ((OpenVPNService) services.get(OpenVPNService.class)).onRevoke();
        // After a revoke the status reads Not connected and the VPN flag drops.
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && !OpenVPNService.isVpnRunning);
    }

    @Test
    public void defaultSettingsInPlainModeTurnSmokeOnAgain() {
        HomeActivity home = Home.start().get();
        SmartConfigView defaults = home.findViewById(R.id.smartConfigSwitch);
        // Turning the smoke toggle takes the screen off its default settings, so the defaults
        // switch goes inactive.
        home.findViewById(R.id.smokeToggle).performClick();
        services.await(() -> !defaults.isActive());

        defaults.performClick();
        services.await(defaults::isActive);
        // Going back to the defaults turns smoke on again.
        assertTrue(PrefUtils.isUseSmoke(home));
    }

    @Test
    public void theServerLabelAndTheAnchorsIconOpenTheirScreens() {
        HomeActivity home = Home.start().get();

        home.findViewById(R.id.serverStatusView).performClick();
        Home.await(home, ServerListFragment.class);

        // Back from the server list returns to the connection screen, where the anchors icon can
        // be tapped.
        home.onBackPressed();
        Home.await(home, ConnectionFragment.class);
        home.findViewById(R.id.buttonAnchors).performClick();
        Home.await(home, AnchorsFragment.class);
    }

    @Test
    public void withoutInternetTheButtonShowsTheWarning() {
        HomeActivity home = Home.start().get();
        home.findViewById(R.id.smokeToggle).performClick();
        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        // The active network is reported as a Wi-Fi network that is disconnected.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> ShadowDialog.getLatestDialog() != null);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.error_no_internet_connection), message.getText().toString());
        // The refusal comes before OpenVPNService is started at all.
        assertEquals(null, services.get(OpenVPNService.class));
    }

    @Test
    public void theConnectionScreenLeftForTheServerListKeepsNoObservers() {
        HomeActivity home = Home.start().get();
        ConnectionFragment connection = Home.await(home, ConnectionFragment.class);
        // Both ViewModels are fetched for the connection fragment before it is left, so they are
        // the instances its view observed.
        ConnectionViewModel viewModel = ViewModelProviders.of(connection).get(ConnectionViewModel.class);
        ServersViewModel servers = ViewModelProviders.of(connection).get(ServersViewModel.class);

        home.findViewById(R.id.serverStatusView).performClick();
        Home.await(home, ServerListFragment.class);

        // The connection screen waits on the back stack without its view.
        assertFalse(viewModel.getStatus().hasObservers());
        // The servers ViewModel's smoke-v2 flag keeps no observers after the view is gone either.
        assertFalse(servers.getIsSmokeV2ServersLoaded().hasObservers());
    }

    @Test
    public void anotherScreenOpenedWhileConnectedKeepsTheConnectedState() {
        HomeActivity home = Home.start().get();
        Home.connectOpenVpn(home, services);
        // The connected flag is set before leaving the screen.
        assertTrue(PrefUtils.isConnected(home));

        // The server list makes a ConnectionViewModel of its own.
        Home.tapTab(home, Home.TAB_SERVERS);
        Home.await(home, ServerListFragment.class);

        // The server list's own ConnectionViewModel must not reset the connected flag.
        assertTrue(PrefUtils.isConnected(home));
    }
}
