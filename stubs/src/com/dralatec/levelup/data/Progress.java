// Stand-in for the level-up module (outside code): its records of progress, kept in LevelUp's state document.
package com.dralatec.levelup.data;

import com.dralatec.levelup.LevelUp;

import org.json.JSONException;
import org.json.JSONObject;

final class Progress {

    private Progress() {
    }

    /** The record of id in section ({} when absent). */
    static JSONObject get(String section, String id) {
        JSONObject records = LevelUp.getLevelUpState().optJSONObject(section);
        JSONObject record = records == null ? null : records.optJSONObject(id);
        return record == null ? new JSONObject() : record;
    }

    /** Sets fields of the record of id in section, given as name, value, name, value... */
    static void put(String section, String id, Object... fieldsAndValues) {
        synchronized (LevelUp.class) {
            JSONObject state = LevelUp.getLevelUpState();
            try {
                JSONObject records = state.optJSONObject(section);
                if (records == null) {
                    records = new JSONObject();
                    state.put(section, records);
                }
                JSONObject record = records.optJSONObject(id);
                if (record == null) {
                    record = new JSONObject();
                    records.put(id, record);
                }
                for (int i = 0; i < fieldsAndValues.length; i += 2) {
                    record.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            LevelUp.resetLevelUpState(state);
        }
    }
}
