// Stand-in for the maker's profile module (outside code): profile event LoginFinishedEvent, posted on the core bus.
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.UserProfile;

public class LoginFinishedEvent {

    public final UserProfile UserProfile;

    public LoginFinishedEvent(UserProfile userProfile) {
        UserProfile = userProfile;
    }
}
