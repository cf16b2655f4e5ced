// Stand-in for the level-up module (outside code): event posted on the core bus when a gate closes.
package com.dralatec.levelup.events;

public class GateClosedEvent {

    public final String GateId;

    public GateClosedEvent(String gateId) {
        GateId = gateId;
    }
}
