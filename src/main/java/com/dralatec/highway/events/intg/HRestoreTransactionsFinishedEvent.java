/*
 * Immutable event holding one success flag, fixed at construction and read through isSuccess.
 */
package com.dralatec.highway.events.intg;

public class HRestoreTransactionsFinishedEvent extends HighwayIntegrationEvent {
    private final boolean success;

    public HRestoreTransactionsFinishedEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
