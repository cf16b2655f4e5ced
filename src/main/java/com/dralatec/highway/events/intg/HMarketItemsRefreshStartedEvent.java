package com.dralatec.highway.events.intg;

public class HMarketItemsRefreshStartedEvent extends HighwayIntegrationEvent {
    // Components pass no store name; the handler leaves it out while null.
    private final String storeName = null;

    public String getStoreName() {
        return storeName;
    }
}
