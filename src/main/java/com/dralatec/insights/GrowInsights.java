/*
 * Keeps one process-wide cache of the user's insights. initialize restores the cache from Highway
 * storage, and the cache is refreshed from the server's insights/fetch request when initialize
 * finds a uid or the Highway bus reports a uid change. Each refresh posts started, finished or
 * failed events on the Highway bus and also sends them through HighwayCore.sendEvent. A successful
 * response replaces the cached UserInsights and writes it back to storage. A 403 failure shuts the
 * feature down: it saves an empty snapshot and leaves the bus, so later uid changes no longer
 * trigger refreshes.
 */
package com.dralatec.insights;

import android.text.TextUtils;

import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayLogUtils;
import com.dralatec.highway.ICustomRequestHandler;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.insights.events.GrowInsightsInitialized;
import com.dralatec.insights.events.InsightsRefreshFailed;
import com.dralatec.insights.events.InsightsRefreshFinished;
import com.dralatec.insights.events.InsightsRefreshStarted;
import com.squareup.otto.Subscribe;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowInsights {

    private static GrowInsights instance = null;
    /**
     * Guards against overlapping refreshes; it is set in refreshInsights and cleared in every
     * outcome branch of the request handler.
     */
    private boolean refreshing = false;
    /**
     * Only blocks a second initialize; shutdown clears it again, so initialize can run once more
     * after a 403.
     */
    private boolean initialized = false;

    /**
     * Starts as an empty UserInsights, so the getters return empty maps before the first load or
     * fetch; it is replaced as a whole rather than changed in place.
     */
    private UserInsights insights = new UserInsights();

    private GrowInsights() {
    }

    public static GrowInsights getInstance() {
        synchronized (GrowInsights.class) {
            if (instance == null) {
                instance = new GrowInsights();
            }
        }
        return instance;
    }

    public UserInsights getUserInsights() {
        return insights;
    }

    public UserInsights.PayInsights getUserPayInsights() {
        // Returns the pay section of the current snapshot; a caller holding it keeps the old
        // object after a refresh replaces insights.
        return (insights != null ? insights.PayInsights : null);
    }

    public void initialize() {
        if (initialized) {
            HighwayLogUtils.LogDebug("DRALATEC GrowInsights", "GrowInsights can't be initialized twice !");
            return;
        }

        HighwayLogUtils.LogDebug("DRALATEC GrowInsights", "GrowInsights is initializing...");

        // Restores the stored snapshot first, so the getters return cached data even when no
        // refresh runs.
        loadFromStorage();

        initialized = true;

        // Registering lets onHighwayUidChanged start a refresh on each uid change.
        HighwayBusProvider.getInstance().register(this);

        onInitialized();

        // Without a uid no fetch is made now; the first HighwayUidChangedEvent starts it instead.
        if (HighwayCore.getInstance().getUid() != null) {
            refreshInsights();
        }
    }

    /**
     * Synchronized together with the refreshing flag, so two callers can't both start a request; a
     * call made while one is in flight only logs and returns.
     */
    public synchronized void refreshInsights() {
        if (refreshing) {
            HighwayLogUtils.LogDebug("DRALATEC GrowInsights", "Couldn't start insights retrieval, since it's already running");
            return;
        }
        refreshing = true;

        onRetrieveStarted();

        Thread t = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    HighwayUtils.postCustomRequest("insights/fetch", new ICustomRequestHandler() {
                        // The fetch request body gets no extra fields.
                        @Override
                        public void addCustomJSONData(JSONObject jsonBody) throws JSONException {
                        }

                        @Override
                        public void onFail(String errorMessage, HttpResponse response) {
                            onRetrieveFailed(errorMessage);
                            // A 403 status also shuts GrowInsights down through checkForbidden;
                            // any other status, or a null response, only reports the failure.
                            checkForbidden(response);
                            refreshing = false;
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                HighwayLogUtils.LogDebug("DRALATEC GrowInsights", "Insights retrieval was successful " + response.toString());
                                // The response must hold a userInsights object; if it is missing,
                                // getJSONObject throws and the catch reports failure, leaving the
                                // previous snapshot in place.
                                insights = new UserInsights(response.getJSONObject("userInsights"));
                                // Persisted at once, so the next loadFromStorage restores this
                                // snapshot.
                                saveToStorage();
                                refreshing = false;
                                onRetrieveFinished();
                            } catch (JSONException e) {
                                refreshing = false;
                                onRetrieveFailed("Unable to get insights from server " + e.getLocalizedMessage());
                            }
                        }
                    });
                }
            }
        );
        t.run();
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        // Every uid change fetches again; if a refresh is already running, this one is dropped by
        // the refreshing check.
        refreshInsights();
    }

    private void shutdown() {
        HighwayLogUtils.LogDebug("DRALATEC GrowInsights", "Shutting down GrowInsights!");
        initialized = false;
        // Saving the empty snapshot overwrites the stored cache, so a later loadFromStorage
        // restores empty maps.
        insights = new UserInsights();
        saveToStorage();
        HighwayBusProvider.getInstance().unregister(this);
    }

    private void onInitialized() {
        HighwayLogUtils.LogDebug("DRALATEC GrowInsights", "GrowInsights initialized!");
        HighwayBusProvider.getInstance().post(new GrowInsightsInitialized());
        HighwayCore.getInstance().sendEvent("insights_init", new JSONObject());
    }

    private void onRetrieveStarted() {
        HighwayLogUtils.LogDebug("DRALATEC GrowInsights", "GrowInsights retrieval started!");
        HighwayBusProvider.getInstance().post(new InsightsRefreshStarted());
        HighwayCore.getInstance().sendEvent("insights_retrieve_started", new JSONObject());
    }

    private void onRetrieveFinished() {
        HighwayLogUtils.LogDebug("DRALATEC GrowInsights", "GrowInsights retrieval finished!");
        HighwayBusProvider.getInstance().post(new InsightsRefreshFinished());
        HighwayCore.getInstance().sendEvent("insights_retrieve_finished", new JSONObject());
    }

    private void onRetrieveFailed(String errorMessage) {
        HighwayLogUtils.LogError("DRALATEC GrowInsights", "GrowInsights retrieval failed: " + errorMessage);
        HighwayBusProvider.getInstance().post(new InsightsRefreshFailed());
        HighwayCore.getInstance().sendEvent("insights_retrieve_failed", new JSONObject());
    }

    private boolean checkForbidden(HttpResponse response) {
        // Uses -1 when there is no response, so a missing response is never treated as 403; for
        // example, a 500 gives forbidden false and nothing is shut down.
        int status = (response != null ? response.getStatusLine().getStatusCode() : -1);
        boolean forbidden = status == HttpStatus.SC_FORBIDDEN;
        if (forbidden) {
            HighwayLogUtils.LogError("DRALATEC GrowInsights", "This application is not allowed use Insights, shutting it down!");
            shutdown();
        }
        return forbidden;
    }


    private void saveToStorage() {
        // Stores the JSON from UserInsights.toJSONObject under the same key that loadFromStorage
        // reads.
        if (insights != null) {
            HighwayCore.getInstance().getStorage().put("dralatec.insights.user.cache", insights.toJSONObject().toString());
        }
    }

    /**
     * Static but writes through instance, so it depends on getInstance having created the
     * singleton; initialize guarantees this because it can only be called on that instance.
     */
    private static void loadFromStorage() {
        try {
            String value = HighwayCore.getInstance().getStorage().get("dralatec.insights.user.cache");
            // A missing or empty value keeps the empty default snapshot.
            if (value == null || TextUtils.isEmpty(value)) {
                return;
            }
            instance.insights = new UserInsights(new JSONObject(value));
        }
        catch (JSONException e) {
            // Malformed stored JSON is logged and ignored, and the default snapshot stays.
            HighwayLogUtils.LogError("DRALATEC GrowInsights", "An error occurred while reading UserInsights from storage");
        }
    }
}
