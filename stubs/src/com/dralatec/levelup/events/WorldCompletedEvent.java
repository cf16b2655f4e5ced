// Stand-in for the level-up module (outside code): event posted on the core bus when a world (or level) is completed.
package com.dralatec.levelup.events;

public class WorldCompletedEvent {

    public final String WorldId;

    public WorldCompletedEvent(String worldId) {
        WorldId = worldId;
    }
}
