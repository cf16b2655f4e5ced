// Stand-in for the maker's store module (outside code): a virtual good of the economy.
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.domain.PurchasableVirtualItem;
import com.dralatec.store.purchaseTypes.PurchaseType;

public class VirtualGood extends PurchasableVirtualItem {

    public VirtualGood(String itemId, String name, PurchaseType purchaseType) {
        super(itemId, name, purchaseType);
    }
}
