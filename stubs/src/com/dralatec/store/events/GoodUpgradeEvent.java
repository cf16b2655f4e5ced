// Stand-in for the maker's store module (outside code): store event GoodUpgradeEvent, posted on the core bus.
package com.dralatec.store.events;

public class GoodUpgradeEvent {

    private final String goodItemId;
    private final String currentUpgrade;

    public GoodUpgradeEvent(String goodItemId, String currentUpgrade) {
        this.goodItemId = goodItemId;
        this.currentUpgrade = currentUpgrade;
    }

    public String getGoodItemId() {
        return goodItemId;
    }

    public String getCurrentUpgrade() {
        return currentUpgrade;
    }
}
