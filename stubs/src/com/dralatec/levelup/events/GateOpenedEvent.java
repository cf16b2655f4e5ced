// Stand-in for the level-up module (outside code): event posted on the core bus when a gate opens.
package com.dralatec.levelup.events;

public class GateOpenedEvent {

    public final String GateId;

    public GateOpenedEvent(String gateId) {
        GateId = gateId;
    }
}
