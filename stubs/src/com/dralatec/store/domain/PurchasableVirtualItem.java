// Stand-in for the maker's store module (outside code): a virtual item that can be bought.
package com.dralatec.store.domain;

import com.dralatec.store.purchaseTypes.PurchaseType;

public abstract class PurchasableVirtualItem {

    private final String itemId;
    private final String name;
    private final PurchaseType purchaseType;

    protected PurchasableVirtualItem(String itemId, String name, PurchaseType purchaseType) {
        this.itemId = itemId;
        this.name = name;
        this.purchaseType = purchaseType;
    }

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    /** Null when the economy names no way to buy the item. */
    public PurchaseType getPurchaseType() {
        return purchaseType;
    }
}
