// Stand-in for the level-up module (outside code): completion, assigned reward and inner-world progress of worlds (levels are worlds too).
package com.dralatec.levelup.data;

import com.dralatec.BusProvider;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;

public class WorldStorage {

    private static final String SECTION = "worlds";

    public static boolean isCompleted(String worldId) {
        return Progress.get(SECTION, worldId).optBoolean("completed");
    }

    /** The id of the reward assigned to the world, "" when none. */
    public static String getAssignedReward(String worldId) {
        return Progress.get(SECTION, worldId).optString("assignedReward");
    }

    public static void setCompleted(String worldId, boolean completed) {
        Progress.put(SECTION, worldId, "completed", completed);
        if (completed) {
            BusProvider.getInstance().post(new WorldCompletedEvent(worldId));
        }
    }

    public static void setReward(String worldId, String rewardId) {
        Progress.put(SECTION, worldId, "assignedReward", rewardId);
        BusProvider.getInstance().post(new WorldAssignedRewardEvent(worldId));
    }

    public static void setLastCompletedInnerWorld(String worldId, String innerWorldId) {
        Progress.put(SECTION, worldId, "lastCompletedInnerWorld", innerWorldId);
        BusProvider.getInstance().post(new LastCompletedInnerWorldChanged(worldId, innerWorldId));
    }
}
