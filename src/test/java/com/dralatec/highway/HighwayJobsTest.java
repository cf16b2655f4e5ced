/*
 * Checks a game's start of Highway and its modules against the local test server, which runs once
 * for the whole class. Each test begins from GameTestCase's reset singletons and buses, acts on
 * the library, then reads back through received, serverEvents and awaitServerEvent what reached
 * the server. HighwayListener records uid changes and sent meta-data on the Highway bus so a test
 * can wait for those steps. Offline cases point the URLs at a port with no listener and restore
 * them with networkBack.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.BusProvider;
import com.dralatec.GameTestCase;
import com.dralatec.data.RewardStorage;
import com.dralatec.highway.core.KeyValueStorage;
import com.dralatec.highway.events.intg.HAdClickedEvent;
import com.dralatec.highway.events.intg.HAdClosedEvent;
import com.dralatec.highway.events.intg.HAdDisplayedEvent;
import com.dralatec.highway.events.intg.HAdWillDisplayEvent;
import com.dralatec.highway.events.intg.HRewardGivenEvent;
import com.dralatec.highway.bridge.listeners.RewardComponent;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.squareup.otto.Subscribe;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/** A game starts Highway and its modules, against the stand-in server. */
public class HighwayJobsTest extends GameTestCase {

    @BeforeClass
    public static void server() throws Exception {
        // Started without options; GameTestCase.stopServer ends it after the class, so the
        // server's record can hold events from earlier tests.
        startServer();
    }

    /** Records the Highway bus events a game may listen to. */
    public static class HighwayListener {
        /**
         * Filled by the bus's handlers and scanned by saw while await polls.
         */
        public final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onUidChanged(HighwayUidChangedEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onSentMeta(HighwaySentMetaEvent event) {
            events.add(event);
        }

        /**
         * Matches subclasses too, since the check is isInstance.
         */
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
        // Tests register before starting Highway so the uid change from the start is recorded.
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
        // Each of the four module keys must be reported as "1.0.0" under this uid.
        for (String module : new String[]{"dralatec.sv", "dralatec.lv", "dralatec.pv", "dralatec.cv"}) {
            assertEquals(module, "1.0.0", integrations.getString(module));
        }
    }

    @Test
    public void storePurchaseReachesTheServer() throws Exception {
        startHighway();
        startModules();
        // The purchase event is posted straight on the library bus, so no real market purchase
        // takes place.
        BusProvider.getInstance().post(new MarketPurchaseEvent(StoreInfo.getGood("sword"), false));

        JSONObject event = awaitServerEvent("st_market_purchase");
        JSONObject extra = event.getJSONObject("extra");
        assertEquals("dralatec", event.getString("integration"));
        assertEquals("sword", extra.getString("itemId"));
        assertEquals("com.game.sword", extra.getString("productId"));
        // A price of 0.99 becomes 0.99 × 1,000,000 = 990000 micros.
        assertEquals(990000, extra.getLong("marketPriceMicros"));
        assertEquals(0.99, extra.getDouble("defaultPrice"), 0.0);
    }

    @Test
    public void levelEndReachesTheServer() throws Exception {
        startHighway();
        startModules();
        LevelStorage.start("w1");
        // Ends the level with a duration of 5000 and as completed, which the assertions below read
        // back.
        LevelStorage.end("w1", 5000, true);

        JSONObject extra = awaitServerEvent("lu_level_ended").getJSONObject("extra");
        assertEquals("w1", extra.getString("id"));
        assertTrue(extra.getBoolean("isCompleted"));
        assertEquals(1, extra.getInt("timesPlayed"));
        assertEquals(5000, extra.getLong("duration"));
    }

