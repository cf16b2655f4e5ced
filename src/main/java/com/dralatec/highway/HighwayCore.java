/*
 * Runs the Highway client. initialize loads the uid and its type from the encrypted store, opens a
 * separate event cache, registers on the Highway bus and starts a handshake. A handshake posts the
 * integrations and the stored profile ids, stores the returned uid, flushes cached events and then
 * hands the server's model names to the bridge on the main thread. Each tracked event is sent on a
 * background task and cached when it can't be sent. A network-connected event flushes the cache
 * when a uid is known and otherwise starts a handshake. Login and logout finishing also start a
 * new handshake.
 */
package com.dralatec.highway;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.highway.bridge.BridgeCallback;
import com.dralatec.highway.bridge.GrowHighwayBridge;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.core.KeyValueStorage;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.events.intg.HLoginFinishedEvent;
import com.dralatec.highway.events.intg.HLogoutFinishedEvent;
import com.dralatec.highway.network.ConnectivityChecker;
import com.dralatec.highway.network.HttpRequestSender;
import com.squareup.otto.Subscribe;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * The Highway core behind {@link GrowHighway}: it keeps the storage and the uid, connects to the
 * Highway server (the handshake that gives the uid and the models it wants) and sends the events,
 * caching those that can't be sent until the network is back or the next handshake succeeds.
 */
public class HighwayCore extends GrowHighway {

    private static final String TAG = "DRALATEC HighwayCore";
    private static final String DB_KEY_PREFIX = "dralatec.highway.";
    private static final String UID_KEY = DB_KEY_PREFIX + "uid";
    private static final String UID_TYPE_KEY = DB_KEY_PREFIX + "uid.type";
    private static final String EVENTS_DB_NAME = "grow.events.db";
    /**
     * Upper bound on how many cached events one load during a flush returns.
     */
    private static final int EVENTS_BATCH = 100;

    private static HighwayCore instance = null;

    private final BridgeCallback bridge = GrowHighwayBridge.getInstance();
    private Context context;
    private long appStartTime;
    private KeyValueStorage storage;
    private CacheStorage eventsCache;
    private String uid;
    /**
     * Stays DEVICE_ONLY until a stored type or a handshake replaces it.
     */
    private HighwayUidType uidType = HighwayUidType.DEVICE_ONLY;
    private boolean initialized = false;

    /**
     * Synchronized so concurrent first calls get the same instance; getInstance returns the same
     * object.
     */
    public static synchronized HighwayCore getCoreInstance() {
        if (instance == null) {
            instance = new HighwayCore();
        }
        return instance;
    }

    public static HighwayCore getInstance() {
        return getCoreInstance();
    }

    /**
     * Needs both keys non-empty, and only the first successful call takes effect. A call with an
     * empty key leaves the core uninitialized, so a later call can still succeed.
     */
    @Override
    public void initialize(Activity activity, String gameKey, String envKey) {
        if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(envKey)) {
            HighwayLogUtils.LogError(TAG, "Can't initialize without a game key and an environment key.");
            return;
        }
        if (initialized) {
            HighwayLogUtils.LogDebug(TAG, "Already initialized.");
            return;
        }
        context = activity.getApplicationContext();
        appStartTime = System.currentTimeMillis();
        HighwayConfig.getInstance().initialize(gameKey, envKey);
        // Must follow the config's initialize, which receives the keys the database name may
        // depend on.
        storage = new KeyValueStorage(context, HighwayConfig.getInstance().getDbName());
        uid = storage.get(UID_KEY);
        String storedUidType = storage.get(UID_TYPE_KEY);
        if (storedUidType != null) {
            // The type is stored as its int value (see setUid) and turned back with valueOf.
            uidType = HighwayUidType.valueOf(Integer.parseInt(storedUidType));
        }
        eventsCache = new CacheStorage("events", HighwayConfig.keyEvent(""), new KeyValueStorage(context, EVENTS_DB_NAME), true);

        HighwayBusProvider.getInstance().register(new HighwayEventHandler());
        HighwayBusProvider.getInstance().register(this);
        // Registered on the application context, so the receiver isn't tied to the activity passed
        // in.
        context.registerReceiver(new ConnectivityChecker(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        bridge.setActive(true);
        // Set before connect, so events tracked while the first handshake runs are sent or cached
        // rather than dropped.
        initialized = true;
        connect();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Context getContext() {
        return context;
    }

    public long getAppStartTime() {
        return appStartTime;
    }

    @Override
    public KeyValueStorage getStorage() {
        return storage;
    }

    @Override
    public String getDBKeyForProvider(String providerName) {
        // For example, the provider name FACEBOOK gives "dralatec.highway.profile.FACEBOOK";
        // handshake reads the same keys.
        return DB_KEY_PREFIX + "profile." + providerName;
    }

    public String getUid() {
        return uid;
    }

    public String getSocialUid() {
        return uid;
    }

    public HighwayUidType getUidType() {
        return uidType;
    }

    public void sendEvent(String name, JSONObject extra) {
        trackEvent(name, extra, null);
    }

    /**
     * Before initialize the event is dropped with an error log. The body is built on the caller's
     * thread and the send runs on a background task. A JSONException only logs, and that event is
     * lost.
     */
    public void trackEvent(String event, JSONObject info, String integration) {
        if (!initialized) {
            HighwayLogUtils.LogError(TAG, "Not initialized, dropping event: " + event);
            return;
        }
        try {
            JSONObject postData = HighwayUtils.buildDefaultRequest();
            postData.put("name", event);
            postData.put("extra", info);
            postData.put("integration", integration);
            final HighwayEvent highwayEvent = new HighwayEvent(eventsCache.wrapEvent(postData), false);
            HighwayUtils.executeTask(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    // send returns false without posting when there is no uid or no network, so
                    // events tracked before the first handshake land in the cache.
                    if (!send(highwayEvent)) {
                        eventsCache.cacheEvent(highwayEvent);
                    }
                    return null;
                }
            });
        } catch (JSONException e) {
            HighwayLogUtils.LogError(TAG, "Couldn't build event " + event + ": " + e.getMessage());
        }
    }

