/*
 * Immutable event pairing a score id with its record value as a double, both fixed at
 * construction.
 */
package com.dralatec.highway.events.intg;

public class HScoreRecordChangedEvent extends HighwayIntegrationEvent {
    private final String scoreId;
    private final double recordScore;

    public HScoreRecordChangedEvent(String scoreId, double recordScore) {
        this.scoreId = scoreId;
        this.recordScore = recordScore;
    }

    public String getScoreId() {
        return scoreId;
    }

    public double getRecordScore() {
        return recordScore;
    }
}
