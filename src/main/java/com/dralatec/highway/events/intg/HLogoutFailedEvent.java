/*
 * Immutable event holding the int provider code passed in, kept as given.
 */
package com.dralatec.highway.events.intg;

public class HLogoutFailedEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HLogoutFailedEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
