package com.dralatec.sync.store;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.sync.GrowSync;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the components that sync a module's model and state. The subclass listens to its module's
 * events on com.dralatec.BusProvider (registered by initialize) and calls onReady once the module
 * is up.
 * Meta-data: the request carries {"lastUpdate": {componentName: version}}, the version kept under
 * getLastUpdateKey(); the response entry {componentName: {"version": v, "data": {...}}} is applied
 * through applySyncData when v is newer.
 * State: {getDataKey(): getBalancesJson()}; the server asks for it with "sync." + getDataKey().
 */
public abstract class SyncComponent implements ISyncComponent {

    private static final String TAG = "DRALATEC SyncComponent";
    private static final String LAST_UPDATE_FIELD = "lastUpdate";
    private static final String NEEDED_PREFIX = "sync.";

    private final AtomicBoolean registered = new AtomicBoolean(false);
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private volatile boolean canSync = true;

    /** Stores and loads the synced model; on success also stores version under getLastUpdateKey(). */
    protected abstract boolean applySyncData(JSONObject syncedMeta, long version);

    /** Called after a newer model was applied; the module may refresh what depends on it. */
    public void prepareForSync() {
    }

    protected abstract JSONObject getBalancesJson();

    protected abstract boolean applyBalancesJson(JSONObject balances);

    /** This component's top-level key in the state JSON. */
    protected abstract String getDataKey();

    /** This component's key in the meta-data request and response. */
    public abstract String getComponentName();

    @Override
    public String getName() {
        return getComponentName();
    }

    @Override
    public void initialize() {
        if (registered.compareAndSet(false, true)) {
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    public void shutdown() {
        if (registered.compareAndSet(true, false)) {
            BusProvider.getInstance().unregister(this);
        }
    }

    @Override
    public boolean isDisabled() {
        return !registered.get();
    }

    @Override
    public boolean isNotReadyFor(JSONObject metaData) {
        return (!ready.get() || !canSync) && metaData.has(getComponentName());
    }

    /* Meta-data */

    @Override
    public void addRequestData(JSONObject body) throws JSONException {
        JSONObject lastUpdates = body.optJSONObject(LAST_UPDATE_FIELD);
        if (lastUpdates == null) {
            lastUpdates = new JSONObject();
            body.put(LAST_UPDATE_FIELD, lastUpdates);
        }
        lastUpdates.put(getComponentName(), getLastUpdate());
    }

    @Override
    public SyncResult updateMetaData(JSONObject metaData) {
        JSONObject entry = metaData.optJSONObject(getComponentName());
        if (entry == null) {
            return SyncResult.FINISHED_NOT_UPDATED;
        }

        long version = entry.optLong("version", -1);
        JSONObject data = entry.optJSONObject("data");
        if (version < 0 || data == null) {
            DralatecUtils.LogError(TAG, "Malformed meta-data for " + getComponentName() + ": " + entry);
            return SyncResult.FAILED;
        }
        if (version <= getLastUpdate()) {
            DralatecUtils.LogDebug(TAG, getComponentName() + " already has meta-data version " + version);
            return SyncResult.FINISHED_NOT_UPDATED;
        }

        return applySyncData(data, version) ? SyncResult.FINISHED_UPDATED : SyncResult.FAILED;
    }

    @Override
    public void onMetaDataUpdated() {
        prepareForSync();
    }

    protected String getLastUpdateKey() {
        return GrowSync.SYNC_DB_KEY_PREFIX + getComponentName() + ".lastUpdate";
    }

    private long getLastUpdate() {
        String value = KeyValueStorage.getValue(getLastUpdateKey());
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /* State */

    @Override
    public SyncResult applyState(JSONObject state) {
        if (state == null || !state.has(getDataKey())) {
            return SyncResult.FINISHED_NOT_UPDATED;
        }

        JSONObject data = state.optJSONObject(getDataKey());
        try {
            if (data != null && applyBalancesJson(data)) {
                return SyncResult.FINISHED_UPDATED;
            }
        } catch (RuntimeException e) {
            DralatecUtils.LogError(TAG, "Unable to apply state for " + getName() + ": " + e);
        }
        return SyncResult.FAILED;
    }

    @Override
    public boolean acceptsNeeded(JSONArray needed) {
        String key = NEEDED_PREFIX + getDataKey();
        for (int i = 0; needed != null && i < needed.length(); i++) {
            if (key.equals(needed.optString(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void putNeededState(JSONArray needed, JSONObject out) {
        if (acceptsNeeded(needed)) {
            putCurrentState(out);
        }
    }

    @Override
    public void putCurrentState(JSONObject state) {
        JSONObject current = getBalancesJson();
        if (current == null) {
            return;
        }
        try {
            state.put(getDataKey(), current);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't put state of " + getName() + ": " + e.getLocalizedMessage());
        }
    }

    @Override
    public void clearState() {
        try {
            applyBalancesJson(new JSONObject());
        } catch (RuntimeException e) {
            DralatecUtils.LogError(TAG, "Unable to clear state of " + getName() + ": " + e);
        }
    }

    /* For subclasses */

    /** While false, meta-data that has an entry for this component waits (see isNotReadyFor). */
    protected void setCanSync(boolean canSync) {
        boolean was = this.canSync;
        this.canSync = canSync;
        if (canSync && !was) {
            // A response held back by this component can be applied now.
            GrowSync.getInstance().finalizeMetaDataSync();
        }
    }

    /** Counts this component as ready in GrowSync; later calls do nothing. */
    protected void onReady() {
        if (ready.compareAndSet(false, true)) {
            GrowSync.getInstance().checkComponentsReady();
        }
    }

    /** Sends a state change (live while synced; otherwise it marks the local state changed). */
    protected void sendEvent(String name, JSONObject extraInfo) {
        GrowSync.getInstance().sendStateSyncEvent(name, extraInfo);
    }
}
