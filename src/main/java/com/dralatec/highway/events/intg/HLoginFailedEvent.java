/*
 * Immutable event holding one int provider code, kept exactly as given.
 */
package com.dralatec.highway.events.intg;

public class HLoginFailedEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HLoginFailedEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
