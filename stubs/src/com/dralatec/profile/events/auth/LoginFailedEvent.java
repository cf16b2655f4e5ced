// Stand-in for the maker's profile module (outside code): profile event LoginFailedEvent, posted on the core bus.
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LoginFailedEvent {

    public final IProvider.Provider Provider;

    public LoginFailedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
