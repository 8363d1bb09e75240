package com.jaltatec.wasel.ui.home.server_list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltatec.wasel.Await;
import com.jaltatec.wasel.R;
import com.jaltatec.wasel.network.StubServerRule;
import com.jaltatec.wasel.ui.home.Home;
import com.jaltatec.wasel.ui.home.HomeActivity;
import com.jaltatec.wasel.ui.home.connect.ConnectionFragment;
import com.jaltatec.wasel.utils.PrefUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerListFragmentTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    private HomeActivity home;
    private RecyclerView list;

    private void openServerList() {
        home = Home.start().get();
        Home.tapTab(home, Home.TAB_SERVERS);
        ServerListFragment fragment = Home.await(home, ServerListFragment.class);
        list = fragment.getView().findViewById(R.id.serversList);
        Await.until(() -> list.getAdapter().getItemCount() > 1, 30_000);
        Home.layout(home);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvServerName)).getText().toString());
        }
        return names;
    }

    private int row(String name) {
        return names().indexOf(name);
    }

    @Test
    public void selectingARowStoresThatServerAndReturnsToTheConnection() {
        openServerList();

        list.getChildAt(row("Netherlands-1")).findViewById(R.id.bgView).performClick();

        assertEquals("Netherlands-1", PrefUtils.getSelectedServer(home));
        assertEquals(false, PrefUtils.isFastest(home));
        Home.await(home, ConnectionFragment.class);
    }

    @Test
    public void aPrivateServerIsLockedForAFreeUser() {
        openServerList();
        String selected = PrefUtils.getSelectedServer(home);
        assertEquals(android.view.View.VISIBLE,
                list.getChildAt(row("Germany-2")).findViewById(R.id.lockView).getVisibility());

        list.getChildAt(row("Germany-2")).findViewById(R.id.bgView).performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() != null, 2_000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.buttonUpgrade) != null);
        assertEquals(selected, PrefUtils.getSelectedServer(home));
        assertTrue(Home.await(home, ServerListFragment.class) != null);
    }
}
