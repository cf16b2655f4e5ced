/*
 * Immutable event holding the int provider code together with the profile id and email it was
 * given. Both strings are stored as passed and may be null; nothing checks them.
 */
package com.dralatec.highway.events.intg;

public class HLoginFinishedEvent extends HighwayIntegrationEvent {
    private final int provider;
    private final String profileId;
    private final String email;

    public HLoginFinishedEvent(int provider, String profileId, String email) {
        this.provider = provider;
        this.profileId = profileId;
        this.email = email;
    }

    public int getProvider() {
        return provider;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getEmail() {
        return email;
    }
}
