/*
 * Immutable event holding one int error code, stored as passed without any check.
 */
package com.dralatec.highway.events.intg;

public class HUnexpectedStoreErrorEvent extends HighwayIntegrationEvent {
    private final int errorCode;

    public HUnexpectedStoreErrorEvent(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
