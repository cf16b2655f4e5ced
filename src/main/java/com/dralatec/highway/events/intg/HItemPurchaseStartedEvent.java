/*
 * Immutable event holding one item id, kept as given; nothing checks it for null.
 */
package com.dralatec.highway.events.intg;

public class HItemPurchaseStartedEvent extends HighwayIntegrationEvent {
    private final String itemId;

    public HItemPurchaseStartedEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
