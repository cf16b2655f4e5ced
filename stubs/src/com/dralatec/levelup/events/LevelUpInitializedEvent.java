// Stand-in for the level-up module (outside code): event posted on the core bus when the module has started.
package com.dralatec.levelup.events;

public class LevelUpInitializedEvent {
}
