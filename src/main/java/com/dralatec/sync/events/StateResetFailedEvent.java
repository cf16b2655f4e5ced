/*
 * Immutable failure event pairing a state sync error code with a message; both are kept exactly as
 * passed.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

public class StateResetFailedEvent {
    private final StateSyncErrorCode errorCode;
    private final String errorMessage;

    public StateResetFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public StateSyncErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
