/*
 * Immutable snapshot of one level starting: its id, two play counters and the fastest and slowest
 * durations, all fixed by the constructor.
 */
package com.dralatec.highway.events.intg;

public class HLevelStartedEvent extends HighwayIntegrationEvent {
    private final String levelId;
    private final int timesPlayed;
    private final int timesStarted;
    /**
     * Unlike the ended event, there is no current duration or completed flag here.
     */
    private final long fastestDuration;
    private final long slowestDuration;

    /**
     * Two ints then two longs; swapping either pair compiles without error, so argument order
     * matters.
     */
    public HLevelStartedEvent(String levelId, int timesPlayed, int timesStarted, long fastestDuration, long slowestDuration) {
        this.levelId = levelId;
        this.timesPlayed = timesPlayed;
        this.timesStarted = timesStarted;
        this.fastestDuration = fastestDuration;
        this.slowestDuration = slowestDuration;
    }

    public String getLevelId() {
        return levelId;
    }

    public int getTimesPlayed() {
        return timesPlayed;
    }

    public int getTimesStarted() {
        return timesStarted;
    }

    public long getFastestDuration() {
        return fastestDuration;
    }

    public long getSlowestDuration() {
        return slowestDuration;
    }
}
