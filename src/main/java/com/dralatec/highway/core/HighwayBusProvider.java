package com.dralatec.highway.core;

/**
 * Used to provide access to the event bus ({@code com.squareup.otto.Bus}).
 *
 */
public final class HighwayBusProvider {
    private static final HighwayBus bus = new HighwayBus();

    private HighwayBusProvider() {
        // No instances.
    }

    public static HighwayBus getInstance() {
        return bus;
    }
}
