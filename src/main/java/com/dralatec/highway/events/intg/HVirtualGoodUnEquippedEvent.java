/*
 * Immutable event holding one good item id, kept exactly as given, null included.
 */
package com.dralatec.highway.events.intg;

public class HVirtualGoodUnEquippedEvent extends HighwayIntegrationEvent {
    private final String goodItemId;

    public HVirtualGoodUnEquippedEvent(String goodItemId) {
        this.goodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return goodItemId;
    }
}