    @Subscribe
    public void onNetworkConnected(HighwayNetworkConnectedEvent event) {
        // With no uid, a handshake is needed first; connect flushes the cache itself once it
        // succeeds.
        if (uid == null) {
            connect();
            return;
        }
        HighwayUtils.executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                sendCachedEvents();
                return null;
            }
        });
    }

    // the handshake runs after this dispatch, once HighwayEventHandler has stored or removed the profile id
    @Subscribe
    public void onLoginFinished(HLoginFinishedEvent event) {
        connectAfterDispatch();
    }

    @Subscribe
    public void onLogoutFinished(HLogoutFinishedEvent event) {
        connectAfterDispatch();
    }

    private void connectAfterDispatch() {
        bridge.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    /**
     * Runs one handshake on a background task. On success it flushes the cache before passing the
     * models to the bridge on the main thread. On any exception, including no network or a non-200
     * status, it calls onFailed and leaves the cache as it is. Calls that overlap each run their
     * own handshake.
     */
    private void connect() {
        HighwayUtils.executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    final List<String> models = handshake();
                    sendCachedEvents();
                    bridge.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            bridge.onItems(models);
                        }
                    });
                } catch (Exception e) {
                    HighwayLogUtils.LogError(TAG, "Handshake failed: " + e.getMessage());
                    bridge.onFailed();
                }
                return null;
            }
        });
    }

    /**
     * Throws IOException when there is no network or the status isn't 200. A reply without "uid"
     * throws JSONException from getString.
     */
    private List<String> handshake() throws Exception {
        if (!ConnectivityChecker.isNetworkAvailable()) {
            throw new IOException("network is unavailable");
        }
        JSONObject body = HighwayUtils.buildDefaultRequest();
        body.put("integrations", new JSONObject(GrowIntegrationVersions.getIntegrations()));
        JSONObject profiles = new JSONObject();
        // Only providers with a stored id are listed, so before any login "profiles" is an empty
        // object.
        for (Social.Provider provider : Social.Provider.values()) {
            String profileId = storage.get(getDBKeyForProvider(provider.toString()));
            if (profileId != null) {
                profiles.put(provider.toString(), profileId);
            }
        }
        body.put("profiles", profiles);

        HttpResponse response = HttpRequestSender.postJson(body, HighwayConfig.getInstance().getFullHighwayUrl("connect"));
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("status " + response.getStatusLine().getStatusCode());
        }
        JSONObject result = new JSONObject(HttpRequestSender.readResponseBody(response));
        // optInt yields 0 when the reply has no "uidType".
        setUid(result.getString("uid"), HighwayUidType.valueOf(result.optInt("uidType")));

        List<String> models = new ArrayList<String>();
        JSONArray names = result.optJSONArray("models");
        for (int i = 0; names != null && i < names.length(); i++) {
            models.add(names.getString(i));
        }
        return models;
    }

    /**
     * Synchronized with sendCachedEvents, so a flush never runs while the uid is being replaced.
     * The type is always rewritten. The uid is stored and HighwayUidChangedEvent posted only when
     * the uid differs; the first handshake after a fresh install therefore posts it, because the
     * old uid is null.
     */
    private synchronized void setUid(String newUid, HighwayUidType newUidType) {
        uidType = newUidType;
        storage.put(UID_TYPE_KEY, String.valueOf(newUidType.getValue()));
        if (!newUid.equals(uid)) {
            uid = newUid;
            storage.put(UID_KEY, newUid);
            HighwayBusProvider.getInstance().post(new HighwayUidChangedEvent());
        }
    }

    // sends one event with the current common data; false when it couldn't be sent
    private boolean send(HighwayEvent event) {
        // Short-circuit order: post runs only when there is both a uid and a network.
        return uid != null && ConnectivityChecker.isNetworkAvailable() && post(event);
    }

    // posts one event once the uid and the network are known to be there
    private boolean post(HighwayEvent event) {
        // Common data is added on every attempt, so a cached event retried later gets the data
        // current at that time.
        HighwayUtils.addCommonData(event);
        try {
            HttpResponse response = HttpRequestSender.postJson(event.getPostData(), HighwayConfig.getInstance().getFullHighwayUrl("events"));
            // Only 200 counts as sent; any other status returns false, and the caller then caches
            // the event or stops the flush.
            return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (Exception e) {
            HighwayLogUtils.LogError(TAG, "Couldn't send event " + event.getName() + ": " + e.getMessage());
            return false;
        }
    }

    // checks the network once for the whole flush
    private synchronized void sendCachedEvents() {
        if (uid == null || !ConnectivityChecker.isNetworkAvailable()) {
            return;
        }
        Queue<HighwayEvent> events;
        // Loads batches until the cache gives null or an empty queue. Each event is removed only
        // after its post succeeds. The first failed post ends the whole flush, leaving that event
        // and the rest cached for the next flush.
        while ((events = eventsCache.loadEvents(EVENTS_BATCH)) != null && !events.isEmpty()) {
            HighwayEvent event;
            while ((event = events.poll()) != null) {
                if (!post(event)) {
                    return;
                }
                eventsCache.removeEvent(event);
            }
        }
    }
}
