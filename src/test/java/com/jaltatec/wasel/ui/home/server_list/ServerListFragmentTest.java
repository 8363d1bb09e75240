/*
 * Robolectric tests for the server list screen and for SmokePingManager: which servers each mode
 * lists, sorting by name or by stored ping, a refresh storing a ping for every listed server,
 * picking a free, a locked or an out-of-date row, and the screen's LiveData observers while it
 * sits on the back stack. openServerList starts the home activity and showServerList opens the
 * servers tab, waits for rows and lays them out; both helpers set the shared home and list fields.
 * names and row read only the children attached to the RecyclerView at that moment, so rows
 * scrolled out of sight are missing from them. The last tests call SmokePingManager on its own
 * without any screen.
 */
package com.jaltatec.wasel.ui.home.server_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.managers.SmokePingManager;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.pojo.PingedServer;
import com.jaltatec.wasel.pojo.SmokeServer;
import com.jaltatec.wasel.ui.home.Home;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.utils.PrefUtils;
import com.jaltatec.wasel.utils.Utils;

import io.realm.Realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerListFragmentTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private HomeActivity home;
    /**
     * Set by showServerList; names and row read it, so they need the list shown first.
     */
    private RecyclerView list;

    private void openServerList() {
        home = Home.start().get();
        showServerList();
    }

    private void showServerList() {
        Home.tapTab(home, Home.TAB_SERVERS);
        ServerListFragment fragment = Home.await(home, ServerListFragment.class);
        list = fragment.getView().findViewById(R.id.serversList);
        // Waits up to 30,000 ms for more than one adapter item; the layout call after it attaches
        // those rows so that getChildAt finds them.
        Await.until(() -> list.getAdapter().getItemCount() > 1, 30_000);
        Home.layout(home);
    }

    /** The rows' names, top to bottom, all laid out. */
    private List<String> names() {
        // Lays out first so the attached children match the adapter's latest data.
        Home.layout(home);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvServerName)).getText().toString());
        }
        return names;
    }

    private int row(String name) {
        // Returns -1 for a name not shown, and getChildAt(-1) returns null, so the chained
        // findViewById in a test then throws NullPointerException.
        return names().indexOf(name);
    }

    @Test
    public void showsTheServersAndSortsThemByName() {
        openServerList();
        // Smoke mode (the first-run default) lists the servers whose Smoke NAS version is 1.7.4 or later.
        List<String> sorted = Arrays.asList("Fastest server", "Germany-1", "Germany-2", "Japan-1", "Netherlands-1", "USA-1");
        // Compared as sets: only the listed names are checked here, not their order.
        assertEquals(new HashSet<>(sorted), new HashSet<>(names()));
        // Pings as SmokePingManager stores them (the stand-in's all answer at once): by name, the fastest last.
        List<String> byPing = Arrays.asList("USA-1", "Netherlands-1", "Japan-1", "Germany-2", "Germany-1");
        Realm realm = Realm.getInstance(App.getInstance().getRealmConfiguration());
        // Replaces all stored pings with 10, 20, 30, 40 and 50 ms in byPing order, so USA-1 has
        // the lowest ping at 10 and Germany-1 the highest at 50.
        realm.executeTransaction(r -> {
            r.where(PingedServer.class).findAll().deleteAllFromRealm();
            for (int i = 0; i < byPing.size(); i++) {
                PingedServer pinged = r.createObject(PingedServer.class);
                pinged.setName(byPing.get(i));
                pinged.setPing(10 * (i + 1));
            }
        });
        realm.close();

        // The first tap turns name sorting on, which the preference check below confirms.
        Home.tap(home, home.findViewById(R.id.onDemandSwitch));
        // Each poll calls names(), which lays the list out again, for up to 5,000 ms.
        Await.until(() -> names().equals(sorted), 5_000);
        assertTrue(PrefUtils.isSortByName(home));

        // The second tap turns name sorting off: the rows follow the stored pings from 10 to 50
        // ms, with "Fastest server" kept on top.
        Home.tap(home, home.findViewById(R.id.onDemandSwitch));
        List<String> fastestFirst = new ArrayList<>(byPing);
        fastestFirst.add(0, "Fastest server");
        Await.until(() -> names().equals(fastestFirst), 5_000);
    }

    @Test
    public void eachRefreshPingsEveryListedServer() {
        openServerList();
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefresh);
        // The stand-in's servers answer a ping at once; a round cut short by that leaves servers
        // unpinged in some rounds only, so several rounds.
        for (int round = 0; round < 8; round++) {
            home.findViewById(R.id.buttonRefresh).performClick();
            // Waits up to 60,000 ms for the refresh spinner to stop before reading the stored
            // pings.
            Await.until(() -> !refresh.isRefreshing(), 60_000);
            // The names are copied into a plain list inside the callback, and that list is what
            // executeRealm returns here.
            List<String> pinged = Utils.executeRealm(realm -> {
                List<String> pingedNames = new ArrayList<>();
                for (PingedServer server : realm.where(PingedServer.class).findAll()) {
                    pingedNames.add(server.getName());
                }
                return pingedNames;
            });
            List<String> listed = names();
            // "Fastest server" is left out of the check; only the named server rows must have a
            // stored ping.
            listed.remove("Fastest server");
            // containsAll lets extra stored names pass; the message gives the round and both lists
            // when a listed server has no ping.
            assertTrue("round " + round + ": pinged " + pinged + ", listed " + listed, pinged.containsAll(listed));
        }
    }

    @Test
    public void selectingARowStoresThatServerAndReturnsToTheConnection() {
        openServerList();

        // bgView is the part of a row that takes the click.
        list.getChildAt(row("Netherlands-1")).findViewById(R.id.bgView).performClick();

        assertEquals("Netherlands-1", PrefUtils.getSelectedServer(home));
        // Picking a named server also turns fastest mode off.
        assertEquals(false, PrefUtils.isFastest(home));
        Home.await(home, ConnectionFragment.class);
    }

    @Test
    public void aPrivateServerIsLockedForAFreeUser() {
        openServerList();
        String selected = PrefUtils.getSelectedServer(home);
        // Germany-2 shows its lock here, since openServerList starts without a stored paid login.
        assertEquals(android.view.View.VISIBLE,
                list.getChildAt(row("Germany-2")).findViewById(R.id.lockView).getVisibility());

        list.getChildAt(row("Germany-2")).findViewById(R.id.bgView).performClick();
        // Polls for up to 2,000 ms until a dialog has been shown.
        Await.until(() -> ShadowDialog.getLatestDialog() != null, 2_000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.buttonUpgrade) != null);
        // The selection is unchanged and the list screen is still present, so the lock stopped the
        // pick.
        assertEquals(selected, PrefUtils.getSelectedServer(home));
        assertTrue(Home.await(home, ServerListFragment.class) != null);
    }

    @Test
    public void smokeV2ModeListsTheSmokeV2Servers() {
        // Stores a paid login before the activity starts, then waits up to 60,000 ms until the app
        // holds a session ID.
        home = Home.start(() -> Home.storePaidLogin(stub)).get();
        Await.until(() -> !TextUtils.isEmpty(PrefUtils.getSessionID(home)), 60_000);
        // Switches to Smoke v2 before opening the list, so the first load is already in that mode.
        home.findViewById(R.id.smokeV2Toggle).performClick();
        showServerList();
        // A paid user's refresh downloads the Smoke v2 servers as well.
        home.findViewById(R.id.buttonRefresh).performClick();
        SwipeRefreshLayout refresh = home.findViewById(R.id.swipeRefresh);
        Await.until(() -> !refresh.isRefreshing(), 60_000);

        // After the refresh, only the three -TUN servers and "Fastest server" are listed.
        assertEquals(new HashSet<>(Arrays.asList("Fastest server", "Germany-1-TCP-TUN", "Germany-1-UDP-TUN", "USA-1-TCP-TUN")),
                new HashSet<>(names()));
    }

    /** A Smoke server listening at 127.0.0.1, where the stand-in answers on port 443. */
    private static SmokeServer smokeServer(String name) {
        SmokeServer server = new SmokeServer();
        server.setName(name);
        // A pool holding a single address, so every ping of this server goes to 127.0.0.1.
        server.setListenIpPool(Collections.singletonList("127.0.0.1"));
        return server;
    }

    /** Runs one ping of the manager and waits for its onFinish. */
    private static void pingToTheEnd(SmokePingManager manager) {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals but still has to record onFinish.
        boolean[] finished = new boolean[1];
        manager.pingAndSaveFastestServer(new SmokePingManager.PingCallback() {
            @Override
            public void onProgressUpdate(int progress) {
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        // Polls for up to 10,000 ms for onFinish; onProgressUpdate is ignored.
        Await.until(() -> finished[0], 10_000);
    }

    @Test
    public void aPingOfNoServersFinishes() {
        // An empty server list must still end in onFinish.
        pingToTheEnd(new SmokePingManager(new ArrayList<>()));
    }

    @Test
    public void aManagerPingsAgainAfterItsFirstRun() {
        SmokePingManager manager = new SmokePingManager(Arrays.asList(smokeServer("Germany-1"), smokeServer("USA-1")));
        pingToTheEnd(manager);
        // The same manager run a second time must also reach onFinish.
        pingToTheEnd(manager);
    }

    @Test
    public void serversThatAreNotPingedGiveNoFastestServer() {
        pingToTheEnd(new SmokePingManager(Arrays.asList(smokeServer("Germany-1-TCP-TUN"), smokeServer("USA-1-UDP-TUN"))));
        // After a run over only these two -TUN servers, the stored fastest-server flag must read
        // false.
        assertFalse(PrefUtils.isFastestServerFound(App.getAppContext()));
    }

    @Test
    public void theListLeftForTheConnectionScreenKeepsNoObservers() {
        openServerList();
        // The view model is scoped to the fragment, so this instance stays the same while the
        // fragment sits on the back stack and is still the one used after Back.
        ServersViewModel viewModel = ViewModelProviders.of(Home.await(home, ServerListFragment.class)).get(ServersViewModel.class);

        list.getChildAt(row("Netherlands-1")).findViewById(R.id.bgView).performClick();
        Home.await(home, ConnectionFragment.class);

        // The list waits on the back stack without its view; Back makes a new view that observes again.
        assertFalse(viewModel.getServers().hasObservers());
        // The error LiveData must have dropped its observer as well.
        assertFalse(viewModel.getError().hasObservers());
        home.onBackPressed();
        Home.await(home, ServerListFragment.class);
        // After Back only the servers LiveData is checked for an observer again.
        assertTrue(viewModel.getServers().hasObservers());
    }

    @Test
    public void aRowTappedBeforeAListUpdateIsLaidOutChangesNothing() {
        openServerList();
        String selected = PrefUtils.getSelectedServer(home);
        ServersViewModel viewModel = ViewModelProviders.of(Home.await(home, ServerListFragment.class)).get(ServersViewModel.class);
        View row = list.getChildAt(row("Netherlands-1")).findViewById(R.id.bgView);

        // What the screen does with each new list; its rows are laid out again on the next frame.
        ((ServersAdapter) list.getAdapter()).setData(viewModel.getServers().getValue());
        // The click comes before any layout pass, while the row still shows its old binding; it
        // must neither change the stored server nor leave the list screen.
        row.performClick();

        assertEquals(selected, PrefUtils.getSelectedServer(home));
        assertTrue(Home.await(home, ServerListFragment.class) != null);
    }
}
