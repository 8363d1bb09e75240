package com.jaltatec.wasel.ui.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.R;
import com.jaltatec.wasel.de.blinkt.openvpn.VpnProfile;
import com.jaltatec.wasel.managers.ProxyAppsManager;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.parsers.VPNProfileFactory;
import com.jaltatec.wasel.pojo.Server;
import com.jaltatec.wasel.pojo.app_info.AppInfo;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private HomeActivity home;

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
        return VPNProfileFactory.createVPNProfile(server, null, PrefUtils.isCustomSettingsUseAdvanced(home), home);
    }

    @Test
    public void savedSettingsSurviveAndChangeTheProfile() throws Exception {
        home = Home.start().get();
        SettingsFragment settings = openSettings();
        SwitchButton tunnel = settings.getView().findViewById(R.id.tunnelSwitch);
        assertTrue(tunnel.isChecked());

        Home.tap(home, settings.getView().findViewById(R.id.advancedSwitch));
        assertFalse(tunnel.isChecked());
        ((Spinner) settings.getView().findViewById(R.id.spinner_custom_vpn_ports)).setSelection(1);
        Home.layout(home);
        settings.getView().findViewById(R.id.buttonSave).performClick();
        Home.await(home, ConnectionFragment.class);

        settings = openSettings();
        assertTrue(((SwitchButton) settings.getView().findViewById(R.id.advancedSwitch)).isChecked());
        assertEquals("443", ((EditText) settings.getView().findViewById(R.id.et_remote_port)).getText().toString());
        assertEquals("TCP", ((Spinner) settings.getView().findViewById(R.id.spinner_connection_type)).getSelectedItem());
        assertFalse(PrefUtils.isUseSmoke(home));
        VpnProfile profile = profile();
        assertEquals("443", profile.mServerPort);
        assertFalse(profile.mUseUdp);
        assertTrue(profile.mUseStrongSecurity);
    }

    @Test
    public void aPortTypedAfterTurningAdvancedOnIsSavedAndSurvivesTheNextSave() {
        home = Home.start().get();
        SettingsFragment settings = openSettings();
        Home.tap(home, settings.getView().findViewById(R.id.advancedSwitch));
        EditText port = settings.getView().findViewById(R.id.et_remote_port);
        assertTrue(port.isEnabled());
        Home.tap(home, port);
        port.setText("8443");
        settings.getView().findViewById(R.id.buttonSave).performClick();
        Home.await(home, ConnectionFragment.class);
        assertEquals("8443", PrefUtils.getSettingRemotePort(home));

        settings = openSettings();
        assertEquals("8443", ((EditText) settings.getView().findViewById(R.id.et_remote_port)).getText().toString());
        settings.getView().findViewById(R.id.buttonSave).performClick();
        assertEquals("8443", PrefUtils.getSettingRemotePort(home));
    }

    @Test
    public void anExcludedIpReachesTheProfile() throws Exception {
        home = Home.start().get();
        SettingsFragment settings = openSettings();
        settings.getView().findViewById(R.id.ll_excluded_ips).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ipField)).setText("10.1.2.3");
        dialog.findViewById(R.id.buttonAdd).performClick();
        dialog.findViewById(R.id.buttonClose).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("10.1.2.3", ((TextView) settings.getView().findViewById(R.id.tv_excluded_ips)).getText().toString());
        VpnProfile profile = profile();
        assertFalse(profile.mUseDefaultRoute);
        assertTrue(profile.mExcludedRoutes.contains("10.1.2.3"));
    }

    @Test
    public void deselectingAnAppRemovesItFromTheAllowedApps() {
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
        assertEquals(2, list.getChildCount());

        list.getChildAt(0).findViewById(R.id.cbApp).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.cbApp)).isChecked());
        assertEquals("1", ((TextView) fragment.getView().findViewById(R.id.tvCheckedCount)).getText().toString());
        List<String> allowed = new ArrayList<>();
        for (AppInfo app : new ProxyAppsManager(home, new AppPreferencesSource(PrefUtils.getPreferences(home))).getProxyApps()) {
            allowed.add(app.getPkgName());
        }
        assertEquals(1, allowed.size());
    }
}
