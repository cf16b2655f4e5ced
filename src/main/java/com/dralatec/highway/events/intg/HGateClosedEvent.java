/*
 * Immutable event naming one gate by id; the id is stored as given, null included.
 */
package com.dralatec.highway.events.intg;

public class HGateClosedEvent extends HighwayIntegrationEvent {
    private final String gateId;

    public HGateClosedEvent(String gateId) {
        this.gateId = gateId;
    }

    public String getGateId() {
        return gateId;
    }
}
