/*
 * Sync component named "default" whose initialize step only asks the GrowSync singleton to check
 * whether components are ready. Every other hook either does nothing or returns a fixed answer:
 * never disabled, never waiting on metadata, and FINISHED_NOT_UPDATED for both metadata and state.
 */
package com.dralatec.sync.store;

import com.dralatec.sync.GrowSync;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Always present and ready at once; has no model and no state of its own, so it never blocks,
 * never conflicts and never changes anything.
 */
public class DefaultSyncComponent implements ISyncComponent {

    @Override
    public void initialize() {
        // Runs the readiness check directly inside initialize, since there is no setup step to
        // finish first.
        GrowSync.getInstance().checkComponentsReady();
    }

    @Override
    public void shutdown() {
    }

    @Override
    public String getName() {
        return "default";
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    @Override
    public boolean isNotReadyFor(JSONObject metaData) {
        // Returns false for any metaData, null included, because it never reads it.
        return false;
    }

    @Override
    public SyncResult updateMetaData(JSONObject metaData) {
        return SyncResult.FINISHED_NOT_UPDATED;
    }

    @Override
    public void onMetaDataUpdated() {
    }

    @Override
    public void addRequestData(JSONObject body) {
    }

    @Override
    public SyncResult applyState(JSONObject state) {
        return SyncResult.FINISHED_NOT_UPDATED;
    }

    @Override
    public boolean acceptsNeeded(JSONArray needed) {
        // Returns true for any array, empty or null included, because it never reads it.
        return true;
    }

    @Override
    public void putNeededState(JSONArray needed, JSONObject out) {
    }

    @Override
    public void putCurrentState(JSONObject state) {
    }

    @Override
    public void clearState() {
    }
}
