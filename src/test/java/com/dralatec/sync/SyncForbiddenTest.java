/*
 * Starts a server that forbids meta-data and state sync. It then checks that both syncs report
 * SERVER_ERROR, that the model failure comes first, that both syncs become unavailable, and that a
 * later reset starts nothing.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.GameTestCase;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** A game whose meta-data and state sync the server forbids (403). */
public class SyncForbiddenTest extends GameTestCase {

    @BeforeClass
    public static void server() throws Exception {
        startServer("--forbid", "meta,state");
    }

    @Test
    public void forbiddenMetaShutsDownThenStateSyncGoesOnAndShutsDownToo() throws Exception {
        // Registered only on the core bus, where the awaited failure and reset events are read.
        SyncJobsTest.SyncListener sync = new SyncJobsTest.SyncListener();
        BusProvider.getInstance().register(sync);
        startHighway();
        GrowSync.getInstance().initialize(true, true);
        startModules();

        assertEquals(ModelSyncErrorCode.SERVER_ERROR, sync.await(ModelSyncFailedEvent.class).getErrorCode());
        assertEquals(StateSyncErrorCode.SERVER_ERROR, sync.await(StateSyncFailedEvent.class).getErrorCode());
        // indexOf on the recorded list checks arrival order. The state failure must follow the
        // model failure, so state sync still runs after meta sync failed.
        assertTrue(sync.events.indexOf(sync.last(ModelSyncFailedEvent.class))
                < sync.events.indexOf(sync.last(StateSyncFailedEvent.class)));
        await("both shut down", () -> !GrowSync.getInstance().isMetaDataSyncAvailable()
                && !GrowSync.getInstance().isStateSyncAvailable());

        GrowSync.getInstance().resetState();
        // With state sync unavailable, resetState posts no started event.
        assertNull(sync.last(StateResetStartedEvent.class));
        assertFalse(MetaDataSyncer.getInstance().isSynced());
    }
}
