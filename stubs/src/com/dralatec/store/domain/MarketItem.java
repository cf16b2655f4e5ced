// Stand-in for the maker's store module (outside code): the market product behind a purchasable item.
package com.dralatec.store.domain;

public class MarketItem {

    private final String productId;
    private final double price;
    private final String marketCurrencyCode;

    public MarketItem(String productId, double price, String marketCurrencyCode) {
        this.productId = productId;
        this.price = price;
        this.marketCurrencyCode = marketCurrencyCode;
    }

    public String getProductId() {
        return productId;
    }

    public double getPrice() {
        return price;
    }

    public long getMarketPriceMicros() {
        return Math.round(price * 1000000d);
    }

    public String getMarketCurrencyCode() {
        return marketCurrencyCode;
    }
}
