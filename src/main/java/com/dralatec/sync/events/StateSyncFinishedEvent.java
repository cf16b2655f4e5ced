/*
 * Immutable event holding two lists of component names, the finished ones and the failed ones,
 * read back through two getters.
 */
package com.dralatec.sync.events;

import java.util.List;

public class StateSyncFinishedEvent {
    private final List<String> componentsFinished;
    private final List<String> componentsFailed;

    /**
     * The lists are kept as passed; no copy is made, so later changes by the caller show through
     * the getters.
     */
    public StateSyncFinishedEvent(List<String> componentsFinished, List<String> componentsFailed) {
        this.componentsFinished = componentsFinished;
        this.componentsFailed = componentsFailed;
    }

    public List<String> getComponentsFinished() {
        return componentsFinished;
    }

    public List<String> getComponentsFailed() {
        return componentsFailed;
    }
}
