/*
 * Robolectric tests that drive the app's background receivers and services: boot, the watchdog
 * alarm, airplane mode, the quick settings tile, battery saving, connectivity checks, the
 * connection timer, the DNS internet probe and the anchor scan. Each test acts as the system
 * would, by sending broadcasts, firing alarms or changing the shadowed ConnectivityManager. It
 * then polls with services.await or Await.until until the app's preferences, screen status or
 * running services reach the expected state. Home starts the app through Splash against the stub
 * server, and several tests share the app singleton's bus and network manager.
 */
package com.jaltatec.wasel.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.Services;
import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.de.blinkt.openvpn.core.OpenVPNService;
import com.jaltatec.wasel.managers.DnsPingManager;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.pojo.events.ScannerFoundAnchorEvent;
import com.jaltatec.wasel.pojo.events.UpdateTimerEvent;
import com.jaltatec.wasel.services.BatterySavingModeService;
import com.jaltatec.wasel.services.BvpnTileService;
import com.jaltatec.wasel.ui.home.Home;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.utils.PrefUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The Robolectric application: broadcasts are sent through it, and every PrefUtils read and
     * write here goes to its stored preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stub server rule: the app loads its lists from it, storePaidLogin marks an account paid on
     * it, and the UDP test stops it.
     */
    @Rule
    public final StubServerRule stub = new StubServerRule();

    /**
     * Services rule: get(class) is null once a service has stopped, and await(condition) polls
     * until the condition holds.
     */
    @Rule
    public final Services services = new Services();

    @Test
    public void bootWithRunAtStartupOpensHomeWhichTakesTheAutoConnectFlag() {
        // Both preferences are set, so boot should open Home and flag the auto-connect.
        PrefUtils.setRunSturtup(app, true);
        PrefUtils.setAutomaticallyConnect(app, true);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are delivered on the main looper, so it must be idled before started
        // activities are checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(PrefUtils.isRunAutomaticallyNow(app));

        // Setting Home up consumes the run-automatically flag, so it reads false after this line
        // and true before it.
        Robolectric.buildActivity(HomeActivity.class, started).setup();
        assertFalse(PrefUtils.isRunAutomaticallyNow(app));
    }

    @Test
    public void bootWithoutRunAtStartupOpensNothing() {
        // No startup preference is set here, so the boot broadcast should start no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void watchdogClosesTheVpnWithoutNetworkAndReconnectsAPaidUserWhenItIsBack() {
        // The paid login is stored between Splash and Home, so Home starts as a paid user.
        ActivityController<HomeActivity> controller = Home.start(() -> Home.storePaidLogin(stub));
        Home.connectOpenVpn(controller.get(), services);
        // OpenVPNService arms the watchdog 5 s after a paid user is connected; the state reaches
        // the screen from the management thread, which may post that delay a moment later.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Each poll advances the main looper clock by 1 s, so the 5 s delay elapses within a few
        // polls; the loop ends once an alarm is scheduled.
        services.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return alarms.peekNextScheduledAlarm() != null;
        });
        // The user leaves the app, then the device loses its network.
        controller.pause().stop().destroy();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so that the same network can be restored further down.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Both the active network and the entry for its type are cleared, so neither lookup finds
        // a network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(connectivity).setNetworkInfo(network.getType(), null);

        // The first firing sees no network, so the VPN must drop and its service stop.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        services.await(() -> !PrefUtils.isConnected(app) && services.get(OpenVPNService.class) == null);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        shadowOf(connectivity).setNetworkInfo(network.getType(), network);
        // The second firing sees the network again and should reconnect the paid user.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        services.await(() -> PrefUtils.isConnected(app));
    }

    @Test
    public void airplaneModeOnStopsTheVpn() {
        HomeActivity home = Home.start().get();
        Home.connectOpenVpn(home, services);

        // The global setting and the broadcast's state extra both report airplane mode on.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));

        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && services.get(OpenVPNService.class) == null);
    }

    @Test
    public void theTileTogglesTheConnectionAndFollowsIt() {
        HomeActivity home = Home.start(() -> Home.storePaidLogin(stub)).get();
        Home.connectOpenVpn(home, services);
        // Disconnects first, so that the tile is created while no VPN runs and starts inactive.
        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && services.get(OpenVPNService.class) == null);
        BvpnTileService tile = Robolectric.buildService(BvpnTileService.class).create().get();
        // onStartListening sets the tile's state from the current connection, which is inactive
        // here.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // The tile's own state event from the VPN thread may reach the main thread after the
        // status shown on the screen, so both are awaited.
        tile.onClick();
        services.await(() -> Home.status(home).equals(home.getString(R.string.state_connected))
                && tile.getQsTile().getState() == Tile.STATE_ACTIVE);

        // The second click must disconnect and turn the tile inactive again.
        tile.onClick();
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && services.get(OpenVPNService.class) == null
                && tile.getQsTile().getState() == Tile.STATE_INACTIVE);
    }


    @Test
    public void batterySavingDropsThePaidVpnWhenTheScreenGoesOffAndReconnectsOnUnlock() {
        HomeActivity home = Home.start(() -> Home.storePaidLogin(stub)).get();
        // The switch starts BatterySavingModeService, which is awaited before connecting so that
        // it receives the screen broadcasts.
        home.findViewById(R.id.batterySavingSwitch).performClick();
        services.await(() -> services.get(BatterySavingModeService.class) != null);
        Home.connectOpenVpn(home, services);

        // With battery saving on, screen off drops the paid VPN.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && services.get(OpenVPNService.class) == null);

        // USER_PRESENT, sent on unlock, should reconnect it.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        services.await(() -> OpenVPNService.isVpnRunning && Home.status(home).equals(home.getString(R.string.state_connected)));

        // Ends disconnected, so that no reconnect of this app outlives the test.
        home.findViewById(R.id.mainButtonBg).performClick();
        services.await(() -> Home.status(home).equals(home.getString(R.string.not_connected)) && services.get(OpenVPNService.class) == null);
    }

    @Test
    public void aStopDuringACheckActsOnceAndNotAgainAfterTheNextCheck() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        AtomicInteger stops = new AtomicInteger();
        // The check pings its DNS servers on a thread of its own; the stop comes while it runs.
        ConnectionManager.handleConnectivityChange(app, App.getInstance().component().networkManager(), connectivity);
        // The stop callback counts its calls; it comes while the check started on the line above
        // is still running.
        ConnectionManager.stop(stops::incrementAndGet);
        // Up to 60 s, since the DNS pings of the check may each wait for a timeout.
        Await.until(() -> stops.get() == 1, 60_000);

        // A second check, given a null network manager; the count staying at 1 shows that the
        // earlier stop is not run again.
        ConnectionManager.handleConnectivityChange(app, null, connectivity);
        assertEquals(1, stops.get());
    }

    @Test
    public void theConnectionTimerShowsTheTimeOfAConnectionOfMoreThanADay() {
        // The bus may deliver ticks on another thread while Await.until reads the list, so a
        // thread-safe list is used.
        List<Long> ticks = new CopyOnWriteArrayList<>();
        Object listener = new Object() {
            @Subscribe
            public void onTick(UpdateTimerEvent event) {
                ticks.add(event.getTime());
            }
        };
        App.getInstance().component().bus().register(listener);
        UpdateTimerReceiver receiver = new UpdateTimerReceiver();
        // Connected 25 h 02 min ago, which is 90,120,000 ms; formatted as HH:mm the full day wraps
        // away, which leaves the expected 01:02.
        long connectedAt = System.currentTimeMillis() - Duration.ofHours(25).plusMinutes(2).toMillis();
        receiver.onReceive(app, new Intent().putExtra(UpdateTimerReceiver.EXTRA_CONNECTION_TIME, connectedAt));

        Await.until(() -> !ticks.isEmpty(), 5_000);
        // Stops the receiver's timer, so it does not keep posting ticks after the test.
        receiver.releaseTimer();
        assertEquals("01:02", new SimpleDateFormat("HH:mm", Locale.US).format(ticks.get(0)));
    }

    @Test
    public void theInternetProbeAnswersAtTheFirstServerThatAnswers() {
        // The stand-in answers the TCP probe at once; the UDP ones get no reply and wait 5 s each.
        long start = System.currentTimeMillis();
        // A one-element array lets the lambda write the result; it is read right after the
        // constructor returns, so the test relies on the result arriving during construction.
        boolean[] connected = new boolean[1];
        new DnsPingManager(app, result -> connected[0] = result, false);

        assertTrue(connected[0]);
        // Under 4 s shows the probe stopped at the TCP answer and did not wait out a 5 s UDP
        // timeout.
        assertTrue(System.currentTimeMillis() - start < 4_000);
    }

    @Test
    public void aDnsServerAnsweringOnlyOverUdpCountsAsInternet() throws Exception {
        // With the stand-in stopped nothing answers the TCP probes; 127.0.0.2 answers the DNS query after 1 s.
        stub.server().stop();
        // Try-with-resources closes the socket when the test ends, which makes a receive that is
        // still blocked throw and ends the helper thread through its catch.
        try (DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.2", 53))) {
            new Thread(() -> {
                try {
                    byte[] buffer = new byte[512];
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    // Blocks until the probe's DNS query arrives.
                    dns.receive(query);
                    // The 1 s delay checks that the probe waits for a late UDP reply.
                    Thread.sleep(1_000);
                    // The query back, followed by its answer: name pointer, type A, class IN, TTL, 4 address bytes.
                    byte[] answer = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 2};
                    // Copies the query's received bytes and leaves room for the answer; the
                    // arraycopy below fills that room, so the reply is the query followed by the
                    // answer.
                    byte[] reply = Arrays.copyOf(buffer, query.getLength() + answer.length);
                    System.arraycopy(answer, 0, reply, query.getLength(), answer.length);
                    // Replies to the address and port the query came from.
                    dns.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                } catch (IOException | InterruptedException closed) {
                    // the test is over
                }
            }).start();
            boolean[] connected = new boolean[1];
            new DnsPingManager(app, result -> connected[0] = result, false);

            assertTrue(connected[0]);
        }
    }

    @Test
    public void eachScanAndReconnectFindsTheAnchor() {
        // Stores the stub's anchor as a parent server, so the scan has an anchor to find.
        ParentServerTable.getInstance().insert(app, StubServerRule.ANCHOR, true);
        Bus bus = App.getInstance().component().bus();
        List<String> found = new ArrayList<>();
        Object subscriber = new Object() {
            @Subscribe
            public void onFound(ScannerFoundAnchorEvent event) {
                found.add(event.anchor);
            }
        };
        bus.register(subscriber);
        NetworkManager manager = App.getInstance().component().networkManager();

        // Each run must post its own found-anchor event: one after the first run, two after the
        // second.
        manager.flushScanAndReconnect();
        Await.until(() -> found.size() == 1, 30_000);
        manager.flushScanAndReconnect();
        Await.until(() -> found.size() == 2, 30_000);
        // Unregistered so that scans in later tests do not add to this list.
        bus.unregister(subscriber);
    }
}
