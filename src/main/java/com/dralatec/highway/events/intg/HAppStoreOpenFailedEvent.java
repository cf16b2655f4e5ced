/*
 * Reports that opening the app store failed, holding the location, error code and message as
 * given. It extends HighwayIntegrationEvent rather than the ad events' base class.
 */
package com.dralatec.highway.events.intg;

public class HAppStoreOpenFailedEvent extends HighwayIntegrationEvent {
    private final String location;
    private final int errorCode;
    private final String message;

    public HAppStoreOpenFailedEvent(String location, int errorCode, String message) {
        this.location = location;
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getLocation() {
        return location;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
