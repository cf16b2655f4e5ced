// Stand-in for the maker's profile module (outside code): profile event UserRatingEvent, posted on the core bus.
package com.dralatec.profile.events;

public class UserRatingEvent {
}
