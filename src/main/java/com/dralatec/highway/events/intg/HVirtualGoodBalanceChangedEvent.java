/*
 * Immutable record of one virtual good balance change: the good's item id, the resulting balance
 * and the amount added.
 */
package com.dralatec.highway.events.intg;

public class HVirtualGoodBalanceChangedEvent extends HighwayIntegrationEvent {
    private final String goodItemId;
    private final int balance;
    /**
     * Stored separately from balance; nothing here checks that the two agree.
     */
    private final int amountAdded;

    public HVirtualGoodBalanceChangedEvent(String goodItemId, int balance, int amountAdded) {
        this.goodItemId = goodItemId;
        this.balance = balance;
        this.amountAdded = amountAdded;
    }

    public String getGoodItemId() {
        return goodItemId;
    }

    public int getBalance() {
        return balance;
    }

    public int getAmountAdded() {
        return amountAdded;
    }
}
