// Stand-in for the maker's profile module (outside code): profile event LogoutFailedEvent, posted on the core bus.
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LogoutFailedEvent {

    public final IProvider.Provider Provider;

    public LogoutFailedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
