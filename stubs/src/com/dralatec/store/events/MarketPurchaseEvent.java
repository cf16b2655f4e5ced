// Stand-in for the maker's store module (outside code): store event MarketPurchaseEvent, posted on the core bus when a market purchase went through.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketPurchaseEvent {

    public final PurchasableVirtualItem PurchasableVirtualItem;
    public final boolean IsRestored;

    public MarketPurchaseEvent(PurchasableVirtualItem purchasableVirtualItem, boolean isRestored) {
        PurchasableVirtualItem = purchasableVirtualItem;
        IsRestored = isRestored;
    }
}
