/*
 * Exercises ParentServerTable on the Robolectric application's database: inserting API hosts,
 * making one primary, listing, deleting and refusing a duplicate host. Each test expects to start
 * from an empty table, as the assertions on counts assume.
 */
package com.jaltatec.wasel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jaltatec.wasel.pojo.RootServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParentServerTableTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ParentServerTable table = ParentServerTable.getInstance();

    @Test
    public void anchorsAreStoredMadePrimaryAndDeleted() {
        long first = table.insert(context, "first.example:443", false);
        long second = table.insert(context, "second.example:443", false);

        table.updatePrimary(context, second);
        assertEquals("second.example:443", table.getPrimaryAddress(context));

        // The primary host comes first in the list even though it was inserted second.
        List<RootServer> servers = table.getServers(context);
        assertEquals(2, servers.size());
        assertTrue(servers.get(0).isPrimary());
        assertFalse(servers.get(1).isPrimary());

        // After the primary is deleted only the first host remains, and its id is the row id that
        // insert returned.
        table.delete(context, second);
        assertEquals(1, table.getServers(context).size());
        assertEquals(first, table.getServers(context).get(0).getId());
    }

    @Test
    public void deletingAnotherAnchorKeepsThePrimary() {
        long first = table.insert(context, "a.example:443", false);
        table.insert(context, "b.example:443", false);
        long third = table.insert(context, "c.example:443", false);

        table.updatePrimary(context, third);
        // Deleting a host that isn't primary leaves the primary where updatePrimary put it.
        table.delete(context, first);
        assertEquals("c.example:443", table.getPrimaryAddress(context));
    }

    @Test
    public void anExistingHostIsNotInsertedTwice() {
        table.insert(context, "dup.example:443", false);
        // A second insert of the same host returns -993 instead of a new row id.
        assertEquals(-993, table.insert(context, "dup.example:443", false));
    }
}
