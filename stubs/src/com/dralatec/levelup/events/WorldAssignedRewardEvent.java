// Stand-in for the level-up module (outside code): event posted on the core bus when a reward is assigned to a world.
package com.dralatec.levelup.events;

public class WorldAssignedRewardEvent {

    public final String WorldId;

    public WorldAssignedRewardEvent(String worldId) {
        WorldId = worldId;
    }
}
