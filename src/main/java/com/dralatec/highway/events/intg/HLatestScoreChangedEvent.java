/*
 * Immutable event pairing a score id with its latest value as a double; both are fixed at
 * construction and never change.
 */
package com.dralatec.highway.events.intg;

public class HLatestScoreChangedEvent extends HighwayIntegrationEvent {
    private final String scoreId;
    private final double latestScore;

    public HLatestScoreChangedEvent(String scoreId, double latestScore) {
        this.scoreId = scoreId;
        this.latestScore = latestScore;
    }

    public String getScoreId() {
        return scoreId;
    }

    public double getLatestScore() {
        return latestScore;
    }
}
