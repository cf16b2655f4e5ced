// Stand-in for the level-up module (outside code): event posted on the core bus when a mission is completed.
package com.dralatec.levelup.events;

public class MissionCompletedEvent {

    public final String MissionId;

    public MissionCompletedEvent(String missionId) {
        MissionId = missionId;
    }
}