    @Test
    public void loginAndLogoutSwitchBetweenSocialAndDeviceUid() throws Exception {
        HighwayListener listener = listen();
        startHighway();
        startModules();
        await("the device uid", () -> listener.saw(HighwayUidChangedEvent.class));
        String deviceUid = BridgeUtils.ghsu();

        // A social login must switch the value BridgeUtils.ghsu returns away from the device one.
        DralatecProfile.getInstance().login(new UserProfile(IProvider.Provider.FACEBOOK, "fb-1", "ann@example.com", "Ann"));
        await("the social uid", () -> !deviceUid.equals(BridgeUtils.ghsu()));
        assertEquals(HighwayUidType.SOCIAL, BridgeUtils.ghut());
        JSONObject login = awaitServerEvent("pr_login_finished").getJSONObject("extra");
        assertEquals("fb-1", login.getString("profileId"));
        // The server gets the SHA-256 of the email as e256 rather than the email itself.
        assertEquals(HighwayUtils.sha256("ann@example.com"), login.getString("e256"));

        DralatecProfile.getInstance().logoutFromAllProviders();
        // After logout, BridgeUtils.ghsu must return the same value it returned before the login.
        await("the device uid again", () -> deviceUid.equals(BridgeUtils.ghsu()));
        assertEquals(HighwayUidType.DEVICE_ONLY, BridgeUtils.ghut());
        awaitServerEvent("pr_logout_finished");
    }

    @Test
    public void rewardReachesTheServer() throws Exception {
        startHighway();
        // With the sequence index 2, the first giving reports timesGiven 1 and lastSeqIdxGiven 2.
        RewardStorage.giveReward("daily", 2);

        JSONObject extra = awaitServerEvent("co_reward_given").getJSONObject("extra");
        assertEquals("daily", extra.getString("rewardId"));
        assertEquals(1, extra.getInt("timesGiven"));
        assertEquals(2, extra.getInt("lastSeqIdxGiven"));
    }

    @Test
    public void aComponentNoLongerListeningForwardsNothing() {
        List<Object> forwarded = new ArrayList<>();
        HighwayBusProvider.getInstance().register(new Object() {
            @Subscribe public void on(HRewardGivenEvent e) { forwarded.add(e); }
        });
        // Runs without startHighway; only the component's own listening decides what is forwarded.
        RewardComponent component = new RewardComponent();
        component.setListening(true);
        RewardStorage.giveReward("daily");
        component.setListening(false);
        RewardStorage.giveReward("daily");
        // Only the reward given while listening was forwarded.
        assertEquals(1, forwarded.size());
    }

    @Test
    public void eventsWithTheSameUuidAreOneInAHashSet() throws Exception {
        String json = "{\"uuid\":\"u-1\",\"postData\":{\"name\":\"e\",\"clientTime\":5}}";
        Set<HighwayEvent> events = new HashSet<>();
        events.add(new HighwayEvent(new JSONObject(json), false));
        events.add(new HighwayEvent(new JSONObject(json), true));
        // Both events share uuid "u-1" and differ only in the flag, so the set keeps one.
        assertEquals(1, events.size());
    }

    private static void postAd(HighwayIntegrationEvent event) {
        // The integration is set before posting; the ad_closed check below reads it back.
        event.setIntegration("ads");
        HighwayBusProvider.getInstance().post(event);
    }

    @Test
    public void closingAVideoAdThatSentNoStopSendsOne() throws Exception {
        startHighway();
        int video = Advertising.AdType.VIDEO.getValue();
        postAd(new HAdWillDisplayEvent(video, "video-spot"));
        postAd(new HAdDisplayedEvent(video, "video-spot"));
        // The pause between display and close makes timeDisplayed at least 50.
        Thread.sleep(50);
        postAd(new HAdClosedEvent(video, "video-spot"));

        // No stop was posted, so the close of the displayed video must yield one with completed
        // false.
        JSONObject stopped = awaitServerEvent("ad_video_stopped").getJSONObject("extra");
        assertEquals("video-spot", stopped.getString("location"));
        assertFalse(stopped.getBoolean("completed"));
        JSONObject closed = awaitServerEvent("ad_closed");
        assertEquals("ads", closed.getString("integration"));
        assertTrue(closed.getJSONObject("extra").getLong("timeDisplayed") >= 50);
    }

