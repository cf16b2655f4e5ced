// Stand-in for the maker's store module (outside code): store event MarketRefundEvent, posted on the core bus.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketRefundEvent {

    private final PurchasableVirtualItem purchasableVirtualItem;

    public MarketRefundEvent(PurchasableVirtualItem purchasableVirtualItem) {
        this.purchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return purchasableVirtualItem;
    }
}
