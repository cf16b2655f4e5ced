/*
 * Immutable event holding one good item id, stored as passed, null included.
 */
package com.dralatec.highway.events.intg;

public class HVirtualGoodEquippedEvent extends HighwayIntegrationEvent {
    private final String goodItemId;

    public HVirtualGoodEquippedEvent(String goodItemId) {
        this.goodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return goodItemId;
    }
}
