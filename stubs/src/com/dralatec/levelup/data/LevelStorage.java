// Stand-in for the level-up module (outside code): play counts and durations of levels.
package com.dralatec.levelup.data;

import com.dralatec.BusProvider;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;

import org.json.JSONObject;

public class LevelStorage {

    private static final String SECTION = "levels";

    public static int getTimesPlayed(String levelId) {
        return Progress.get(SECTION, levelId).optInt("timesPlayed");
    }

    public static int getTimesStarted(String levelId) {
        return Progress.get(SECTION, levelId).optInt("timesStarted");
    }

    public static long getLastDurationMillis(String levelId) {
        return Progress.get(SECTION, levelId).optLong("lastDuration");
    }

    public static long getFastestDurationMillis(String levelId) {
        return Progress.get(SECTION, levelId).optLong("fastestDuration");
    }

    public static long getSlowestDurationMillis(String levelId) {
        return Progress.get(SECTION, levelId).optLong("slowestDuration");
    }

    public static void start(String levelId) {
        Progress.put(SECTION, levelId, "timesStarted", getTimesStarted(levelId) + 1);
        BusProvider.getInstance().post(new LevelStartedEvent(levelId));
    }

    /** Ends a play of the level; a completed level is also completed as a world. */
    public static void end(String levelId, long durationMillis, boolean completed) {
        JSONObject level = Progress.get(SECTION, levelId);
        boolean first = level.optInt("timesPlayed") == 0;
        Progress.put(SECTION, levelId,
                "timesPlayed", level.optInt("timesPlayed") + 1,
                "lastDuration", durationMillis,
                "fastestDuration", first ? durationMillis : Math.min(durationMillis, level.optLong("fastestDuration")),
                "slowestDuration", first ? durationMillis : Math.max(durationMillis, level.optLong("slowestDuration")));
        if (completed) {
            WorldStorage.setCompleted(levelId, true);
        }
        BusProvider.getInstance().post(new LevelEndedEvent(levelId));
    }
}
