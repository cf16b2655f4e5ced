/*
 * Error codes, each carrying an explicit int read by getValue, so reordering the constants leaves
 * their values unchanged.
 */
package com.dralatec.sync;

public enum ModelSyncErrorCode {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_MODEL_ERROR(2);

    private final int value;

    ModelSyncErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
