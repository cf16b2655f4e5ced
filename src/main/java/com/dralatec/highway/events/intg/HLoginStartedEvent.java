/*
 * Immutable event holding one int provider code, stored without any check.
 */
package com.dralatec.highway.events.intg;

public class HLoginStartedEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HLoginStartedEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
