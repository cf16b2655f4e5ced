/*
 * Immutable event pairing a world id with an inner world id, both stored as passed and read back
 * through two getters.
 */
package com.dralatec.highway.events.intg;

public class HLastCompletedInnerWorldChanged extends HighwayIntegrationEvent {
    private final String worldId;
    private final String innerWorldId;

    public HLastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        this.worldId = worldId;
        this.innerWorldId = innerWorldId;
    }

    public String getWorldId() {
        return worldId;
    }

    /**
     * Returns the innerWorldId field; the getter name differs from the field name.
     */
    public String getLastCompletedInnerWorld() {
        return innerWorldId;
    }
}
