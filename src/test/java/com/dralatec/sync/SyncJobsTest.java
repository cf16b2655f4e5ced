/*
 * Drives GrowSync's meta-data and state sync from a game's start. The server is given a meta file,
 * written in @BeforeClass, that holds store and levelup models at version 7. launch, relaunch and
 * synced register a SyncListener on both buses before GrowHighway and GrowSync initialize; each
 * test then starts the modules and awaits events. Other devices are played by plain HTTP posts to
 * the server's state endpoints. serverState and serverItem read, through received(), what the
 * server holds under the current ghsu() value.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dralatec.BusProvider;
import com.dralatec.GameTestCase;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.highway.BridgeUtils;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.levelup.LevelUp;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.sync.IStateConflictResolver.ConflictResolveStrategy;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.ModelSyncStartedEvent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** A game syncs its models and state against the stand-in server. */
public class SyncJobsTest extends GameTestCase {

    /**
     * Store data served by the server. It adds the gem currency and a sword upgrade, so job11 can
     * detect the update by finding gem, and job12 can assign sword_l2.
     */
    static final String NEW_ECONOMY = "{\"currencies\":[{\"itemId\":\"coin\"},{\"itemId\":\"gem\"}],"
            + "\"goods\":[{\"itemId\":\"sword\",\"equippable\":true,\"upgrades\":[\"sword_l2\"]}]}";

    @BeforeClass
    public static void server() throws Exception {
        // The temp file is deleted when the JVM exits; its path reaches the server through --meta.
        File meta = File.createTempFile("meta", ".json");
        meta.deleteOnExit();
        Files.write(meta.toPath(), ("{\"store\":{\"version\":7,\"data\":" + NEW_ECONOMY + "},"
                + "\"levelup\":{\"version\":7,\"data\":{\"worlds\":{}}}}").getBytes(StandardCharsets.UTF_8));
        startServer("--meta", meta.getPath());
    }

    /** Records the sync events a game may listen to on the core bus (and HighwaySentMetaEvent). */
    public static class SyncListener {
        /**
         * Events are added on whatever thread posts them, since the core bus uses
         * ThreadEnforcer.ANY, while the test thread reads the list. A copy-on-write list allows
         * both without locking.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe public void on(HighwaySentMetaEvent e) { events.add(e); }
        @Subscribe public void on(ModelSyncStartedEvent e) { events.add(e); }
        @Subscribe public void on(ModelSyncFinishedEvent e) { events.add(e); }
        @Subscribe public void on(ModelSyncFailedEvent e) { events.add(e); }
        @Subscribe public void on(StateSyncStartedEvent e) { events.add(e); }
        @Subscribe public void on(StateSyncFinishedEvent e) { events.add(e); }
        @Subscribe public void on(StateSyncFailedEvent e) { events.add(e); }
        @Subscribe public void on(StateResetStartedEvent e) { events.add(e); }
        @Subscribe public void on(StateResetFinishedEvent e) { events.add(e); }
        @Subscribe public void on(StateResetFailedEvent e) { events.add(e); }

        /** Highway has sent its meta-data and no state sync is running. */
        boolean settled() {
            // Compares counts rather than the last event. For example, 2 started, 1 finished and 1
            // failed is settled, but 2 started and 1 finished is not. Nothing counts as settled
            // before the first HighwaySentMetaEvent.
            return count(HighwaySentMetaEvent.class) > 0 && count(StateSyncStartedEvent.class)
                    == count(StateSyncFinishedEvent.class) + count(StateSyncFailedEvent.class);
        }

        int count(Class<?> type) {
            return (int) events.stream().filter(type::isInstance).count();
        }

        <T> T last(Class<T> type) {
            // Walks the whole list and keeps the latest match, so it returns the most recent event
            // of the type, or null if none arrived.
            T found = null;
            for (Object e : events) {
                found = type.isInstance(e) ? type.cast(e) : found;
            }
            return found;
        }