    @Test
    public void adTimingRules() throws Exception {
        startHighway();
        int banner = Advertising.AdType.BANNER.getValue();
        int interstitial = Advertising.AdType.INTERSTITIAL.getValue();
        // Trace: display, click, a second click that must not count, a banner close with no
        // display, a second display, its click and its close give 2 ad_displayed, 2 ad_clicked and
        // 2 ad_closed, six in all.
        postAd(new HAdDisplayedEvent(interstitial, "timing"));
        postAd(new HAdClickedEvent(interstitial, "timing"));
        postAd(new HAdClickedEvent(interstitial, "timing"));
        postAd(new HAdClosedEvent(banner, "timing-banner"));
        postAd(new HAdDisplayedEvent(interstitial, "timing"));
        postAd(new HAdClickedEvent(interstitial, "timing"));
        postAd(new HAdClosedEvent(interstitial, "timing"));
        await("two displays, two counted clicks and two closes", () -> Stream.of("ad_displayed", "ad_clicked", "ad_closed")
                .flatMap(name -> serverEvents(name).stream())
                .filter(e -> e.optJSONObject("extra").optString("location").startsWith("timing")).count() == 6);

        // a click counts once per display
        assertEquals(2, serverEvents("ad_clicked").stream()
                .filter(e -> e.optJSONObject("extra").optString("location").equals("timing")).count());
        // a banner has no display time and no video to stop
        JSONObject bannerClosed = serverEvents("ad_closed").stream()
                .filter(e -> e.optJSONObject("extra").optString("location").equals("timing-banner")).findFirst().get();
        // The banner was closed without a display, so no display time is reported.
        assertFalse(bannerClosed.getJSONObject("extra").has("timeDisplayed"));
        assertTrue(serverEvents("ad_video_stopped").stream()
                .noneMatch(e -> e.optJSONObject("extra").optString("location").startsWith("timing")));
    }

    private static String closedUrl() throws Exception {
        // The socket is closed on return, so the URL names a port that nothing is listening on and
        // requests to it fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private int cachedEvents() {
        // Counts the keys starting with "event." in the events cache storage.
        return new KeyValueStorage(activity.getApplicationContext(), "grow.events.db").countForNonEncryptedQuery("event.*");
    }

    private void networkBack() {
        HighwayConfig.getInstance().setUrls(serverUrl, serverUrl);
        // The connectivity broadcast prompts Highway to try again with the restored URLs.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void eventsKeptOfflineAreSentWithTheUidOnceTheHandshakeSucceeds() throws Exception {
        // With both URLs unreachable from the start, the handshake fails and the event can only be
        // cached.
        HighwayConfig.getInstance().setUrls(closedUrl(), closedUrl());
        startHighway();
        BridgeUtils.ghs("kept_before_handshake", new JSONObject());
        await("the event in the cache", () -> cachedEvents() == 1);

        networkBack();
        JSONObject sent = awaitServerEvent("kept_before_handshake");
        // The event left the cache carrying the uid that the handshake received.
        assertEquals(HighwayCore.getInstance().getUid(), sent.getString("uid"));
        await("an empty cache", () -> cachedEvents() == 0);
    }

    @Test
    public void eventsKeptWhileTheServerIsDownAreSentWhenTheNetworkIsBack() throws Exception {
        HighwayListener listener = listen();
        startHighway();
        await("the uid", () -> listener.saw(HighwayUidChangedEvent.class));
        // The uid is already known here; only sending fails from now on.
        HighwayConfig.getInstance().setUrls(closedUrl(), closedUrl());
        BridgeUtils.ghs("kept_while_down", new JSONObject());
        await("the event in the cache", () -> cachedEvents() == 1);

        networkBack();
        assertEquals(HighwayCore.getInstance().getUid(), awaitServerEvent("kept_while_down").getString("uid"));
        await("an empty cache", () -> cachedEvents() == 0);
    }

