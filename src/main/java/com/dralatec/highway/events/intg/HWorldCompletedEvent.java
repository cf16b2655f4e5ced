/*
 * Immutable event holding a world id and a completed flag, both set once.
 */
package com.dralatec.highway.events.intg;

public class HWorldCompletedEvent extends HighwayIntegrationEvent {
    private final String worldId;
    private final boolean completed;

    public HWorldCompletedEvent(String worldId, boolean completed) {
        this.worldId = worldId;
        this.completed = completed;
    }

    public String getWorldId() {
        return worldId;
    }

    public boolean isCompleted() {
        return completed;
    }
}
