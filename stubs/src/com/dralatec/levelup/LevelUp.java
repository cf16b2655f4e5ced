// Stand-in for the level-up module (outside code): its entry point, version, stored model and progress state.
package com.dralatec.levelup;

import android.content.Context;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.events.LevelUpInitializedEvent;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The model is kept under "dralatec.levelup.model"; the progress state is one document
 * {section: {id: {field: value}}} (sections "levels", "worlds", "missions", "scores") under
 * "dralatec.levelup.state", both in the core KeyValueStorage.
 */
public final class LevelUp {

    public static String VERSION = "1.0.0";

    private static final String MODEL_KEY = "dralatec.levelup.model";
    private static final String STATE_KEY = "dralatec.levelup.state";

    private LevelUp() {
    }

    /**
     * Starts the module after the core: keeps the game's model unless one is stored already (a
     * synced one wins), flags it for Highway (LevelUpComponent sends it as "levelupModel") and
     * posts LevelUpInitializedEvent.
     */
    public static void initialize(JSONObject model) {
        if (model != null && KeyValueStorage.getValue(MODEL_KEY) == null) {
            KeyValueStorage.setValue(MODEL_KEY, model.toString());
        }
        DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("com.dralatec.HWMetaLevelUp", true).commit();
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
    }

    /** A copy of the whole progress state ({} when nothing was recorded). */
    public static synchronized JSONObject getLevelUpState() {
        String value = KeyValueStorage.getValue(STATE_KEY);
        try {
            return value == null ? new JSONObject() : new JSONObject(value);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Replaces the whole progress state; refused (false) unless every section is an object. */
    public static synchronized boolean resetLevelUpState(JSONObject state) {
        if (state == null) {
            return false;
        }
        for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
            if (state.optJSONObject(keys.next()) == null) {
                return false;
            }
        }
        KeyValueStorage.setValue(STATE_KEY, state.toString());
        return true;
    }
}
