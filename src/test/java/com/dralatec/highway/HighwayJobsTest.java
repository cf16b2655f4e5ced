package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.GameTestCase;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1-9: a game starts Highway and its modules, against the stand-in server. */
public class HighwayJobsTest extends GameTestCase {

    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    /** Records the Highway bus events a game may listen to. */
    public static class HighwayListener {
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onUidChanged(HighwayUidChangedEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onSentMeta(HighwaySentMetaEvent event) {
            events.add(event);
        }

        boolean saw(Class<?> type) {
            for (Object event : events) {
                if (type.isInstance(event)) {
                    return true;
                }
            }
            return false;
        }
    }

    private HighwayListener listen() {
        HighwayListener listener = new HighwayListener();
        HighwayBusProvider.getInstance().register(listener);
        return listener;
    }

    @Test
    public void startGetsTheUidAndSendsTheIntegrationVersions() throws Exception {
        HighwayListener listener = listen();
        startHighway();
        await("the uid", () -> listener.saw(HighwayUidChangedEvent.class));

        String uid = BridgeUtils.ghsu();
        assertEquals(HighwayUidType.DEVICE_ONLY, BridgeUtils.ghut());
        JSONObject integrations = received().getJSONObject("integrations").getJSONObject(uid);
        for (String module : new String[]{"dralatec.sv", "dralatec.lv", "dralatec.pv", "dralatec.cv"}) {
            assertEquals(module, "1.0.0", integrations.getString(module));
        }
    }
}
