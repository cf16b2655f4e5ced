// Stand-in for the maker's profile module (outside code): profile event UserProfileUpdatedEvent, posted on the core bus.
package com.dralatec.profile.events;

import com.dralatec.profile.domain.UserProfile;

public class UserProfileUpdatedEvent {

    public final UserProfile UserProfile;

    public UserProfileUpdatedEvent(UserProfile userProfile) {
        UserProfile = userProfile;
    }
}
