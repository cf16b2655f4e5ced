// Stand-in for the maker's store module (outside code): store event ItemPurchaseStartedEvent, posted on the core bus.
package com.dralatec.store.events;

public class ItemPurchaseStartedEvent {

    private final String itemId;

    public ItemPurchaseStartedEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
