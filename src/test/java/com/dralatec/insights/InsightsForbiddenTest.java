/*
 * Starts a server that answers insights requests with 403 and seeds a stored insights snapshot. It
 * then checks that the failed refresh empties both the stored and the in-memory insights, and that
 * a later uid change starts no new refresh.
 */
package com.dralatec.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.GameTestCase;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.insights.InsightsJobTest.InsightsListener;

import org.junit.BeforeClass;
import org.junit.Test;

/** Insights against a server that answers 403 (insights not allowed for the game). */
public class InsightsForbiddenTest extends GameTestCase {

    @BeforeClass
    public static void server() throws Exception {
        startServer("--forbid", "insights");
    }

    @Test
    public void a403ShutsInsightsDownAndEmptiesTheStoredSnapshot() throws Exception {
        // Registered before Highway starts, so every refresh event is counted from the first one.
        InsightsListener listener = InsightsJobTest.listen();
        startHighway();
        // The seeded snapshot has one genre entry, so the size check after initialize shows it was
        // restored from storage before the refresh was answered.
        HighwayCore.getInstance().getStorage().put(InsightsJobTest.CACHE_KEY, "{\"pay\":{\"payRankByGenre\":{\"9\":1},\"top\":{}}}");
        GrowInsights.getInstance().initialize();
        assertEquals(1, GrowInsights.getInstance().getUserPayInsights().PayRankByGenre.size());
        String empty = new UserInsights().toJSONObject().toString();
        // The empty value is the JSON of a new UserInsights. Both the failed count and the stored
        // value must match before the test goes on.
        await("the shutdown", () -> listener.failed == 1
                && empty.equals(HighwayCore.getInstance().getStorage().get(InsightsJobTest.CACHE_KEY)));
        assertEquals(empty, GrowInsights.getInstance().getUserInsights().toJSONObject().toString());
        HighwayBusProvider.getInstance().post(new HighwayUidChangedEvent());
        await("the bus", () -> true);
        assertEquals(1, listener.started);   // no refresh: insights left the bus
    }
}
