/*
 * Forwards level, world, mission, score and gate events to the highway bus and supplies the stored
 * level model as meta-data. setModelList decides whether meta-data is pending. buildMetaData,
 * reached through the base class's sendMetaDataThen, packs the stored model once a preference flag
 * says it is ready. The @Subscribe handlers run after setListening(true) registers the instance.
 * Each handler copies ids from the incoming event and reads the other fields from the storage
 * classes when the event is handled, so posted values reflect storage at that moment.
 */
package com.dralatec.highway.bridge.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.highway.events.intg.HGateClosedEvent;
import com.dralatec.highway.events.intg.HGateOpenedEvent;
import com.dralatec.highway.events.intg.HLastCompletedInnerWorldChanged;
import com.dralatec.highway.events.intg.HLatestScoreChangedEvent;
import com.dralatec.highway.events.intg.HLevelEndedEvent;
import com.dralatec.highway.events.intg.HLevelStartedEvent;
import com.dralatec.highway.events.intg.HLevelUpInitializedEvent;
import com.dralatec.highway.events.intg.HMissionCompletedEvent;
import com.dralatec.highway.events.intg.HMissionCompletionRevokedEvent;
import com.dralatec.highway.events.intg.HScoreRecordChangedEvent;
import com.dralatec.highway.events.intg.HWorldAssignedRewardEvent;
import com.dralatec.highway.events.intg.HWorldCompletedEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.MissionStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.GateClosedEvent;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpComponent extends HighwayComponent {

    @Override
    public void setModelList(List<String> models) {
        // Meta-data is pending only when the list holds this exact model name; any other list,
        // including an empty one, clears the flag, and a null list throws.
        if (models.contains("levelupModel")) {
            this.m_hasMetaData = true;
        } else {
            this.m_hasMetaData = false;
        }
    }

    @Override
    public void registerVersion() {
        HighwayBridgeUtils.addVersionToHighway("lv", LevelUp.class.getName());
    }

    @Override
    protected JSONObject buildMetaData() {
        JSONObject result = null;

        // A null value here makes the method return null below.
        String deobfStorageValue = KeyValueStorage.getValue("dralatec.levelup.model");
        SharedPreferences prefs;
        try {
            prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);

            // Defaults to false, so a missing preference counts as not ready.
            boolean isHWMetaLevelUp = prefs.getBoolean("com.dralatec.HWMetaLevelUp", false);

            // Both conditions are needed: the flag says a model should be sent and the value must
            // exist; otherwise null is returned and the base class clears its pending flag.
            if (!isHWMetaLevelUp || deobfStorageValue == null) {
                return result;
            }
        } catch (Exception e) {
            DralatecUtils.LogError("DRALATEC/LevelUpHighwayComponent", "Something happen when tried to get levelup " +
                    "initialization status for HW. error: " + e.getMessage());
            return result;
        }

        // ok. it's initialized so let's send to grow
        SharedPreferences.Editor edit = prefs.edit();
        // The flag is cleared before the JSON is built and sent, with commit writing it
        // synchronously, so later calls return null until something sets the flag again.
        edit.putBoolean("com.dralatec.HWMetaLevelUp", false);
        edit.commit();

        result = new JSONObject();
        try {
            // For example, a stored value {"a":1} yields {"levelupModel":{"a":1}}; if the string
            // is not valid JSON the error is logged and an empty object, not null, is returned.
            result.put("levelupModel", new JSONObject(deobfStorageValue));
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC/LevelUpHighwayComponent", "Unexpected error while trying to put " +
                    "meta-data into json object.");
        }

        return result;
    }

    @Subscribe
    public void onGateClosedEvent(final GateClosedEvent event) {
        this.postEvent(new HGateClosedEvent(event.GateId));
    }

    @Subscribe
    public void onGateOpenedEvent(final GateOpenedEvent event) {
        this.postEvent(new HGateOpenedEvent(event.GateId));
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(final LastCompletedInnerWorldChanged event) {
        this.postEvent(new HLastCompletedInnerWorldChanged(event.WorldId, event.InnerWorldId));
    }

    @Subscribe
    public void onLatestScoreChangedEvent(final LatestScoreChangedEvent event) {
        // The latest score is read from storage; the event supplies only the score id.
        this.postEvent(new HLatestScoreChangedEvent(
                event.ScoreId,
                ScoreStorage.getLatestScore(event.ScoreId)));
    }

    @Subscribe
    public void onLevelEndedEvent(final LevelEndedEvent event) {
        // Completion is looked up in WorldStorage using the level id, alongside play counts and
        // last, fastest and slowest durations from LevelStorage.
        this.postEvent(new HLevelEndedEvent(
                event.LevelId,
                WorldStorage.isCompleted(event.LevelId),
                LevelStorage.getTimesPlayed(event.LevelId),
                LevelStorage.getTimesStarted(event.LevelId),
                LevelStorage.getLastDurationMillis(event.LevelId),
                LevelStorage.getFastestDurationMillis(event.LevelId),
                LevelStorage.getSlowestDurationMillis(event.LevelId)));
    }

    @Subscribe
    public void onLevelStartedEvent(final LevelStartedEvent event) {
        // Unlike the ended event, no completion flag or last duration is sent at start.
        this.postEvent(new HLevelStartedEvent(
                event.LevelId,
                LevelStorage.getTimesPlayed(event.LevelId),
                LevelStorage.getTimesStarted(event.LevelId),
                LevelStorage.getFastestDurationMillis(event.LevelId),
                LevelStorage.getSlowestDurationMillis(event.LevelId)));
    }

    @Subscribe
    public void onLevelUpInitializedEvent(final LevelUpInitializedEvent event) {
        this.postEvent(new HLevelUpInitializedEvent());
    }

    @Subscribe
    public void onMissionCompletedEvent(final MissionCompletedEvent event) {
        // Both mission handlers send the same fields, so a revoke carries the completion state and
        // count read from storage when it is handled.
        this.postEvent(new HMissionCompletedEvent(
                event.MissionId,
                MissionStorage.isCompleted(event.MissionId),
                MissionStorage.getTimesCompleted(event.MissionId)));
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(final MissionCompletionRevokedEvent event) {
        this.postEvent(new HMissionCompletionRevokedEvent(
                event.MissionId,
                MissionStorage.isCompleted(event.MissionId),
                MissionStorage.getTimesCompleted(event.MissionId)));
    }

    @Subscribe
    public void onScoreRecordChangedEvent(final ScoreRecordChangedEvent event) {
        this.postEvent(new HScoreRecordChangedEvent(
                event.ScoreId,
                ScoreStorage.getRecordScore(event.ScoreId)));
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(final WorldAssignedRewardEvent event) {
        // The reward currently assigned to the world is read from storage; the event supplies only
        // the world id.
        this.postEvent(new HWorldAssignedRewardEvent(
                event.WorldId,
                WorldStorage.getAssignedReward(event.WorldId)));
    }

    @Subscribe
    public void onWorldCompletedEvent(final WorldCompletedEvent event) {
        this.postEvent(new HWorldCompletedEvent(
                event.WorldId,
                WorldStorage.isCompleted(event.WorldId)));
    }
}
