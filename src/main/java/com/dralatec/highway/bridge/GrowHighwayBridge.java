/*
 * Owns the list of Highway components. When activated it fills the list with one component for
 * each module found available, plus a reward component; when deactivated it clears the list. After
 * a handshake, onItems gives every component the model names. It then has the components send
 * meta-data one at a time, each starting only after the previous one runs its continuation. A
 * HighwaySentMetaEvent is posted once the last one finishes. sendMetaData posts one component's
 * meta-data on a background task and reports the result back on the main thread.
 */
package com.dralatec.highway.bridge;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayLogUtils;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.bridge.listeners.LevelUpComponent;
import com.dralatec.highway.bridge.listeners.ProfileComponent;
import com.dralatec.highway.bridge.listeners.RewardComponent;
import com.dralatec.highway.bridge.listeners.StoreHighwayComponent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.network.HttpRequestSender;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Joins the modules' Highway components to the Highway core: it creates a component for each module
 * that is present, hands them the models the server asks for and sends their meta-data one after the other.
 */
public class GrowHighwayBridge implements BridgeCallback {

    private static final String TAG = "DRALATEC GrowHighwayBridge";
    private static GrowHighwayBridge instance = null;

    /**
     * Bound to the main looper, so runOnMainThread moves work there from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IHighwayComponent> components = new ArrayList<IHighwayComponent>();

    public interface MetaDataCallback {
        void onSuccess();
        void onFailure();
    }

    public static synchronized GrowHighwayBridge getInstance() {
        if (instance == null) {
            instance = new GrowHighwayBridge();
        }
        return instance;
    }

    @Override
    public void setActive(boolean active) {
        // Building only while the list is empty makes a repeated activation a no-op instead of
        // adding duplicates. Deactivation unregisters and clears, so a later activation builds a
        // new set.
        if (active && components.isEmpty()) {
            if (HighwayBridgeUtils.isStoreComponentAvailable()) {
                components.add(new StoreHighwayComponent());
            }
            if (HighwayBridgeUtils.isLevelUpComponentAvailable()) {
                components.add(new LevelUpComponent());
            }
            if (HighwayBridgeUtils.isProfileComponentAvailable()) {
                components.add(new ProfileComponent());
            }
            // Added without any availability check, so the list always ends with a reward
            // component.
            components.add(new RewardComponent());
            for (IHighwayComponent component : components) {
                component.registerVersion();
                component.setListening(true);
            }
        } else if (!active) {
            for (IHighwayComponent component : components) {
                component.unregister();
            }
            components.clear();
        }
    }

    @Override
    public void onItems(List<String> models) {
        for (IHighwayComponent component : components) {
            component.setModelList(models);
        }
        sendMetaDataFrom(components.iterator());
    }

    /**
     * A chain of callbacks rather than a loop: each component's Runnable advances to the next.
     * With store, level, profile and reward components, four sends run in turn and then onComplete
     * fires. If a component never runs its Runnable, the later components and onComplete never
     * run.
     */
    private void sendMetaDataFrom(final Iterator<IHighwayComponent> pending) {
        if (!pending.hasNext()) {
            onComplete();
            return;
        }
        pending.next().sendMetaDataThen(new Runnable() {
            @Override
            public void run() {
                sendMetaDataFrom(pending);
            }
        });
    }

    @Override
    public void onComplete() {
        HighwayBusProvider.getInstance().post(new HighwaySentMetaEvent());
    }

    @Override
    public void onFailed() {
        HighwayLogUtils.LogError(TAG, "Couldn't connect to Highway; meta-data waits for the next connection.");
    }

    @Override
    public void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Copies each top-level key of metaData over the default request body, so a key it shares with
     * the defaults replaces the default, then posts to the "meta" URL. The callback gets onSuccess
     * only for status 200 and onFailure for any other status or exception, always on the main
     * thread.
     */
    public void sendMetaData(final JSONObject metaData, final MetaDataCallback callback) {
        HighwayUtils.executeTask(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                boolean sent = false;
                try {
                    JSONObject body = HighwayUtils.buildDefaultRequest();
                    Iterator<String> keys = metaData.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        body.put(key, metaData.get(key));
                    }
                    HttpResponse response = HttpRequestSender.postJson(body, HighwayConfig.getInstance().getFullHighwayUrl("meta"));
                    sent = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
                } catch (Exception e) {
                    HighwayLogUtils.LogError(TAG, "Couldn't send meta-data: " + e.getMessage());
                }
                // A final copy, so the main-thread Runnable can read the result.
                final boolean success = sent;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure();
                        }
                    }
                });
                return null;
            }
        });
    }
}