    @Test
    public void aRestartKeepsTheUidAndMovesOldCachedEventsToTheEventsCache() throws Exception {
        HighwayListener listener = listen();
        startHighway();
        await("the uid", () -> listener.saw(HighwayUidChangedEvent.class));
        String uid = BridgeUtils.ghsu();
        KeyValueStorage shared = HighwayCore.getInstance().getStorage();
        // An event stored the old way, in core storage under the "event." prefix.
        shared.putForNonEncryptedKey("event.old", "{\"uuid\":\"old\",\"postData\":{\"name\":\"old_event\",\"clientTime\":1}}");

        Field instance = HighwayCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes the next startHighway behave as a restart.
        instance.set(null, null);
        // Unreachable URLs keep the moved event from being sent, so it stays countable in the
        // events cache.
        HighwayConfig.getInstance().setUrls(closedUrl(), closedUrl());
        startHighway();

        assertEquals(uid, HighwayCore.getInstance().getUid());
        assertEquals(0, shared.countForNonEncryptedQuery("event.*"));
        // The old key was moved, not copied: none left in core storage, one in the events cache.
        assertEquals(1, cachedEvents());
    }

    @Test
    public void theModelsTheHandshakeNamesAreSent() throws Exception {
        HighwayListener listener = listen();
        // Its own game name keeps this test's meta-data apart on the server.
        GrowHighway.getInstance().initialize(activity, "meta-game", "env");
        startModules();
        await("meta-data sent", () -> listener.saw(HighwaySentMetaEvent.class));

        JSONObject meta = received().getJSONObject("meta").getJSONObject("meta-game");
        // The economy model's first currency is the "coin" from ECONOMY.
        assertEquals("coin", meta.getJSONObject("economyModel").getJSONObject("data")
                .getJSONArray("currencies").getJSONObject(0).getString("itemId"));
        assertTrue(meta.getJSONObject("levelupModel").getJSONObject("data").has("worlds"));
    }

    @Test
    public void modulesWithoutMetaDataStillFinishTheChain() throws Exception {
        HighwayListener listener = listen();
        GrowHighway.getInstance().initialize(activity, "no-modules-game", "env");
        // The chain must end with HighwaySentMetaEvent even when no module was started.
        await("the chain's end", () -> listener.saw(HighwaySentMetaEvent.class));
        // No module sent a model, so the server holds no meta-data for this game.
        assertFalse(received().getJSONObject("meta").has("no-modules-game"));
    }

    /** Keeps what a custom request answered. */
    private static class Answer implements ICustomRequestHandler {
        /**
         * Volatile because the callbacks may set these on another thread while await polls them on
         * the test thread.
         */
        volatile JSONObject success;
        volatile String failure;
        volatile HttpResponse failedResponse;

        @Override
        public void addCustomJSONData(JSONObject json) throws JSONException {
            // Adds "custom": true to the request body.
            json.put("custom", true);
        }

        @Override
        public void onFail(String failMsg, HttpResponse httpResponse) {
            failedResponse = httpResponse;
            failure = failMsg;
        }

        @Override
        public void onSuccess(JSONObject httpResponseJson) {
            success = httpResponseJson;
        }
    }

    @Test
    public void customRequestsAnswerWithTheServersJsonOrFail() throws Exception {
        HighwayListener listener = listen();
        startHighway();
        await("the uid", () -> listener.saw(HighwayUidChangedEvent.class));

        Answer fetched = new Answer();
        BridgeUtils.hup("insights/fetch", fetched);
        // Success carries the server's JSON answer, here with a userInsights key.
        await("an answer", () -> fetched.success != null);
        assertTrue(fetched.success.has("userInsights"));

        Answer missing = new Answer();
        HighwayUtils.postCustomRequest("no/such/api", missing);
        await("a failure", () -> missing.failure != null);
        // An unknown path fails with the server's 404 response attached.
        assertEquals(404, missing.failedResponse.getStatusLine().getStatusCode());

        HighwayConfig.getInstance().setUrls(closedUrl(), closedUrl());
        Answer offline = new Answer();
        HighwayUtils.postCustomRequest("insights/fetch", offline);
        await("a failure", () -> offline.failure != null);
        // With no reachable server there is no HTTP response, so onFail gets null.
        assertNull(offline.failedResponse);
    }
}
