/*
 * Immutable event pairing an int provider code with a profile id; both are stored as passed.
 */
package com.dralatec.highway.events.intg;

public class HUserProfileUpdatedEvent extends HighwayIntegrationEvent {
    private final int provider;
    private final String profileId;

    public HUserProfileUpdatedEvent(int provider, String profileId) {
        this.provider = provider;
        this.profileId = profileId;
    }

    public int getProvider() {
        return provider;
    }

    public String getProfileId() {
        return profileId;
    }
}
