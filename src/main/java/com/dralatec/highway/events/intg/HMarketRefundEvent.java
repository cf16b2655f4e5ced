/*
 * Immutable event holding one item id, stored as passed with no check.
 */
package com.dralatec.highway.events.intg;

public class HMarketRefundEvent extends HighwayIntegrationEvent {
    private final String itemId;

    public HMarketRefundEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
