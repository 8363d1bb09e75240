package com.jaltatec.wasel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.managers.NetworkManager;
import com.jaltatec.wasel.managers.SSHManager;
import com.jaltatec.wasel.pojo.Server;
import com.squareup.otto.Bus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** The server lists download from the primary anchor, here the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkManagerServersTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void serverListsAreDownloaded() {
        Context context = RuntimeEnvironment.getApplication();
        ParentServerTable.getInstance().insert(context, StubServerRule.ANCHOR, true);
        NetworkManager manager = new NetworkManager(context, new Bus(), new SSHManager());

        List<Server> all = manager.getServersObservable(true).toBlocking().single();
        List<Server> plain = manager.getServersObservable(false).toBlocking().single();

        assertTrue(plain.size() > 0);
        assertTrue(all.size() > plain.size());
        assertTrue(all.stream().anyMatch(s -> s.getName().endsWith("-TCP-TUN")));
        assertEquals(3, manager.getSmokeServersObservable().toBlocking().single().size());
    }
}
