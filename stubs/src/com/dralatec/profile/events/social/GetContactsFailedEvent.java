// Stand-in for the maker's profile module (outside code): profile event GetContactsFailedEvent, posted on the core bus.
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

public class GetContactsFailedEvent {

    public final IProvider.Provider Provider;

    public GetContactsFailedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
