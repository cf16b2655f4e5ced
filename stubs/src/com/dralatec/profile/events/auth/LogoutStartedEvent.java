// Stand-in for the maker's profile module (outside code): profile event LogoutStartedEvent, posted on the core bus.
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LogoutStartedEvent {

    public final IProvider.Provider Provider;

    public LogoutStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
