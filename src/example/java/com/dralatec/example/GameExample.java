/*
 * Drives the library end to end as one Robolectric test. It registers itself on both event buses,
 * starts every module against a server taken from a system property, then buys, earns currency,
 * plays a level, refreshes insights and logs in, printing what the library reports after each
 * step. The subscriber methods store the last event they got in two volatile fields. waitFor polls
 * those fields while pumping the main looper, so every wait depends on the registration done at
 * the start of play.
 */
package com.dralatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.BusProvider;
import com.dralatec.Dralatec;
import com.dralatec.highway.BridgeUtils;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.insights.GrowInsights;
import com.dralatec.insights.events.InsightsRefreshFinished;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.sync.GrowSync;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A game using the library, under Robolectric: it starts the core, Highway, GrowSync, GrowInsights and
 * the modules, plays a little and prints what the library reports. Run it with the README's example
 * command; the server's URL is the system property "server".
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * The store's economy: one currency "coin" and one equippable good "sword" sold on the market
     * for 0.99 USD. The purchase below looks the good up by the id "sword".
     */
    private static final String ECONOMY = "{\"currencies\":[{\"itemId\":\"coin\"}],\"goods\":[{\"itemId\":\"sword\","
            + "\"equippable\":true,\"market\":{\"productId\":\"com.game.sword\",\"price\":0.99,\"currencyCode\":\"USD\"}}]}";

    /**
     * Shared by the uid-changed and insights subscribers, so waitFor checks the type with
     * isInstance. Volatile so a write made on another thread is seen by the polling loop.
     */
    private volatile Object lastHighwayEvent;
    /**
     * Kept apart from the Highway field so that a wait for a sync can't be satisfied by a Highway
     * event.
     */
    private volatile Object lastSyncEvent;

    @Subscribe
    public void onUidChanged(HighwayUidChangedEvent event) {
        lastHighwayEvent = event;
    }

    @Subscribe
    public void onMetaSent(HighwaySentMetaEvent event) {
        System.out.println("Highway: meta-data sent");
    }

    @Subscribe
    public void onInsights(InsightsRefreshFinished event) {
        lastHighwayEvent = event;
    }

    @Subscribe
    public void onStateSynced(StateSyncFinishedEvent event) {
        lastSyncEvent = event;
    }

    /** Runs the game's main loop until the event came or a few seconds passed. */
    private void waitFor(Class<?> eventType, boolean sync) throws InterruptedException {
        // At most 250 rounds with a 20 ms sleep each, so about five seconds plus idling time. It
        // stops early once the chosen field holds an eventType. For example, a wait for
        // InsightsRefreshFinished keeps looping while the field holds a HighwayUidChangedEvent.
        for (int i = 0; i < 250 && !eventType.isInstance(sync ? lastSyncEvent : lastHighwayEvent); i++) {
            // Runs what the library posted to the main looper; under Robolectric those tasks would
            // otherwise stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Both fields are cleared whether the event came or the loop ran out, so a stale event
        // can't end the next wait. A timeout is not reported; the run just goes on.
        lastHighwayEvent = null;
        lastSyncEvent = null;
    }

    @Test
    public void play() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8080");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registering before any module starts means the first uid and sync events can't be
        // missed.
        HighwayBusProvider.getInstance().register(this);
        BusProvider.getInstance().register(this);

        Dralatec.initialize(activity);
        // Set before Highway starts, because initialize begins the handshake at once.
        HighwayConfig.getInstance().setUrls(server, server);
        GrowHighway.getInstance().initialize(activity, "example-game", "example-env");
        GrowSync.getInstance().initialize(true, true);
        GrowInsights.getInstance().initialize();
        DralatecStore.getInstance().initialize(ECONOMY);
        LevelUp.initialize(new JSONObject("{\"worlds\":{\"w1\":{}}}"));
        DralatecProfile.getInstance().initialize();
        // true selects the sync field, so this waits for the first state sync after startup.
        waitFor(StateSyncFinishedEvent.class, true);
        System.out.println("Highway: uid " + BridgeUtils.ghsu() + " (" + BridgeUtils.ghut() + ")");

        BusProvider.getInstance().post(new MarketPurchaseEvent(StoreInfo.getGood("sword"), false));
        StorageManager.getVirtualCurrencyStorage().add("coin", 100);
        LevelStorage.start("w1");
        LevelStorage.end("w1", 42000, true);
        // Gives the background tasks started by the steps above a second to run before insights
        // are asked for.
        Thread.sleep(1000);
        GrowInsights.getInstance().refreshInsights();
        waitFor(InsightsRefreshFinished.class, false);
        System.out.println("Insights: purchases per day quarter " + GrowInsights.getInstance().getUserPayInsights().TimeOfPurchase
                + ", pay rank by genre " + GrowInsights.getInstance().getUserPayInsights().PayRankByGenre);

        // The login is followed by two waits: one for the uid to change and one for a fresh state
        // sync.
        DralatecProfile.getInstance().login(new UserProfile(IProvider.Provider.FACEBOOK, "player-1", "player@example.com", "Player"));
        waitFor(HighwayUidChangedEvent.class, false);
        System.out.println("Highway: after the login, uid " + BridgeUtils.ghsu() + " (" + BridgeUtils.ghut() + ")");
        waitFor(StateSyncFinishedEvent.class, true);
        System.out.println("Sync: state " + StoreInventory.allItemsBalances());
    }
}
