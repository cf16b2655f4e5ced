// Stand-in for the maker's store module (outside code): store event MarketPurchaseStartedEvent, posted on the core bus.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketPurchaseStartedEvent {

    private final PurchasableVirtualItem purchasableVirtualItem;
    private final boolean fraudProtection;

    public MarketPurchaseStartedEvent(PurchasableVirtualItem purchasableVirtualItem, boolean fraudProtection) {
        this.purchasableVirtualItem = purchasableVirtualItem;
        this.fraudProtection = fraudProtection;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return purchasableVirtualItem;
    }

    public boolean isFraudProtection() {
        return fraudProtection;
    }
}
