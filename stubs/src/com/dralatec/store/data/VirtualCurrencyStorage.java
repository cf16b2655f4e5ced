// Stand-in for the maker's store module (outside code): balances of virtual currencies.
package com.dralatec.store.data;

import com.dralatec.BusProvider;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;

public class VirtualCurrencyStorage extends VirtualItemStorage {

    VirtualCurrencyStorage() {
        super("dralatec.store.currency.");
    }

    @Override
    protected void postBalanceChange(String itemId, int balance, int amountAdded) {
        BusProvider.getInstance().post(new CurrencyBalanceChangedEvent(itemId, balance, amountAdded));
    }
}
