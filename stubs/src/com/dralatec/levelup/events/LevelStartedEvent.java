// Stand-in for the level-up module (outside code): event posted on the core bus when a level starts.
package com.dralatec.levelup.events;

public class LevelStartedEvent {

    public final String LevelId;

    public LevelStartedEvent(String levelId) {
        LevelId = levelId;
    }
}
