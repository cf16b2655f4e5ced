/*
 * Tests GrowInsights against a server started with a genre option. A purchase posted on the core
 * bus reaches the server; a refresh then fills the pay insights and writes their JSON under
 * CACHE_KEY. A cached snapshot survives a failed refresh. InsightsListener and listen() count
 * refresh events on the Highway bus, and InsightsForbiddenTest reuses them. The last test checks
 * UserInsights parsing and its JSON round trip without a server.
 */
package com.dralatec.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.GameTestCase;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.insights.events.InsightsRefreshFailed;
import com.dralatec.insights.events.InsightsRefreshFinished;
import com.dralatec.insights.events.InsightsRefreshStarted;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;

/** Insights computed by the stand-in server from the player's purchases. */
public class InsightsJobTest extends GameTestCase {

    /**
     * Storage key that holds the insights snapshot. The tests compare its value with
     * toJSONObject() of the current insights.
     */
    static final String CACHE_KEY = "dralatec.insights.user.cache";

    @BeforeClass
    public static void server() throws Exception {
        startServer("--genre", "9");
    }

    /** Counts the insights refresh events on the Highway bus. */
    public static class InsightsListener {
        public int started, finished, failed;

        @Subscribe
        public void onStarted(InsightsRefreshStarted event) {
            started++;
        }

        @Subscribe
        public void onFinished(InsightsRefreshFinished event) {
            finished++;
        }

        @Subscribe
        public void onFailed(InsightsRefreshFailed event) {
            failed++;
        }
    }

    /**
     * Static so InsightsForbiddenTest can share it. Call it before startHighway or initialize so
     * that no refresh event is missed.
     */
    static InsightsListener listen() {
        InsightsListener listener = new InsightsListener();
        HighwayBusProvider.getInstance().register(listener);
        return listener;
    }

    @Test
    public void insightsHoldWhatTheServerComputedFromThePurchases() throws Exception {
        InsightsListener listener = listen();
        startHighway();
        startModules();
        // The purchase is posted only once a uid exists. awaitServerEvent returns the event as the
        // server received it, including the client time fields used below.
        await("the uid", () -> HighwayCore.getInstance().getUid() != null);
        BusProvider.getInstance().post(new MarketPurchaseEvent(StoreInfo.getGood("sword"), false));
        JSONObject purchase = awaitServerEvent("st_market_purchase");

        GrowInsights.getInstance().initialize();
        await("the refresh", () -> listener.finished == 1);

        // Shifts the client's epoch milliseconds by the time zone given in hours; for example, a
        // zone of -5.0 adds -18,000,000 ms.
        long local = purchase.getLong("clientTime") + Math.round(purchase.getDouble("clientTimeZone") * 3600000);
        // The local hour of the day divided by 6 gives the quarter index: hour 14 gives 14 / 6 =
        // 2, the third DayQuarter.
        DayQuarter quarter = DayQuarter.values()[(int) (local / 3600000 % 24 / 6)];
        UserInsights.PayInsights pay = GrowInsights.getInstance().getUserPayInsights();
        // Only the quarter of the single purchase should hold 1.0, yet all four quarters have an
        // entry.
        assertEquals(1.0, pay.TimeOfPurchase.get(quarter), 0);
        assertEquals(4, pay.TimeOfPurchase.size());
        assertEquals(Collections.singletonMap(Genre.PUZZLE, 1), pay.PayRankByGenre);
        assertEquals(GrowInsights.getInstance().getUserInsights().toJSONObject().toString(),
                HighwayCore.getInstance().getStorage().get(CACHE_KEY));
        assertEquals(1, listener.started);
    }

    @Test
    public void aUidChangeFetchesAndTheNextInitializeRestoresTheSnapshotThatAFailedRefreshKeeps() throws Exception {
        InsightsListener listener = listen();
        startHighway();
        // There is no uid yet, so the refresh awaited below is the one the later uid change
        // starts.
        assertNull(HighwayCore.getInstance().getUid());
        GrowInsights.getInstance().initialize();
        await("the refresh the uid change starts", () -> listener.finished == 1);
        UserInsights.PayInsights fetched = GrowInsights.getInstance().getUserPayInsights();
        assertTrue(fetched.PayRankByGenre.containsKey(Genre.PUZZLE));

        // The URLs now point at a closed port, so the next refresh fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            String closed = "http://127.0.0.1:" + socket.getLocalPort();
            HighwayConfig.getInstance().setUrls(closed, closed);
        }
        // Clearing the private static instance field makes getInstance build a new GrowInsights,
        // so initialize has to restore the insights from storage.
        Field instance = GrowInsights.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GrowInsights.getInstance().initialize();
        // Checked both before and after the failure: initialize restores the snapshot, and the
        // failed refresh leaves it unchanged.
        assertEquals(fetched.PayRankByGenre, GrowInsights.getInstance().getUserPayInsights().PayRankByGenre);
        await("the failed refresh", () -> listener.failed == 1);
        assertEquals(fetched.PayRankByGenre, GrowInsights.getInstance().getUserPayInsights().PayRankByGenre);
        // One started event per refresh: the one the uid change started and the one that failed.
        assertEquals(2, listener.started);
    }

    @Test
    public void userInsightsSkipBadValuesAndRoundTripThroughJson() throws Exception {
        // Entries are expected to be dropped when the value is text ("high", "often") or when the
        // key is "99" or "x". That leaves one genre and two quarters.
        UserInsights insights = new UserInsights(new JSONObject("{\"pay\":{"
                + "\"payRankByGenre\":{\"2\":5,\"4\":\"high\",\"99\":1,\"x\":1},"
                + "\"top\":{\"0\":0.25,\"3\":0.75,\"1\":\"often\"}}}"));
        assertEquals(Collections.singletonMap(Genre.ARCADE, 5), insights.PayInsights.PayRankByGenre);
        assertEquals(2, insights.PayInsights.TimeOfPurchase.size());
        assertEquals(0.75, insights.PayInsights.TimeOfPurchase.get(DayQuarter.EVENING), 0);

        UserInsights back = new UserInsights(insights.toJSONObject());
        assertEquals(insights.PayInsights.PayRankByGenre, back.PayInsights.PayRankByGenre);
        assertEquals(insights.PayInsights.TimeOfPurchase, back.PayInsights.TimeOfPurchase);
        // An object without "pay" yields empty maps instead of an error.
        assertTrue(new UserInsights(new JSONObject()).PayInsights.TimeOfPurchase.isEmpty());
    }
}
