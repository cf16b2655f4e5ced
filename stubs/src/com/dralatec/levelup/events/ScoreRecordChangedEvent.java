// Stand-in for the level-up module (outside code): event posted on the core bus when a score's record changes.
package com.dralatec.levelup.events;

public class ScoreRecordChangedEvent {

    public final String ScoreId;

    public ScoreRecordChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
