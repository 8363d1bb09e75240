/*
 * Checks that the app's HTTPS client accepts the stub server's certificate. An unreachable anchor
 * is stored before the stub's, and AnchorPingManager must still report success for the stub's
 * anchor. DynamicEndpoint must then build its URL from that anchor.
 */
package com.jaltatec.wasel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaltatec.wasel.database.ParentServerTable;
import com.jaltatec.wasel.managers.AnchorPingManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The app's HTTPS client reaches the stub server and trusts its certificate: AnchorPingManager
 * skips an anchor that does not answer and reports the stub's ip_echo.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTrustTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void anchorPingFindsTheStubServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing listens on port 1, so a ping to this anchor fails.
        ParentServerTable.getInstance().insert(context, "localhost:1", true);
        ParentServerTable.getInstance().insert(context, StubServerRule.ANCHOR, false);

        CompletableFuture<String> found = new CompletableFuture<>();
        // The manager is only constructed; its callback completes the future with the success flag
        // and the anchor.
        new AnchorPingManager(context, (success, anchor, pinged) -> found.complete(success + " " + anchor));

        assertEquals("true " + StubServerRule.ANCHOR, found.get(30, TimeUnit.SECONDS));
        assertTrue(new DynamicEndpoint(context).getUrl().contains(StubServerRule.ANCHOR));
    }
}
