/*
 * Immutable event for a mission, holding its id, a completed flag and a completion count, all
 * fixed by the constructor.
 */
package com.dralatec.highway.events.intg;

public class HMissionCompletedEvent extends HighwayIntegrationEvent {
    private final String missionId;
    /**
     * Passed in rather than implied by the event type, and set independently of timesCompleted.
     */
    private final boolean completed;
    private final int timesCompleted;

    public HMissionCompletedEvent(String missionId, boolean completed, int timesCompleted) {
        this.missionId = missionId;
        this.completed = completed;
        this.timesCompleted = timesCompleted;
    }

    public String getMissionId() {
        return missionId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getTimesCompleted() {
        return timesCompleted;
    }
}
