package com.dralatec.sync;

public enum StateSyncErrorCode {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_STATE_ERROR(2),
    // the user's state session is alive on another device (HTTP 409)
    USER_ALREADY_CONNECTED(3);

    private final int value;

    StateSyncErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
