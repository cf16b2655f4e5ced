// Stand-in for the maker's store module (outside code): store event MarketItemsRefreshFinishedEvent, posted on the core bus.
package com.dralatec.store.events;

public class MarketItemsRefreshFinishedEvent {
}
