// Stand-in for the maker's profile module (outside code): profile event LogoutFinishedEvent, posted on the core bus.
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LogoutFinishedEvent {

    public final IProvider.Provider Provider;

    public LogoutFinishedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
