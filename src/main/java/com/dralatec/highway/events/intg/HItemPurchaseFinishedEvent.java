/*
 * Immutable event holding one item id, stored as passed with no check for null.
 */
package com.dralatec.highway.events.intg;

public class HItemPurchaseFinishedEvent extends HighwayIntegrationEvent {
    private final String itemId;

    public HItemPurchaseFinishedEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
