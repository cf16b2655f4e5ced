/*
 * Immutable event holding one int provider code, stored unchecked at construction.
 */
package com.dralatec.highway.events.intg;

public class HLogoutFinishedEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HLogoutFinishedEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
