// Stand-in for the maker's store module (outside code): access to the store's storages.
package com.dralatec.store.data;

public class StorageManager {

    private static final VirtualCurrencyStorage CURRENCIES = new VirtualCurrencyStorage();
    private static final VirtualGoodsStorage GOODS = new VirtualGoodsStorage();

    public static VirtualCurrencyStorage getVirtualCurrencyStorage() {
        return CURRENCIES;
    }

    public static VirtualGoodsStorage getVirtualGoodsStorage() {
        return GOODS;
    }
}
