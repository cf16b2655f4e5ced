/*
 * Immutable record of one currency balance change: the currency item id, the resulting balance and
 * the amount added, all set once by the constructor.
 */
package com.dralatec.highway.events.intg;

public class HCurrencyBalanceChangedEvent extends HighwayIntegrationEvent {
    private final String currencyItemId;
    private final int balance;
    /**
     * Stored separately from balance; nothing here checks that the two agree.
     */
    private final int amountAdded;

    public HCurrencyBalanceChangedEvent(String currencyItemId, int balance, int amountAdded) {
        this.currencyItemId = currencyItemId;
        this.balance = balance;
        this.amountAdded = amountAdded;
    }

    public String getCurrencyItemId() {
        return currencyItemId;
    }

    public int getBalance() {
        return balance;
    }

    public int getAmountAdded() {
        return amountAdded;
    }
}
