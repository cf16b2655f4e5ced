/*
 * Immutable event pairing a good item id with its current upgrade id; both are stored as passed
 * and may be null.
 */
package com.dralatec.highway.events.intg;

public class HVirtualGoodUpgradedEvent extends HighwayIntegrationEvent {
    private final String goodItemId;
    private final String currentUpgrade;

    public HVirtualGoodUpgradedEvent(String goodItemId, String currentUpgrade) {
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
