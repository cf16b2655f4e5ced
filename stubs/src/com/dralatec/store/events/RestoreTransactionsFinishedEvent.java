// Stand-in for the maker's store module (outside code): store event RestoreTransactionsFinishedEvent, posted on the core bus.
package com.dralatec.store.events;

public class RestoreTransactionsFinishedEvent {

    private final boolean success;

    public RestoreTransactionsFinishedEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
