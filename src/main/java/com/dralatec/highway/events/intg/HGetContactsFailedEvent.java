/*
 * Immutable event holding the int provider code passed in; the code is stored unchecked.
 */
package com.dralatec.highway.events.intg;

public class HGetContactsFailedEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HGetContactsFailedEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
