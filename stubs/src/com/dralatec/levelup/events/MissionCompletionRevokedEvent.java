// Stand-in for the level-up module (outside code): event posted on the core bus when a mission's completion is revoked.
package com.dralatec.levelup.events;

public class MissionCompletionRevokedEvent {

    public final String MissionId;

    public MissionCompletionRevokedEvent(String missionId) {
        MissionId = missionId;
    }
}
