// Stand-in for the level-up module (outside code): event posted on the core bus when a score's latest value changes.
package com.dralatec.levelup.events;

public class LatestScoreChangedEvent {

    public final String ScoreId;

    public LatestScoreChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
