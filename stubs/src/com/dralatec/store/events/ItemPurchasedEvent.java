// Stand-in for the maker's store module (outside code): store event ItemPurchasedEvent, posted on the core bus.
package com.dralatec.store.events;

public class ItemPurchasedEvent {

    private final String itemId;

    public ItemPurchasedEvent(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
