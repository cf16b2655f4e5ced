/*
 * Immutable event holding an int provider code and an int social action type.
 */
package com.dralatec.highway.events.intg;

public class HSocialActionStartedEvent extends HighwayIntegrationEvent {
    private final int provider;
    private final int socialActionType;

    /**
     * Two int arguments in a fixed order; a swap would compile unnoticed.
     */
    public HSocialActionStartedEvent(int provider, int socialActionType) {
        this.provider = provider;
        this.socialActionType = socialActionType;
    }

    public int getProvider() {
        return provider;
    }

    public int getSocialActionType() {
        return socialActionType;
    }
}
