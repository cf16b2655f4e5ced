/*
 * Syncs the level-up module's model and its progress state through the SyncComponent base. For
 * meta-data, applySyncData writes the model JSON received under "levelup" and then its version,
 * which the next request reports as lastUpdate. For state, the "levelup" key of the state JSON is
 * read through LevelUp.getLevelUpState and applied through LevelUp.resetLevelUpState. Once the
 * module's initialized event arrives, the component counts as ready in GrowSync, and each progress
 * event then sends the whole "levelup" state.
 */
package com.dralatec.sync.store;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

/**
 * Syncs the level-up model (kept by the module under "dralatec.levelup.model", the model that
 * LevelUpComponent sends to Highway as "levelupModel") and the level-up progress state.
 */
public class LevelUpSyncComponent extends SyncComponent {

    private static final String TAG = "DRALATEC LevelUpSyncComponent";
    /**
     * The model is kept as one JSON string under this key.
     */
    private static final String MODEL_KEY = "dralatec.levelup.model";

    @Override
    protected boolean applySyncData(JSONObject syncedMeta, long version) {
        try {
            // The model is written before the version, so a failed model write leaves lastUpdate
            // unchanged and the next request still reports the older version.
            KeyValueStorage.setValue(MODEL_KEY, syncedMeta.toString());
            KeyValueStorage.setValue(getLastUpdateKey(), String.valueOf(version));
            DralatecUtils.LogDebug(TAG, "metadata-levelup synced! updated lastUpdate to " + version);
            return true;
        } catch (Exception e) {
            // Returning false makes updateMetaData report FAILED for this component.
            DralatecUtils.LogError(TAG, "Unable to update meta data for: " + getComponentName() + " reason: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    protected JSONObject getBalancesJson() {
        // A null result makes putCurrentState leave the "levelup" key out of the state JSON.
        return LevelUp.getLevelUpState();
    }

    @Override
    protected boolean applyBalancesJson(JSONObject state) {
        // applyState turns true into FINISHED_UPDATED and false into FAILED; clearState calls this
        // with an empty JSONObject.
        return LevelUp.resetLevelUpState(state);
    }

    @Override
    protected String getDataKey() {
        // The server asks for this state with the needed key "sync.levelup".
        return "levelup";
    }

    @Override
    public String getComponentName() {
        // Used as the key in the request's lastUpdate object and in the meta-data response, e.g.
        // {"levelup": {"version": 3, "data": {...}}}.
        return "levelup";
    }

    /* Event Handling */

    @Subscribe
    public void onLevelUpInitialized(LevelUpInitializedEvent event) {
        DralatecUtils.LogDebug(TAG, "LevelUp Ready");
        // Only the first call counts; until then, meta-data with a "levelup" entry waits through
        // isNotReadyFor.
        onReady();
    }

    // Every progress change sends this component's whole state: {"levelup": {...}}.
    private void sendStateChanged() {
        JSONObject extraInfo = new JSONObject();
        putCurrentState(extraInfo);
        // The payload is {"levelup": {...}}, or empty when getBalancesJson returned null.
        sendEvent("sync_lu_state_changed", extraInfo);
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent event) {
        sendStateChanged();
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent event) {
        sendStateChanged();
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent event) {
        sendStateChanged();
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent event) {
        sendStateChanged();
    }

    // A new record always comes with a new latest score, so this covers ScoreRecordChangedEvent.
    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent event) {
        sendStateChanged();
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent event) {
        sendStateChanged();
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent event) {
        sendStateChanged();
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged event) {
        sendStateChanged();
    }
}
