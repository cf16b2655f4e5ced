/*
 * Immutable event holding an int provider code and an int social action type, both set once.
 */
package com.dralatec.highway.events.intg;

public class HSocialActionCancelledEvent extends HighwayIntegrationEvent {
    private final int provider;
    private final int socialActionType;

    /**
     * Both arguments are ints, so swapping them compiles without error.
     */
    public HSocialActionCancelledEvent(int provider, int socialActionType) {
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
