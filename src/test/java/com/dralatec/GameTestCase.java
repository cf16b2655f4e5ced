package com.dralatec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.GrowIntegrationVersions;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.bridge.GrowHighwayBridge;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.insights.GrowInsights;
import com.dralatec.sync.GrowSync;
import com.dralatec.sync.MetaDataSyncer;
import com.dralatec.sync.StateSyncer;
import com.squareup.otto.Bus;

import com.dralatec.levelup.LevelUp;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.store.DralatecStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A game's start under Robolectric: the library's singletons and buses are emptied before each test
 * (Robolectric keeps static state between tests), the core module is started and the library points
 * at the stand-in server (stubs/server.py) that the test class started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {

    private static Process server;
    protected static String serverUrl;

    protected Activity activity;

    /** Starts the stand-in server on a free port with the given options. */
    protected static void startServer(String... options) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server.py", "--port", "0"));
        command.addAll(Arrays.asList(options));
        server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        serverUrl = "http://127.0.0.1:" + port.trim();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    @Before
    public void startGame() throws Exception {
        for (Class<?> singleton : new Class<?>[]{HighwayCore.class, GrowHighwayBridge.class, HighwayConfig.class,
                GrowSync.class, MetaDataSyncer.class, StateSyncer.class, GrowInsights.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        for (Bus bus : new Bus[]{HighwayBusProvider.getInstance(), BusProvider.getInstance()}) {
            for (String handlers : new String[]{"handlersByType", "producersByType"}) {
                Field field = Bus.class.getDeclaredField(handlers);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(bus)).clear();
            }
        }
        GrowIntegrationVersions.clearIntegrations();
        Dralatec.initialize(RuntimeEnvironment.getApplication());
        HighwayConfig.getInstance().setUrls(serverUrl, serverUrl);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected void startHighway() {
        GrowHighway.getInstance().initialize(activity, "game", "env");
    }

    /** Starts the store (a coin, an equippable and upgradable sword sold on the market), level-up and profile modules. */
    protected static void startModules() throws Exception {
        DralatecStore.getInstance().initialize(ECONOMY);
        LevelUp.initialize(new JSONObject("{\"worlds\":{\"w1\":{\"levels\":[\"w1\"]}}}"));
        DralatecProfile.getInstance().initialize();
    }

    protected static final String ECONOMY = "{\"currencies\":[{\"itemId\":\"coin\"}],\"goods\":[{\"itemId\":\"sword\","
            + "\"equippable\":true,\"upgrades\":[\"sword_l2\"],"
            + "\"market\":{\"productId\":\"com.game.sword\",\"price\":0.99,\"currencyCode\":\"USD\"}}]}";

    /** The events of that name the stand-in server received, whoever sent them. */
    protected static List<JSONObject> serverEvents(String name) {
        List<JSONObject> found = new ArrayList<>();
        JSONObject events = received().optJSONObject("events");
        for (Iterator<String> owners = events.keys(); owners.hasNext(); ) {
            JSONArray list = events.optJSONArray(owners.next());
            for (int i = 0; i < list.length(); i++) {
                if (name.equals(list.optJSONObject(i).optString("name"))) {
                    found.add(list.optJSONObject(i));
                }
            }
        }
        return found;
    }

    /** Waits until the server received an event of that name and returns the last one. */
    protected static JSONObject awaitServerEvent(String name) throws InterruptedException {
        await(name + " on the server", () -> !serverEvents(name).isEmpty());
        List<JSONObject> events = serverEvents(name);
        return events.get(events.size() - 1);
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the stand-in server received, as its GET /received reports it. */
    protected static JSONObject received() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/received").openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
