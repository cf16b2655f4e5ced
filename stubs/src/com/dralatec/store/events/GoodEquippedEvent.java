// Stand-in for the maker's store module (outside code): store event GoodEquippedEvent, posted on the core bus.
package com.dralatec.store.events;

public class GoodEquippedEvent {

    private final String goodItemId;

    public GoodEquippedEvent(String goodItemId) {
        this.goodItemId = goodItemId;
    }

    public String getGoodItemId() {
        return goodItemId;
    }
}
