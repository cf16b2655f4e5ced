package com.dralatec.highway.events.intg;

// Base of the ad events; adType is an Advertising.AdType value.
public abstract class HBaseAdvertisingEvent extends HighwayIntegrationEvent {
    private final int adType;
    private final String location;

    protected HBaseAdvertisingEvent(int adType, String location) {
        this.adType = adType;
        this.location = location;
    }

    public int getAdType() {
        return adType;
    }

    public String getLocation() {
        return location;
    }
}
