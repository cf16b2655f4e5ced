// Stand-in for the maker's store module (outside code): a virtual currency of the economy.
package com.dralatec.store.domain.virtualCurrencies;

public class VirtualCurrency {

    private final String itemId;
    private final String name;

    public VirtualCurrency(String itemId, String name) {
        this.itemId = itemId;
        this.name = name;
    }

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }
}
