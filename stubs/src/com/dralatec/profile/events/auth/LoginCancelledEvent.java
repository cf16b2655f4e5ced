// Stand-in for the maker's profile module (outside code): profile event LoginCancelledEvent, posted on the core bus.
package com.dralatec.profile.events.auth;

import com.dralatec.profile.domain.IProvider;

public class LoginCancelledEvent {

    public final IProvider.Provider Provider;

    public LoginCancelledEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
