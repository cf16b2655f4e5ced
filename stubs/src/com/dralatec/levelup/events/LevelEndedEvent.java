// Stand-in for the level-up module (outside code): event posted on the core bus when a level ends.
package com.dralatec.levelup.events;

public class LevelEndedEvent {

    public final String LevelId;

    public LevelEndedEvent(String levelId) {
        LevelId = levelId;
    }
}