        <T> T await(Class<T> type) throws InterruptedException {
            // Returns the latest event of the type once one exists, which may be newer than the
            // event that ended the wait.
            GameTestCase.await(type.getSimpleName(), () -> last(type) != null);
            return last(type);
        }
    }

    /** A game's start: core (done by startGame), Highway, GrowSync; the modules come after. */
    SyncListener launch(String game, boolean meta, boolean state) throws Exception {
        // Registered on both the core bus and the Highway bus before either module initializes, so
        // events posted during initialize are recorded.
        SyncListener listener = new SyncListener();
        BusProvider.getInstance().register(listener);
        HighwayBusProvider.getInstance().register(listener);
        GrowHighway.getInstance().initialize(activity, game, "env");
        GrowSync.getInstance().initialize(meta, state);
        return listener;
    }

    /** The game started again on the same device: what it stored stays. */
    SyncListener relaunch(String game, boolean meta, boolean state) throws Exception {
        // Each call creates a new SyncListener, so counts and last() start over for the relaunched
        // game.
        startGame();
        return launch(game, meta, state);
    }

    /** A game with state sync only, its first state sync done. */
    SyncListener synced(String game) throws Exception {
        // State sync only. The modules start after GrowSync so that the first sync can run.
        SyncListener sync = launch(game, false, true);
        startModules();
        await("the first state syncs", sync::settled);
        return sync;
    }

    static int coins() {
        return StorageManager.getVirtualCurrencyStorage().getBalance("coin");
    }

    static JSONObject coin(int balance) throws Exception {
        return new JSONObject().put("coin", new JSONObject().put("balance", balance));
    }

    static JSONObject serverState() {
        // The server's record for the current ghsu() value. With no record, an empty object is
        // returned, so callers' opt lookups fall back to their defaults.
        JSONObject record = received().optJSONObject("states").optJSONObject(BridgeUtils.ghsu());
        return record == null ? new JSONObject() : record.optJSONObject("state");
    }

    static JSONObject serverItem(String itemId) {
        JSONObject balances = serverState().optJSONObject("balances");
        JSONObject item = balances == null ? null : balances.optJSONObject(itemId);
        // A missing balances object or item gives an empty object, so optInt("balance") reads 0.
        // This is why job13 passes -1 as the default, to tell a stored 0 from no entry.
        return item == null ? new JSONObject() : item;
    }

    /** Another device (or its game) posts to the server; returns the 200 answer. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST. getInputStream throws IOException
        // on an error status, so a failed answer fails the test here.
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONObject device2(String game) throws Exception {
        // Device 2 uses the same ghsu() value as this device, so its state lands in the record
        // that serverState reads. Call awaitUid first so that the value is not null.
        return new JSONObject().put("gameKey", game).put("deviceId", "device-2").put("uid", BridgeUtils.ghsu());
    }

    static void awaitUid() throws InterruptedException {
        await("the uid", () -> BridgeUtils.ghsu() != null);
    }

    /** The core says the app went to the background: the state session stops. */
    static void background() throws InterruptedException {
        BusProvider.getInstance().post(new AppToBackgroundEvent());
        // Done once the server's sessions object no longer has this ghsu() value as a key, which
        // frees the session for another device.
        await("the session's end", () -> !received().optJSONObject("sessions").has(BridgeUtils.ghsu()));
    }

