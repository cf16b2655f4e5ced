package com.dralatec.sync.store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What GrowSync, MetaDataSyncer and StateSyncer ask of every sync component. Meta-data: the
 * component adds its last applied model version to the hotlanes/meta request and applies its entry
 * of the response. State: the component puts and applies its own top-level key of the state JSON
 * and answers for "sync." + that key in the server's list of needed keys.
 */
public interface ISyncComponent {

    enum SyncResult {
        FAILED,
        FINISHED_UPDATED,
        FINISHED_NOT_UPDATED
    }

    /** Called once by GrowSync after all components are added; ends in checkComponentsReady. */
    void initialize();

    void shutdown();

    String getName();

    /** A disabled component is left out of the meta-data readiness check. */
    boolean isDisabled();

    /** True while the component can't apply its part of this meta-data yet. */
    boolean isNotReadyFor(JSONObject metaData);

    SyncResult updateMetaData(JSONObject metaData);

    /** Called after updateMetaData returned FINISHED_UPDATED. */
    void onMetaDataUpdated();

    void addRequestData(JSONObject body) throws JSONException;

    SyncResult applyState(JSONObject state);

    /** True when the server's needed keys ask for this component's state (or it has none). */
    boolean acceptsNeeded(JSONArray needed);

    void putNeededState(JSONArray needed, JSONObject out);

    void putCurrentState(JSONObject state);

    void clearState();
}
