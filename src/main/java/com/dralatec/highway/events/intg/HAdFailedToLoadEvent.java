/*
 * Reports an ad that failed to load. The ad type and location are passed to the base class; the
 * error kind, error code and message are stored exactly as given and returned by the getters.
 */
package com.dralatec.highway.events.intg;

public class HAdFailedToLoadEvent extends HBaseAdvertisingEvent {
    private final int adError;
    private final int errorCode;
    private final String message;

    public HAdFailedToLoadEvent(int adType, String location, int adError, int errorCode, String message) {
        super(adType, location);
        this.adError = adError;
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getAdError() {
        return adError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
