/*
 * Immutable event naming one gate by id, stored exactly as passed, null included.
 */
package com.dralatec.highway.events.intg;

public class HGateOpenedEvent extends HighwayIntegrationEvent {
    private final String gateId;

    public HGateOpenedEvent(String gateId) {
        this.gateId = gateId;
    }

    public String getGateId() {
        return gateId;
    }
}
