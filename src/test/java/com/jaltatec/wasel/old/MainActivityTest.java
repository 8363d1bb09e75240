/*
 * Drives MainActivity under Robolectric against the stub API server, with the Services rule
 * running the services the app starts so that VPN connections go through. Each test first sets the
 * account, paid date, VPN consent or SSH mode, then calls start() and taps views. It then waits
 * with Await or services.await until preferences, screen text, dialogs or the server's account
 * records reach the expected state. The stub server's accounts object is both set up and
 * inspected.
 */
package com.jaltatec.wasel.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.MainActivity;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.Services;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.fragments.FragmentConnection;
import com.jaltatec.wasel.fragments.FragmentLogin;
import com.jaltatec.wasel.fragments.FragmentSettings;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.pojo.RootServer;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.SSHHelper;
import com.jaltatec.stubserver.ssh.StubSshServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The stub server's account that signIn uses with password secret1; it counts as paid only
     * after makePaid.
     */
    private static final String USER = "paid@example.com";

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Rule
    public final Services services = new Services();

    /**
     * Kept so a test can drive the lifecycle further, as the registration test does with pause,
     * stop, restart and resume.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        // setup runs create, start, postCreate, resume and visible; the idle that follows runs the
        // work they posted, such as fragment commits.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aNewUserStartsOnTheSignInScreenWithTheDefaultApiHost() {
        MainActivity activity = start();

        assertEquals(R.id.signIn, activity.getMenu().getCheckedRadioButtonId());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(FragmentLogin.class.getSimpleName()));
        // With no host added, the stored address is the anchor the rule's server listens on.
        assertEquals(StubServerRule.ANCHOR, ParentServerTable.getInstance().getAddress(activity));
    }

    @Test
    public void logInAndOutThroughTheSignInScreen() {
        // The paid date must exist on the server before sign-in, which reads it with the profile.
        makePaid();
        MainActivity activity = start();

        signIn(activity);

        assertEquals(USER, PrefUtils.getUsername(activity));
        assertTrue(PrefUtils.isUserActive(activity));
        assertTrue(PrefUtils.getAccountStatus(activity));
        assertFalse(PrefUtils.isFreeVersion(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.is_auth).getVisibility());

        activity.findViewById(R.id.login_logout).performClick();

        assertTrue(PrefUtils.isFreeVersion(activity));
        assertNull(PrefUtils.getUsername(activity));
        // Waiting for the flush dialog to close lets the sign-out request end before the rule
        // stops the server.
        awaitFlushEnd(activity);
    }

    @Test
    public void aNewUserRegistersAndIsSignedIn() {
        MainActivity activity = start();
        activity.findViewById(R.id.register).performClick();
        // Idling shows the registration form before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.txt_register_email)).setText("new+vpn@x.my-site.com");
        ((EditText) activity.findViewById(R.id.txt_register_password)).setText("secret9");
        ((EditText) activity.findViewById(R.id.txt_confirm_password)).setText("secret9");

        activity.findViewById(R.id.btn_register).performClick();

        String registered = activity.getString(R.string.message_user_registered_successfully);
        // The server's reply is shown in a dialog, and its positive button leads on to the sign-in
        // checked next.
        Await.until(() -> registered.equals(shownMessage()), 30_000);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(() -> "new+vpn@x.my-site.com".equals(PrefUtils.getUsername(activity)), 30_000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.is_auth).getVisibility());

        // The sign-in right after registering is not made again once the user signed out.
        activity.findViewById(R.id.login_logout).performClick();
        // Cycling the lifecycle gives the activity a chance to repeat the sign-in it made after
        // registering. The wait ends when either a username is stored again or the latest dialog
        // has closed, and only then is the username checked to be absent.
        controller.pause().stop().restart().resume();
        Await.until(() -> PrefUtils.getUsername(activity) != null || !ShadowDialog.getLatestDialog().isShowing(), 30_000);
        assertNull(PrefUtils.getUsername(activity));
    }

    @Test
    public void anUnpaidAccountSignsInWithoutAPaidDate() {
        MainActivity activity = start();
        submitSignIn(activity, "free@example.com", "secret2");

        // The profile request ends with its progress dialog.
        String loading = activity.getString(R.string.progress_dialog_obtain_profile_data);
        // Both the dialog's type and its message are matched, since another progress dialog may be
        // the latest one; the wait ends when this one is dismissed.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && loading.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()))
                && !ShadowDialog.getLatestDialog().isShowing(), 30_000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.is_auth).getVisibility());
        // An unpaid account leaves the paid-date text empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.password_text)).getText().toString());
    }

    @Test
    public void anInactiveUserSendsTheActivationEmailAgain() {
        MainActivity activity = start();
        submitSignIn(activity, "inactive@example.com", "secret3");
        View resend = activity.findViewById(R.id.btn_resend_activation_email);
        Await.until(() -> resend.isShown(), 30_000);

        resend.performClick();

        // The stub server counts activation emails resent per address, so exactly one request must
        // reach it.
        Await.until(() -> stub.server().accounts().resendCount("inactive@example.com") == 1, 30_000);
        assertFalse(PrefUtils.isUserActive(activity));
    }

    @Test
    public void addAnApiHostInTheAdvancedSettings() {
        MainActivity activity = start();
        activity.getMenu().check(R.id.settings);
        // The menu change replaces the fragment by a transaction, so the wait idles the looper
        // until the settings fragment is found.
        Await.until(() -> activity.getFragmentManager()
                .findFragmentByTag(FragmentSettings.class.getSimpleName()) != null, 5_000);

        ((RadioGroup) activity.findViewById(R.id.settings)).check(R.id.settings_advanced);
        activity.findViewById(R.id.enable_xml_feed).performClick();
        ListView list = activity.findViewById(R.id.servers_list);
        footerView(list, R.id.addserver).performClick();
        footerView(list, R.id.addserver).performClick();
        assertEquals(2, list.getFooterViewsCount());
        ((EditText) footerView(list, R.id.address)).setText("api2.example.com");
        footerView(list, R.id.save).performClick();

        // Rows minus footers count the hosts: the default anchor and the one just saved.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The saved host is the second row, while getAddress still returns the default anchor, so
        // saving does not make the new host current.
        RootServer added = ParentServerTable.getInstance().getServers(activity).get(1);
        assertEquals("api2.example.com", added.getAddress());
        assertEquals(StubServerRule.ANCHOR, ParentServerTable.getInstance().getAddress(activity));
    }

    @Test
    public void connectAndDisconnectFromTheConnectionScreen() {
        makePaid();
        // Consent must be in place before start, so VpnService.prepare returns null and no consent
        // screen interrupts the connection.
        vpnConsentGiven();
        MainActivity activity = start();
        signIn(activity);
        // The Up item leads from the sign-in screen to the connection screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag(FragmentConnection.class.getSimpleName()));
        Spinner servers = activity.findViewById(R.id.spinnerAvailableServers);
        // The spinner fills once the server list arrives from the stub server.
        Await.until(() -> servers.getAdapter().getCount() > 0, 30_000);
        TextView status = activity.findViewById(R.id.tvStatus);

        activity.findViewById(R.id.tvConnectButton).performClick();

        // services.await keeps starting and stopping the services the app asked for, which lets
        // OpenVPNService come up and report its state to the status text.
        services.await(() -> OpenVPNService.isVpnRunning
                && status.getText().toString().equals(activity.getString(R.string.state_connected)));
        // The server records which VPN server the account is connected to, and it must be the one
        // selected in the spinner.
        assertEquals(servers.getSelectedItem().toString(), stub.server().accounts().activeVpnServer(USER));
        // The free-time count ticks every second and would end the connection of a free user.
        long ticked = System.currentTimeMillis() + 3_500;
        // The wait keeps the services running for about 3.5 s, so several ticks have fired before
        // the checks below.
        services.await(() -> System.currentTimeMillis() > ticked);
        assertTrue(OpenVPNService.isVpnRunning);
        assertEquals(activity.getString(R.string.state_connected), status.getText().toString());

        activity.findViewById(R.id.tvDisconnectButton).performClick();

        // Waiting on isServiceRunning makes the disconnect finish with the service itself, not
        // only the tunnel.
        services.await(() -> !OpenVPNService.isServiceRunning
                && status.getText().toString().equals(activity.getString(R.string.state_disconnected)));
        assertFalse(OpenVPNService.isVpnRunning);
        assertTrue(activity.findViewById(R.id.tvConnectButton).isShown());
    }

    @Test
    public void anUnpaidAccountIsRefusedAPrivateServer() {
        signedIn("free@example.com", "secret2");
        MainActivity activity = start();
        chooseServer(activity, "Germany-2");

        activity.findViewById(R.id.tvConnectButton).performClick();

        // The refusal is the text of the server's reply, shown in a dialog.
        Await.until(() -> "This server is for paid accounts only".equals(shownMessage()), 30_000);
        assertEquals(activity.getString(R.string.state_disconnected),
                ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(activity.findViewById(R.id.tvConnectButton).isShown());
    }

    @Test
    public void resetToDefaultsInTheSettingsKeepsOnlyTheDefaultApiHost() {
        MainActivity activity = start();
        PrefUtils.setIsAdvancedSettings(activity, true);
        // Advanced mode and a second host are set before the settings screen opens, so the reset
        // has something to undo.
        ParentServerTable.getInstance().insert(activity, "api2.example.com");
        activity.getMenu().check(R.id.settings);
        Await.until(() -> activity.getFragmentManager()
                .findFragmentByTag(FragmentSettings.class.getSimpleName()) != null, 5_000);

        // In advanced mode this tap asks for confirmation, and the positive button resets to the
        // defaults.
        activity.findViewById(R.id.enable_xml_feed).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Switching away and idling lets the reset's posted work run before the checks.
        activity.getMenu().check(R.id.signIn);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PrefUtils.isActiveAdvancedSettings(activity));
        assertEquals(1, ParentServerTable.getInstance().getServers(activity).size());
        assertEquals(StubServerRule.ANCHOR, ParentServerTable.getInstance().getAddress(activity));
    }

    /** The stand-in server holds no paid account: the test makes USER paid for 30 days. */
    private void makePaid() {
        // Thirty days from now, so the date lies ahead whenever the test runs.
        stub.server().accounts().setPaidUntil(USER, Instant.now().plus(Duration.ofDays(30)));
    }

    /** Signs USER in on the sign-in screen and waits for the paid date. */
    private static void signIn(MainActivity activity) {
        submitSignIn(activity, USER, "secret1");
        TextView paid = activity.findViewById(R.id.password_text);
        // The paid-date text appears only after the profile arrives, so it marks the end of the
        // sign-in.
        Await.until(() -> paid.getText().toString().startsWith("Paid until"), 30_000);
    }

    /** Types the account into the sign-in screen and taps Sign in. */
    private static void submitSignIn(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_logout).performClick();
    }

    /** What the sign-in screen stores for an account that gave the VPN consent before. */
    private static void signedIn(String user, String password) {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setUsername(app, user);
        PrefUtils.setPassword(app, password);
        PrefUtils.setUserActive(app, true);
        vpnConsentGiven();
    }

    private static void vpnConsentGiven() {
        Application app = RuntimeEnvironment.getApplication();
        // A null prepare result means VpnService.prepare reports the consent as already given.
        ShadowVpnService.setPrepareResult(null);
        // A normal permission of the manifest: the system grants it at install.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
    }

    /** The message of the dialog on screen, or null. */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, the latest one is dismissed, or it has no message view.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** A view inside one of the list's footers (they are list rows only once laid out). */
    private static View footerView(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        // A HeaderViewListAdapter places footers after the data rows, so only the last
        // getFooterViewsCount positions are searched; getView on a footer position returns that
        // footer's view.
        for (int i = adapter.getCount() - list.getFooterViewsCount(); i < adapter.getCount(); i++) {
            View found = adapter.getView(i, null, list).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no footer view " + id);
    }

    @Test
    public void connectTwiceThroughTheSshTunnelFromTheConnectionScreen() throws IOException {
        // The SSH service of each of the stand-in's servers (servers.json: ports 22101 to 22110).
        List<StubSshServer> ssh = new ArrayList<>();
        try {
            // The servers are started before the activity, and each one is stopped in finally even
            // if a check fails.
            for (int port = 22101; port <= 22110; port++) ssh.add(StubSshServer.start(port));
            MainActivity activity = sshConnectionScreen();
            TextView status = activity.findViewById(R.id.tvStatus);

            // Two rounds check that a tunnel opened after a disconnect still connects.
            for (int i = 0; i < 2; i++) {
                activity.findViewById(R.id.tvConnectButton).performClick();
                services.await(() -> OpenVPNService.isVpnRunning
                        && status.getText().toString().equals(activity.getString(R.string.state_connected)));
                activity.findViewById(R.id.tvDisconnectButton).performClick();
                services.await(() -> !OpenVPNService.isServiceRunning
                        && status.getText().toString().equals(activity.getString(R.string.state_disconnected)));
            }
            // The tunnel's private key is kept neither in shared storage nor in the app's own files.
            assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "privateServerKey").exists());
            assertFalse(new File(activity.getFilesDir(), "privateServerKey").exists());
        } finally {
            // Disconnecting on the older screens leaves their tunnel open.
            SSHHelper.closeTunnel();
            for (StubSshServer server : ssh) server.stop();
        }
    }

    @Test
    public void sshTunnelThatFailsToOpenShowsItsErrorAndDoesNotConnect() {
        // No SSH service listens on the servers' SSH ports.
        MainActivity activity = sshConnectionScreen();

        activity.findViewById(R.id.tvConnectButton).performClick();

        // The SSH connection to a port with no listener fails, and its exception text reaches the
        // dialog.
        Await.until(() -> shownMessage() != null && shownMessage().contains("Connection refused"), 30_000);
        assertFalse(OpenVPNService.isVpnRunning);
        assertEquals(activity.getString(R.string.state_disconnected),
                ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
    }

    @Test
    public void logOutOfAnAccountTypedWithATrailingSpaceEndsItsVpnSession() {
        makePaid();
        vpnConsentGiven();
        MainActivity activity = start();
        // The trailing space is typed as part of the username, yet the server's session is then
        // looked up under USER without it.
        submitSignIn(activity, USER + " ", "secret1");
        TextView paid = activity.findViewById(R.id.password_text);
        Await.until(() -> paid.getText().toString().startsWith("Paid until"), 30_000);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        Spinner servers = activity.findViewById(R.id.spinnerAvailableServers);
        Await.until(() -> servers.getAdapter().getCount() > 0, 30_000);
        activity.findViewById(R.id.tvConnectButton).performClick();
        // Waiting for the server to record the session makes the sign-out below act on a live
        // connection.
        services.await(() -> OpenVPNService.isVpnRunning && stub.server().accounts().activeVpnServer(USER) != null);

        activity.getMenu().check(R.id.signIn);
        // The sign-in fragment is added by a transaction, so its button is looked up only once it
        // exists.
        Await.until(() -> activity.findViewById(R.id.login_logout) != null, 5_000);
        activity.findViewById(R.id.login_logout).performClick();

        // The sign-out must end the session on the server, which then reports no active VPN server
        // for USER.
        services.await(() -> stub.server().accounts().activeVpnServer(USER) == null);
        awaitFlushEnd(activity);
    }

    /** The sign-out's flush request ends with its progress dialog. */
    private static void awaitFlushEnd(MainActivity activity) {
        String flushing = activity.getString(R.string.progress_dialog_flushing);
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && flushing.equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()))
                && !ShadowDialog.getLatestDialog().isShowing(), 30_000);
    }

    /** Waits for the connection screen's server list and chooses the server of that name. */
    private static void chooseServer(MainActivity activity, String name) {
        Spinner servers = activity.findViewById(R.id.spinnerAvailableServers);
        Await.until(() -> servers.getAdapter().getCount() > 0, 30_000);
        for (int i = 0; i < servers.getCount(); i++) {
            // Every matching item is selected in turn, so the last match wins; the assertion fails
            // if no item has the name.
            if (servers.getItemAtPosition(i).toString().equals(name)) servers.setSelection(i);
        }
        assertEquals(name, servers.getSelectedItem().toString());
    }

    /** The connection screen of a signed-in paid USER in SSH mode, with the TCP server USA-1 chosen. */
    private MainActivity sshConnectionScreen() {
        makePaid();
        signedIn(USER, "secret1");
        // SSH mode and the account are stored before start, so the activity reads them when it is
        // created.
        PrefUtils.setUseSSH(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = start();
        chooseServer(activity, "USA-1");
        return activity;
    }
}
