/*
 * Immutable event holding the int provider code given to the constructor, stored without any
 * check.
 */
package com.dralatec.highway.events.intg;

public class HGetContactsFinishedEvent extends HighwayIntegrationEvent {
    private final int provider;

    public HGetContactsFinishedEvent(int provider) {
        this.provider = provider;
    }

    public int getProvider() {
        return provider;
    }
}
