// Stand-in for the level-up module (outside code): completion counts of missions.
package com.dralatec.levelup.data;

import com.dralatec.BusProvider;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;

public class MissionStorage {

    private static final String SECTION = "missions";

    public static boolean isCompleted(String missionId) {
        return getTimesCompleted(missionId) > 0;
    }

    public static int getTimesCompleted(String missionId) {
        return Progress.get(SECTION, missionId).optInt("timesCompleted");
    }

    /** Completing adds one completion; revoking takes one back. */
    public static void setCompleted(String missionId, boolean completed) {
        int times = getTimesCompleted(missionId);
        Progress.put(SECTION, missionId, "timesCompleted", completed ? times + 1 : Math.max(0, times - 1));
        BusProvider.getInstance().post(completed
                ? new MissionCompletedEvent(missionId)
                : new MissionCompletionRevokedEvent(missionId));
    }
}
