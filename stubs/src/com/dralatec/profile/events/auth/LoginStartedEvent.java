// Stand-in for the maker's profile module (outside code): profile event LoginStartedEvent, posted on the core bus.
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LoginStartedEvent {

    public final IProvider.Provider Provider;

    public LoginStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
