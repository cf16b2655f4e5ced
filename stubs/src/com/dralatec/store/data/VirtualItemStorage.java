// Stand-in for the maker's store module (outside code): balances of virtual items, kept in the core KeyValueStorage.
package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

public abstract class VirtualItemStorage {

    private final String keyPrefix;

    protected VirtualItemStorage(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    protected String key(String itemId, String what) {
        return keyPrefix + itemId + "." + what;
    }

    public int getBalance(String itemId) {
        String v = KeyValueStorage.getValue(key(itemId, "balance"));
        return v == null ? 0 : Integer.parseInt(v);
    }

    /** Sets the balance and posts the balance-changed event; returns the new balance. */
    public int setBalance(String itemId, int balance) {
        return setBalance(itemId, balance, true);
    }

    public synchronized int setBalance(String itemId, int balance, boolean notify) {
        int old = getBalance(itemId);
        KeyValueStorage.setValue(key(itemId, "balance"), String.valueOf(balance));
        if (notify) {
            postBalanceChange(itemId, balance, balance - old);
        }
        return balance;
    }

    /** Adds amount (may be negative) to the balance and posts the balance-changed event; returns the new balance. */
    public synchronized int add(String itemId, int amount) {
        return setBalance(itemId, getBalance(itemId) + amount, true);
    }

    protected abstract void postBalanceChange(String itemId, int balance, int amountAdded);
}
