// Stand-in for the maker's store module (outside code): store event GoodUnEquippedEvent, posted on the core bus.
package com.dralatec.store.events;

public class GoodUnEquippedEvent {

    private final String goodItemId;

    public GoodUnEquippedEvent(String goodItemId) {
        this.goodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return goodItemId;
    }
}
