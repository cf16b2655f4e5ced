/*
 * Immutable event holding one int provider code; the value is kept as passed, unchecked.
 */
package com.dralatec.highway.events.intg;

public class HGetContactsStartedEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HGetContactsStartedEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
