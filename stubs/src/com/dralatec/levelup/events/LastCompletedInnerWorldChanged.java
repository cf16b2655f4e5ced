// Stand-in for the level-up module (outside code): event posted on the core bus when a world's last completed inner world changes.
package com.dralatec.levelup.events;

public class LastCompletedInnerWorldChanged {

    public final String WorldId;
    public final String InnerWorldId;

    public LastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        WorldId = worldId;
        InnerWorldId = innerWorldId;
    }
}
