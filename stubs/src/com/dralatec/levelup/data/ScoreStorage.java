// Stand-in for the level-up module (outside code): latest and record values of scores (higher is better).
package com.dralatec.levelup.data;

import com.dralatec.BusProvider;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;

import org.json.JSONObject;

public class ScoreStorage {

    private static final String SECTION = "scores";

    public static double getLatestScore(String scoreId) {
        return Progress.get(SECTION, scoreId).optDouble("latest", 0);
    }

    public static double getRecordScore(String scoreId) {
        return Progress.get(SECTION, scoreId).optDouble("record", 0);
    }

    /** Records a new latest value; one above the record (or the first) becomes the record too. */
    public static void setLatestScore(String scoreId, double value) {
        JSONObject score = Progress.get(SECTION, scoreId);
        boolean record = !score.has("record") || value > score.optDouble("record");
        Progress.put(SECTION, scoreId, "latest", value, "record", record ? value : score.optDouble("record"));
        BusProvider.getInstance().post(new LatestScoreChangedEvent(scoreId));
        if (record) {
            BusProvider.getInstance().post(new ScoreRecordChangedEvent(scoreId));
        }
    }
}
