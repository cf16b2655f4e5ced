/*
 * Immutable snapshot of one level ending: the level id, whether it was completed, two play
 * counters and three durations. The constructor sets every field once, and the getters return them
 * unchanged, so the event reports exactly what the caller computed.
 */
package com.dralatec.highway.events.intg;

public class HLevelEndedEvent extends HighwayIntegrationEvent {
    private final String levelId;
    private final boolean completed;
    /**
     * The two counters are stored independently; nothing here checks their relation to each other.
     */
    private final int timesPlayed;
    private final int timesStarted;
    /**
     * The durations are plain longs in whatever unit the caller used; nothing here converts them.
     */
    private final long duration;
    private final long fastestDuration;
    private final long slowestDuration;

    /**
     * Seven positional arguments; the three longs share a type, so swapping duration with
     * fastestDuration or slowestDuration compiles and goes unnoticed.
     */
    public HLevelEndedEvent(String levelId, boolean completed, int timesPlayed, int timesStarted, long duration, long fastestDuration, long slowestDuration) {
        this.levelId = levelId;
        this.completed = completed;
        this.timesPlayed = timesPlayed;
        this.timesStarted = timesStarted;
        this.duration = duration;
        this.fastestDuration = fastestDuration;
        this.slowestDuration = slowestDuration;
    }

    public String getLevelId() {
        return levelId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getTimesPlayed() {
        return timesPlayed;
    }

    public int getTimesStarted() {
        return timesStarted;
    }

    public long getDuration() {
        return duration;
    }

    public long getFastestDuration() {
        return fastestDuration;
    }

    public long getSlowestDuration() {
        return slowestDuration;
    }
}
