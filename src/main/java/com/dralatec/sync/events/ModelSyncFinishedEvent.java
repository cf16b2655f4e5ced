package com.dralatec.sync.events;

import java.util.List;

public class ModelSyncFinishedEvent {
    // Names of the components whose model was updated.
    private final List<String> updatedComponents;

    public ModelSyncFinishedEvent(List<String> updatedComponents) {
        this.updatedComponents = updatedComponents;
    }

    public List<String> getUpdatedComponents() {
        return updatedComponents;
    }
}
