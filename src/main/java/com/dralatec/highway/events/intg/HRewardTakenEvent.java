/*
 * Immutable event with the same four fields as the given event: reward id, last given time, times
 * given and lastSeqIdxGiven.
 */
package com.dralatec.highway.events.intg;

public class HRewardTakenEvent extends HighwayIntegrationEvent {
    private final String rewardId;
    /**
     * Taken from the caller unchanged; the unit is whatever the caller used.
     */
    private final long lastGivenTime;
    private final int timesGiven;
    private final int lastSeqIdxGiven;

    public HRewardTakenEvent(String rewardId, long lastGivenTime, int timesGiven, int lastSeqIdxGiven) {
        this.rewardId = rewardId;
        this.lastGivenTime = lastGivenTime;
        this.timesGiven = timesGiven;
        this.lastSeqIdxGiven = lastSeqIdxGiven;
    }

    public String getRewardId() {
        return rewardId;
    }

    public long getLastGivenTime() {
        return lastGivenTime;
    }

    public int getTimesGiven() {
        return timesGiven;
    }

    public int getLastSeqIdxGiven() {
        return lastSeqIdxGiven;
    }
}
