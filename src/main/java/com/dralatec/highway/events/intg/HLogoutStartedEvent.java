/*
 * Immutable event holding the int provider code given to its constructor.
 */
package com.dralatec.highway.events.intg;

public class HLogoutStartedEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HLogoutStartedEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
