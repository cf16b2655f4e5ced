// Stand-in for the maker's store module (outside code): an item bought with real money on the market.
package com.dralatec.store.purchaseTypes;

import com.dralatec.store.domain.MarketItem;

public class PurchaseWithMarket extends PurchaseType {

    private final MarketItem marketItem;

    public PurchaseWithMarket(MarketItem marketItem) {
        this.marketItem = marketItem;
    }

    public MarketItem getMarketItem() {
        return marketItem;
    }
}