    /** The system says the network is gone. */
    void offline() throws InterruptedException {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Idling the main looper delivers the broadcast to its registered receivers before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** While this game is away, device 2 sets the coins; then this game changes them offline. */
    void conflict(String game, int remote, int local) throws Exception {
        // The order matters. This game releases its session; device 2 writes the remote balance
        // and releases its own; then the game goes offline, so its local change is not pushed at
        // once and the next sync finds the two sides different.
        background();
        post("/hotlanes/state/send", device2(game).put("balances", coin(remote)));
        post("/hotlanes/state/stop", device2(game));
        offline();
        StorageManager.getVirtualCurrencyStorage().setBalance("coin", local);
    }

    static void answer(ConflictResolveStrategy strategy, JSONObject custom, List<JSONObject> diffs) {
        // Replaces the resolver for later conflicts. Each call records the diff and answers at
        // once with the given strategy and custom state.
        GrowSync.getInstance().StateConflictResolver = (remote, local, diff, callback) -> {
            diffs.add(diff);
            callback.onResolve(strategy, custom);
        };
    }

    @Test
    public void job11MetaDataSyncAppliesNewerModelsOnce() throws Exception {
        SyncListener sync = launch("meta", true, false);
        startModules();
        // Both components are newer on the server (version 7), so both are applied and their
        // version is stored under the sync prefix.
        assertEquals(new HashSet<>(Arrays.asList("store", "levelup")),
                new HashSet<>(sync.await(ModelSyncFinishedEvent.class).getUpdatedComponents()));
        assertNotNull(StoreInfo.getCurrency("gem"));
        assertEquals("7", KeyValueStorage.getValue(GrowSync.SYNC_DB_KEY_PREFIX + "store.lastUpdate"));
        awaitServerEvent("meta_sync_finished");

        // After a relaunch, the stored version equals the server's, so the finished event lists no
        // updated components.
        sync = relaunch("meta", true, false);
        startModules();
        assertEquals(Collections.emptyList(), sync.await(ModelSyncFinishedEvent.class).getUpdatedComponents());
    }

    @Test
    public void theGameFinalizingWhileTheSyncerFinishesDoesNotDeadlock() throws Exception {
        AtomicBoolean finalized = new AtomicBoolean();
        // While the finished event is being delivered, the subscriber calls finalizeMetaDataSync
        // on another thread and waits up to 2000 ms. finalized is true only if that thread ended,
        // so a finalize that waits on the posting thread fails the test.
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(ModelSyncFinishedEvent e) throws InterruptedException {
                Thread game = new Thread(GrowSync.getInstance()::finalizeMetaDataSync);
                game.start();
                game.join(2000);
                finalized.set(!game.isAlive());
            }
        });
        SyncListener sync = launch("finalize", true, false);
        startModules();
        sync.await(ModelSyncFinishedEvent.class);
        assertTrue(finalized.get());
    }

    @Test
    public void job12StateSyncAppliesRemoteStateThenGoesLive() throws Exception {
        SyncListener sync = launch("state", false, true);
        // Waits for the value device2() reads, so device 2's balance of 42 is on the server before
        // the modules start.
        awaitUid();
        post("/hotlanes/state/send", device2("state").put("balances", coin(42)));
        post("/hotlanes/state/stop", device2("state"));
        startModules();
        // Only store had remote state to apply, which sets the local balance to 42. The server
        // then needs level-up state from this device.
        assertEquals(Collections.singletonList("store"), sync.await(StateSyncFinishedEvent.class).getComponentsFinished());
        assertEquals(42, coins());
        await("the level-up state the server needed", () -> serverState().has("levelup"));

        // Once state sync is live, local changes reach the server: 42 + 8 = 50 coins, plus the
        // sword's equipped flag and its current upgrade.
        StorageManager.getVirtualCurrencyStorage().add("coin", 8);
        StorageManager.getVirtualGoodsStorage().equip("sword");
        StorageManager.getVirtualGoodsStorage().assignCurrentUpgrade("sword", "sword_l2");
        await("the server's state", () -> serverItem("coin").optInt("balance") == 50
                && serverItem("sword").optBoolean("equipped") && "sword_l2".equals(serverItem("sword").optString("currentUpgrade")));
    }

    @Test
    public void job13ResetStateClearsServerAndLocalState() throws Exception {
        SyncListener sync = synced("reset");
        StorageManager.getVirtualCurrencyStorage().setBalance("coin", 5);
        // Waiting for 5 on the server first makes sure the reset has a nonzero server state to
        // clear.
        await("the balance on the server", () -> serverItem("coin").optInt("balance") == 5);

        GrowSync.getInstance().resetState();
        sync.await(StateResetFinishedEvent.class);
        assertNotNull(sync.last(StateResetStartedEvent.class));
        assertEquals(0, coins());
        // With -1 as the default, a missing balance fails the check; only an explicit 0 passes.
        await("the cleared state on the server", () -> serverItem("coin").optInt("balance", -1) == 0);
    }

    @Test
    public void syncWaitsForEveryComponentAndTheSentMetaThenStateFollowsMeta() throws Exception {
        SyncListener sync = launch("ready", true, true);
        // Initializing the modules one at a time after the sent meta shows that model sync needs
        // every component. It does not start with only the store and starts once LevelUp
        // initializes.
        sync.await(HighwaySentMetaEvent.class);
        DralatecStore.getInstance().initialize(ECONOMY);
        assertNull(sync.last(ModelSyncStartedEvent.class));
        LevelUp.initialize(new JSONObject());
        assertNotNull(sync.last(ModelSyncStartedEvent.class));
        assertNull(sync.last(StateSyncStartedEvent.class));
        sync.await(StateSyncFinishedEvent.class);
        // State sync starts only after model sync has finished.
        assertTrue(sync.events.indexOf(sync.last(ModelSyncFinishedEvent.class))
                < sync.events.indexOf(sync.last(StateSyncStartedEvent.class)));
    }

    @Test
    public void lastWriterPushesWhatChangedOffline() throws Exception {
        SyncListener sync = synced("last");
        // Counted before going offline, so the await below waits for exactly one new sync.
        int syncs = sync.count(StateSyncFinishedEvent.class);
        offline();
        StorageManager.getVirtualCurrencyStorage().setBalance("coin", 9);
        await("the next sync", () -> sync.count(StateSyncFinishedEvent.class) == syncs + 1);
        // The sync after the offline change applies nothing from the server; instead it pushes the
        // local balance of 9.
        assertEquals(Collections.emptyList(), sync.last(StateSyncFinishedEvent.class).getComponentsFinished());
        await("the pushed balance", () -> serverItem("coin").optInt("balance") == 9);
        assertEquals(9, coins());
    }

    @Test
    public void whileNotSyncedResetIsRefusedAndAnEventWithoutExtraInfoStartsASync() throws Exception {
        SyncListener sync = synced("unsynced");
        int syncs = sync.count(StateSyncFinishedEvent.class);
        // While offline, resetState posts no started event, yet sendStateSyncEvent with null extra
        // info still brings one more sync.
        offline();
        GrowSync.getInstance().resetState();
        assertNull(sync.last(StateResetStartedEvent.class));
        GrowSync.getInstance().sendStateSyncEvent("sync_custom", null);
        await("the next sync", () -> sync.count(StateSyncFinishedEvent.class) == syncs + 1);
    }

    @Test
    public void conflictsGoToTheResolver() throws Exception {
        synced("conflict");
        List<JSONObject> diffs = new CopyOnWriteArrayList<>();
        // Round 1: REMOTE keeps device 2's 42. The diff lists each differing field with its remote
        // and local values.
        answer(ConflictResolveStrategy.REMOTE, null, diffs);
        conflict("conflict", 42, 1);
        await("the remote balance", () -> coins() == 42);
        assertEquals("{\"balances\":{\"coin\":{\"balance\":{\"remote\":42,\"local\":1}}}}", diffs.get(0).toString());

        // Round 2: LOCAL pushes 2 to the server and keeps it locally. The diffs list keeps growing
        // across rounds.
        answer(ConflictResolveStrategy.LOCAL, null, diffs);
        conflict("conflict", 43, 2);
        await("the local balance on the server", () -> serverItem("coin").optInt("balance") == 2);
        assertEquals(2, coins());

        // Round 3: CUSTOM applies the given state, 7 coins, on both sides. Three recorded diffs
        // mean one resolver call per conflict.
        answer(ConflictResolveStrategy.CUSTOM, new JSONObject().put("balances", coin(7)), diffs);
        conflict("conflict", 44, 3);
        await("the custom balance", () -> coins() == 7 && serverItem("coin").optInt("balance") == 7);
        assertEquals(3, diffs.size());
    }

    @Test
    public void loginStopsTheOldSessionAndSyncsTheNewUidKeepingItsState() throws Exception {
        SyncListener sync = synced("login");
        String deviceUid = BridgeUtils.ghsu();
        StorageManager.getVirtualCurrencyStorage().setBalance("coin", 7);
        await("the balance on the server", () -> serverItem("coin").optInt("balance") == 7);
        DralatecProfile.getInstance().login(new UserProfile(IProvider.Provider.FACEBOOK, "fb-login", "a@b.c", "Ann"));
        // After a second meta handshake and a settled sync, the balance of 7 must be on the server
        // under the new ghsu() value, which is the key serverItem now reads.
        await("the social uid's state", () -> !deviceUid.equals(BridgeUtils.ghsu())
                && sync.count(HighwaySentMetaEvent.class) == 2 && sync.settled() && serverItem("coin").optInt("balance") == 7);
        // The old value's session has ended, while the new value holds a session.
        await("the old session's end", () -> !received().optJSONObject("sessions").has(deviceUid));
        assertTrue(received().optJSONObject("sessions").has(BridgeUtils.ghsu()));

        // a second provider: the same uid, another handshake, another state sync
        DralatecProfile.getInstance().login(new UserProfile(IProvider.Provider.GOOGLE, "g-login", "a@b.c", "Ann"));
        await("the resync", () -> sync.count(HighwaySentMetaEvent.class) == 3 && sync.settled());
        assertEquals(7, coins());
    }

    @Test
    public void secondDeviceFirstGives409AndLogsOut() throws Exception {
        SyncListener sync = synced("busy");
        String deviceUid = BridgeUtils.ghsu();
        JSONObject other = new JSONObject().put("gameKey", "busy").put("deviceId", "device-2")
                .put("profiles", new JSONObject().put("facebook", "fb-busy"));
        // The inner post runs first: /connect returns a uid for device 2's facebook profile. That
        // uid is put into the body, so device 2 then holds that uid's state session.
        post("/hotlanes/state/connect", other.put("uid", post("/connect", other).getString("uid")));
        DralatecProfile.getInstance().login(new UserProfile(IProvider.Provider.FACEBOOK, "fb-busy", "a@b.c", "Ann"));
        // Logging in with the same facebook id runs into the held session. The state sync fails
        // with USER_ALREADY_CONNECTED, the login is undone and ghsu() returns to the device's
        // value.
        assertEquals(StateSyncErrorCode.USER_ALREADY_CONNECTED, sync.await(StateSyncFailedEvent.class).getErrorCode());
        await("the logout", () -> !DralatecProfile.getInstance().isLoggedIn(IProvider.Provider.FACEBOOK));
        await("the device uid back", () -> deviceUid.equals(BridgeUtils.ghsu()));
    }

    @Test
    public void resetFailsWhileAnotherDeviceHoldsTheSession() throws Exception {
        SyncListener sync = synced("busyreset");
        // This device leaves its session so device 2 can connect and hold it. The reset then fails
        // and no finished event follows.
        background();
        post("/hotlanes/state/connect", device2("busyreset"));
        GrowSync.getInstance().resetState();
        assertEquals(StateSyncErrorCode.USER_ALREADY_CONNECTED, sync.await(StateResetFailedEvent.class).getErrorCode());
        assertNull(sync.last(StateResetFinishedEvent.class));
    }
}
