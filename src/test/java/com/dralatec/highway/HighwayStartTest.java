/*
 * Checks that Highway stays unstarted with an empty game key, then starts it against URLs where
 * nothing listens, so a posted Highway event is kept in the local events cache and no uid arrives.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.GameTestCase;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.core.KeyValueStorage;
import com.dralatec.highway.events.intg.HLevelUpInitializedEvent;

import org.junit.Test;

import java.net.ServerSocket;

public class HighwayStartTest extends GameTestCase {

    @Test
    public void refusesEmptyKeysAndCachesAnEventNoServerTakes() throws Exception {
        // With an empty game key, ghis() is expected to stay false.
        GrowHighway.getInstance().initialize(activity, "", "env");
        assertFalse(BridgeUtils.ghis());

        int closedPort;
        // Port 0 lets the system pick a free port. Closing the socket when the try block ends
        // leaves nothing listening there, so requests to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HighwayConfig.getInstance().setUrls("http://127.0.0.1:" + closedPort, "http://127.0.0.1:" + closedPort);
        startHighway();
        assertTrue(BridgeUtils.ghis());

        HLevelUpInitializedEvent event = new HLevelUpInitializedEvent();
        event.setIntegration("dralatec");
        HighwayBusProvider.getInstance().post(event);

        KeyValueStorage eventsDb = new KeyValueStorage(activity.getApplicationContext(), "grow.events.db");
        // Exactly one key matching event.* is expected: the posted event is cached because no
        // server took it.
        await("the event in the cache", () -> eventsDb.countForNonEncryptedQuery("event.*") == 1);
        assertEquals(null, HighwayCore.getInstance().getUid());
    }
}
