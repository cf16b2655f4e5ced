/*
 * Immutable event pairing a world id with a reward id; both are stored as passed.
 */
package com.dralatec.highway.events.intg;

public class HWorldAssignedRewardEvent extends HighwayIntegrationEvent {
    private final String worldId;
    private final String rewardId;

    public HWorldAssignedRewardEvent(String worldId, String rewardId) {
        this.worldId = worldId;
        this.rewardId = rewardId;
    }

    public String getWorldId() {
        return worldId;
    }

    public String getRewardId() {
        return rewardId;
    }
}
