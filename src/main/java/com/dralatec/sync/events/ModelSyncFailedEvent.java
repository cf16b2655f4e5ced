/*
 * Immutable failure event pairing a model sync error code with a message; both are stored as given
 * and may be null.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.ModelSyncErrorCode;

public class ModelSyncFailedEvent {
    private final ModelSyncErrorCode errorCode;
    private final String errorMessage;

    public ModelSyncFailedEvent(ModelSyncErrorCode errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ModelSyncErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
