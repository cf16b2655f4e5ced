/*
 * Immutable event for a market purchase starting, holding the item id and a fraud protection flag;
 * the store name is always null.
 */
package com.dralatec.highway.events.intg;

public class HMarketPurchaseStartedEvent extends HighwayIntegrationEvent {
    // Components pass no store name; the handler leaves it out while null.
    private final String storeName = null;
    private final String itemId;
    /**
     * Taken as given from the constructor; no default is applied.
     */
    private final boolean fraudProtection;

    public HMarketPurchaseStartedEvent(String itemId, boolean fraudProtection) {
        this.itemId = itemId;
        this.fraudProtection = fraudProtection;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isFraudProtection() {
        return fraudProtection;
    }
}
