// Stand-in for the maker's store module (outside code): store event UnexpectedStoreErrorEvent, posted on the core bus.
package com.dralatec.store.events;

public class UnexpectedStoreErrorEvent {

    public enum ErrorCode {
        GENERAL,
        VERIFICATION_TIMEOUT,
        VERIFICATION_FAIL,
        PURCHASE_FAIL
    }

    private final ErrorCode errorCode;

    public UnexpectedStoreErrorEvent(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
