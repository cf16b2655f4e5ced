// Stand-in for the maker's profile module (outside code): profile event GetContactsStartedEvent, posted on the core bus.
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

public class GetContactsStartedEvent {

    public final IProvider.Provider Provider;

    public GetContactsStartedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
