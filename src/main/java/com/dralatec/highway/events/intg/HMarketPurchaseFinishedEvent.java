/*
 * Immutable record of a finished market purchase: the item id, the product id, the market price in
 * micros with its currency code, and a default price as a double. The constructor fixes all five,
 * and the store name is always null.
 */
package com.dralatec.highway.events.intg;

public class HMarketPurchaseFinishedEvent extends HighwayIntegrationEvent {
    // Components pass no store name; the handler leaves it out while null.
    private final String storeName = null;
    private final String itemId;
    private final String productId;
    /**
     * A long in micros, i.e. millionths of a unit: 1990000 stands for 1.99 in marketCurrencyCode;
     * nothing here converts it.
     */
    private final long marketPriceMicros;
    private final String marketCurrencyCode;
    /**
     * A double kept apart from marketPriceMicros; the two are not checked against each other.
     */
    private final double defaultPrice;

    /**
     * itemId and productId are both Strings, so passing them in swapped order compiles without
     * error.
     */
    public HMarketPurchaseFinishedEvent(String itemId, String productId, long marketPriceMicros, String marketCurrencyCode, double defaultPrice) {
        this.itemId = itemId;
        this.productId = productId;
        this.marketPriceMicros = marketPriceMicros;
        this.marketCurrencyCode = marketCurrencyCode;
        this.defaultPrice = defaultPrice;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getItemId() {
        return itemId;
    }

    public String getProductId() {
        return productId;
    }

    public long getMarketPriceMicros() {
        return marketPriceMicros;
    }

    public String getMarketCurrencyCode() {
        return marketCurrencyCode;
    }

    public double getDefaultPrice() {
        return defaultPrice;
    }
}
