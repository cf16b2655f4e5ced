// Stand-in for the maker's store module (outside code): store event MarketItemsRefreshStartedEvent, posted on the core bus.
package com.dralatec.store.events;

public class MarketItemsRefreshStartedEvent {
}
