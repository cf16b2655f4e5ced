// Stand-in for the maker's profile module (outside code): profile event ProfileInitializedEvent, posted on the core bus.
package com.dralatec.profile.events;

public class ProfileInitializedEvent {
}
