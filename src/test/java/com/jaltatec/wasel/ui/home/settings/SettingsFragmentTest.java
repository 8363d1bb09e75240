/*
 * Robolectric tests for the settings screen and the screens it opens: OpenVPN settings saved and
 * read back, both in the fields and in a profile from VPNProfileFactory; Smoke v2 settings
 * reaching SmokeV2.options on a real connect; the remote port under the advanced and tunnel
 * switches; excluded IPs; copying log rows; and the proxy-app selection through ProxyAppsManager.
 * StubServerRule and Services are applied around each test, and the tests that wait on running
 * services use Services.await. openSettings opens the settings tab and lays it out before
 * returning, and profile builds a profile for a fixed server from the stored preferences, so it
 * reflects only what was saved. The proxy-app tests register launcher activities with
 * Robolectric's package manager before anything queries it, and several skip the activity
 * altogether.
 */
package com.jaltatec.wasel.ui.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.smoke2library.SmokeOptions;
import com.jaltatec.smoke2library.SmokeV2;
import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.Services;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.managers.ProxyAppsManager;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.parsers.VPNProfileFactory;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.pojo.app_info.AppInfo;
import com.jaltatec.wasel.services.SmokeV2VpnService;
import com.jaltatec.wasel.ui.home.Action;
import com.jaltatec.wasel.ui.home.Home;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.ui.home.proxy_apps.ProxyAppsFragment;
import com.jaltatec.wasel.uni_prefs.AppPreferencesSource;
import com.jaltatec.wasel.utils.PrefUtils;
import com.suke.widget.SwitchButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * Its await serves the tests that start a VPN service or need the session ID.
     */
    @Rule
    public final Services services = new Services();

    private HomeActivity home;

    /**
     * Taps the tab on every call, so after Save has returned to the connection screen a new call
     * yields a settings screen filled from the stored values.
     */
    private SettingsFragment openSettings() {
        Home.tapTab(home, Home.TAB_SETTINGS);
        SettingsFragment settings = Home.await(home, SettingsFragment.class);
        Home.layout(home);
        return settings;
    }

    private VpnProfile profile() throws Exception {
        Server server = new Server();
        server.setName("Germany-1");
        server.setAddress("127.0.0.1");
        server.setPort(21101);
        server.setCaCertificate("ca");
        // The advanced flag is read from preferences, so the profile follows whichever mode was
        // last saved; the fixed server's fields stand in for any real server entry.
        return VPNProfileFactory.createVPNProfile(server, null, PrefUtils.isCustomSettingsUseAdvanced(home), home);
    }

    @Test
    public void savedSettingsSurviveAndChangeTheProfile() throws Exception {
        home = Home.start().get();
        SettingsFragment settings = openSettings();
        SwitchButton tunnel = settings.getView().findViewById(R.id.tunnelSwitch);
        // On first run the tunnel switch starts on.
        assertTrue(tunnel.isChecked());

        Home.tap(home, settings.getView().findViewById(R.id.advancedSwitch));
        // Turning advanced on turns the tunnel switch off.
        assertFalse(tunnel.isChecked());
        ((Spinner) settings.getView().findViewById(R.id.spinner_custom_vpn_ports)).setSelection(1);
        Home.layout(home);
        // Save stores the fields and returns to the connection screen, which the next line waits
        // for.
        settings.getView().findViewById(R.id.buttonSave).performClick();
        Home.await(home, ConnectionFragment.class);

        // A new settings screen shows what Save stored: advanced on, port "443" and TCP.
        settings = openSettings();
        assertTrue(((SwitchButton) settings.getView().findViewById(R.id.advancedSwitch)).isChecked());
        assertEquals("443", ((EditText) settings.getView().findViewById(R.id.et_remote_port)).getText().toString());
        assertEquals("TCP", ((Spinner) settings.getView().findViewById(R.id.spinner_connection_type)).getSelectedItem());
        // With the tunnel off, Smoke is not in use.
        assertFalse(PrefUtils.isUseSmoke(home));
        VpnProfile profile = profile();
        // The profile carries the same saved port and TCP transport, with strong security on.
        assertEquals("443", profile.mServerPort);
        assertFalse(profile.mUseUdp);
        assertTrue(profile.mUseStrongSecurity);
    }

    @Test
    public void savedSmokeV2SettingsReachTheSmokeV2Connection() {
        home = Home.start(() -> Home.storePaidLogin(stub)).get();
        // Waits until the stored paid login has given the app a session ID.
        services.await(() -> !TextUtils.isEmpty(PrefUtils.getSessionID(home)));
        View view = openSettings().getView();
        assertTrue(((SwitchButton) view.findViewById(R.id.tunnelSwitch)).isChecked());
        ((Spinner) view.findViewById(R.id.spinner_type_connection)).setSelection(0); // SmokeV2
        ((Spinner) view.findViewById(R.id.spinner_transport_type_v2)).setSelection(1); // TCP
        ((Spinner) view.findViewById(R.id.spinner_smoke2_ports_config)).setSelection(0); // Main port only
        ((EditText) view.findViewById(R.id.et_connection_lost_timeout)).setText("25");
        ((EditText) view.findViewById(R.id.et_smoke2_connection_attempts)).setText("3");
        ((EditText) view.findViewById(R.id.et_smoke2_tun_mtu)).setText("1300");
        // Lays out after the fields are set and before Save reads them.
        Home.layout(home);
        view.findViewById(R.id.buttonSave).performClick();
        Home.await(home, ConnectionFragment.class);

        // The main button connects; the wait needs both the service flag and the connected status
        // text.
        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> SmokeV2VpnService.connected && Home.status(home).equals(home.getString(R.string.state_connected)));
        SmokeOptions options = SmokeV2.options;
        assertEquals(SmokeOptions.SmokeTransportMode.TCP, options.transport_mode);
        assertEquals(25, options.connection_lost_timeout);
        assertEquals(3, options.establish_connection_attempts);
        assertEquals(1300, options.tun_mtu);
        // The server's two main ports (smoke_v2_servers.json), each as a one-port range.
        assertEquals(2, options.tcp_remote_hosts.length);
        // Index 1 has equal first and last ports, a one-port range.
        assertEquals(options.tcp_remote_hosts[1].first_port, options.tcp_remote_hosts[1].last_port);

        // A second tap disconnects, and the test waits for both the status text and the service to
        // stop, so it ends with no running service.
        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && !SmokeV2VpnService.isServiceRunning);
    }

    @Test
    public void aPortTypedAfterTurningAdvancedOnIsSavedAndSurvivesTheNextSave() {
        home = Home.start().get();
        SettingsFragment settings = openSettings();
        // Turning advanced on enables the port field, as the next assertion checks.
        Home.tap(home, settings.getView().findViewById(R.id.advancedSwitch));
        EditText port = settings.getView().findViewById(R.id.et_remote_port);
        assertTrue(port.isEnabled());
        // The field is tapped before the text is typed.
        Home.tap(home, port);
        port.setText("8443");
        settings.getView().findViewById(R.id.buttonSave).performClick();
        Home.await(home, ConnectionFragment.class);
        assertEquals("8443", PrefUtils.getSettingRemotePort(home));

        settings = openSettings();
        assertEquals("8443", ((EditText) settings.getView().findViewById(R.id.et_remote_port)).getText().toString());
        // A second Save with the field untouched must keep "8443" stored.
        settings.getView().findViewById(R.id.buttonSave).performClick();
        assertEquals("8443", PrefUtils.getSettingRemotePort(home));
    }

    @Test
    public void anExcludedIpReachesTheProfile() throws Exception {
        home = Home.start().get();
        SettingsFragment settings = openSettings();
        // Opens the excluded-IPs dialog; the address is added and then the dialog is closed.
        settings.getView().findViewById(R.id.ll_excluded_ips).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ipField)).setText("10.1.2.3");
        dialog.findViewById(R.id.buttonAdd).performClick();
        dialog.findViewById(R.id.buttonClose).performClick();
        // Runs the main looper so the dialog's close and the screen's update finish before the
        // checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("10.1.2.3", ((TextView) settings.getView().findViewById(R.id.tv_excluded_ips)).getText().toString());
        VpnProfile profile = profile();
        // An excluded address turns off the profile's default route and appears among its excluded
        // routes.
        assertFalse(profile.mUseDefaultRoute);
        assertTrue(profile.mExcludedRoutes.contains("10.1.2.3"));
    }

    @Test
    public void copyPutsTheListedLogLinesOnTheClipboard() {
        home = Home.start().get();
        // Connects over OpenVPN first, so log lines exist to list.
        Home.connectOpenVpn(home, services);
        openSettings().getView().findViewById(R.id.buttonSeeLogs).performClick();
        LogsFragment logs = Home.await(home, LogsFragment.class);
        RecyclerView list = logs.getView().findViewById(R.id.logsList);
        // Lays out inside each poll, so rows are attached as log lines arrive, for up to 10,000
        // ms.
        Await.until(() -> {
            Home.layout(home);
            return list.getChildCount() > 0;
        }, 10_000);

        logs.getView().findViewById(R.id.buttonCopyLogs).performClick();

        // Rebuilds the expected text from the attached rows: date, status and message joined by
        // spaces, each row ended by a newline; a row "d", "s", "m" gives "d s m\n".
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.tvLogDate, R.id.tvLogStatus, R.id.tvLogMsg}) {
                rows.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(id == R.id.tvLogMsg ? "\n" : " ");
            }
        }
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(rows.toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deselectingAnAppRemovesItFromTheAllowedApps() {
        // Registers two launcher apps the same way installLauncherApps does, before the activity
        // starts and lists them.
        for (String pkg : new String[]{"org.example.mail", "org.example.maps"}) {
            ComponentName component = new ComponentName(pkg, pkg + ".Main");
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                    .addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(component, filter);
        }
        home = Home.start().get();
        home.onAction(Action.PROXY_APPS);
        ProxyAppsFragment fragment = Home.await(home, ProxyAppsFragment.class);
        Home.layout(home);
        RecyclerView list = fragment.getView().findViewById(R.id.proxyAppsList);
        // Both registered apps are listed, as two rows.
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.cbApp).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.cbApp)).isChecked());
        // The counter shows one checked app after one of the two was cleared.
        assertEquals("1", ((TextView) fragment.getView().findViewById(R.id.tvCheckedCount)).getText().toString());
        List<String> allowed = new ArrayList<>();
        // A new manager over the stored preferences reads the saved selection, so the cleared app
        // must already be persisted.
        for (AppInfo app : new ProxyAppsManager(home, new AppPreferencesSource(PrefUtils.getPreferences(home))).getProxyApps()) {
            allowed.add(app.getPkgName());
        }
        assertEquals(1, allowed.size());
    }

    /** Installs launcher apps with the given packages; their labels are their activities' names. */
    private static void installLauncherApps(String... packages) {
        // Each package gets a ".Main" activity with a MAIN/LAUNCHER filter, so launcher queries
        // find it.
        for (String pkg : packages) {
            ComponentName component = new ComponentName(pkg, pkg + ".Main");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** A manager over the app's own preferences, as the VPN services make one. */
    private static ProxyAppsManager proxyAppsManager() {
        // Uses the application context and its preferences, so no activity is needed.
        Context app = RuntimeEnvironment.getApplication();
        return new ProxyAppsManager(app, new AppPreferencesSource(PrefUtils.getPreferences(app)));
    }

    private static List<String> packages(List<AppInfo> apps) {
        List<String> packages = new ArrayList<>();
        for (AppInfo app : apps) {
            packages.add(app.getPkgName());
        }
        return packages;
    }

    @Test
    public void anAppWithAStyledLabelIsListedWithTheAppsAfterIt() {
        ResolveInfo atlas = new ResolveInfo();
        atlas.activityInfo = new ActivityInfo();
        atlas.activityInfo.packageName = "org.example.atlas";
        atlas.activityInfo.name = "org.example.atlas.Main";
        atlas.activityInfo.applicationInfo = new ApplicationInfo();
        atlas.activityInfo.applicationInfo.packageName = "org.example.atlas";
        // The label is a SpannableString, a CharSequence that is not a String.
        atlas.nonLocalizedLabel = new SpannableString("Atlas");
        // Registered for the MAIN/LAUNCHER intent, the same query the launcher apps answer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), atlas);
        installLauncherApps("org.example.mail");

        List<AppInfo> apps = proxyAppsManager().getAllApps();

        // Atlas comes before mail, and its styled label is read back as the plain text "Atlas".
        assertEquals(List.of("org.example.atlas", "org.example.mail"), packages(apps));
        assertEquals("Atlas", apps.get(0).getAppLabel());
    }

    @Test
    public void aChangeAfterARestartKeepsTheSavedSelection() {
        installLauncherApps("org.example.mail", "org.example.maps");
        ProxyAppsManager first = proxyAppsManager();
        List<AppInfo> apps = first.getAllApps();
        // The first manager removes the first app from the allowed set.
        first.removeProxyApp(apps.get(0));

        // A new manager, as after a restart, changes another app before anything reads the list.
        proxyAppsManager().removeProxyApp(apps.get(1));

        // Each of two managers removed one app; the list is empty only if the second manager
        // started from the saved selection rather than from all apps.
        assertEquals(List.of(), packages(proxyAppsManager().getProxyApps()));
    }

    @Test
    public void withTheTunnelOnAndAdvancedOffThePortCanBeEdited() {
        home = Home.start().get();
        View view = openSettings().getView();

        // Fresh defaults: tunnel on and advanced off, with the remote port still editable.
        assertTrue(((SwitchButton) view.findViewById(R.id.tunnelSwitch)).isChecked());
        assertFalse(((SwitchButton) view.findViewById(R.id.advancedSwitch)).isChecked());
        assertTrue(view.findViewById(R.id.et_remote_port).isEnabled());
    }
}
