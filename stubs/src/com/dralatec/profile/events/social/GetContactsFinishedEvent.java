// Stand-in for the maker's profile module (outside code): profile event GetContactsFinishedEvent, posted on the core bus.
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;

public class GetContactsFinishedEvent {

    public final IProvider.Provider Provider;

    public GetContactsFinishedEvent(IProvider.Provider provider) {
        Provider = provider;
    }
}
