// Stand-in for the maker's store module (outside code): a virtual good that can be equipped.
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.purchaseTypes.PurchaseType;

public class EquippableVG extends VirtualGood {

    public EquippableVG(String itemId, String name, PurchaseType purchaseType) {
        super(itemId, name, purchaseType);
    }
}
