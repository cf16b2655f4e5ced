// Stand-in for the maker's store module (outside code): store event MarketPurchaseCancelledEvent, posted on the core bus.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketPurchaseCancelledEvent {

    private final PurchasableVirtualItem purchasableVirtualItem;

    public MarketPurchaseCancelledEvent(PurchasableVirtualItem purchasableVirtualItem) {
        this.purchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return purchasableVirtualItem;
    }
}
