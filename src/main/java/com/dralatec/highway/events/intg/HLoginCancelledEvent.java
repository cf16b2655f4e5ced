/*
 * Immutable event holding the int provider code passed in, stored unchecked.
 */
package com.dralatec.highway.events.intg;

public class HLoginCancelledEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HLoginCancelledEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
