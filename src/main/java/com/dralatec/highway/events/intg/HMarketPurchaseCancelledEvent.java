package com.dralatec.highway.events.intg;

public class HMarketPurchaseCancelledEvent extends HighwayIntegrationEvent {
    // Components pass no store name; the handler leaves it out while null.
    private final String storeName = null;
    private final String itemId;

    public HMarketPurchaseCancelledEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getItemId() {
        return itemId;
    }
}
