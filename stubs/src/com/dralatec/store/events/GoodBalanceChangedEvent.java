// Stand-in for the maker's store module (outside code): store event GoodBalanceChangedEvent, posted on the core bus.
package com.dralatec.store.events;

public class GoodBalanceChangedEvent {

    private final String goodItemId;
    private final int balance;
    private final int amountAdded;

    public GoodBalanceChangedEvent(String goodItemId, int balance, int amountAdded) {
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
