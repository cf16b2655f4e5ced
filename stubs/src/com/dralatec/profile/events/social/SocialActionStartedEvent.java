// Stand-in for the maker's profile module (outside code): profile event SocialActionStartedEvent, posted on the core bus.
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.SocialActionType;

public class SocialActionStartedEvent {

    public final IProvider.Provider Provider;
    public final SocialActionType SocialActionType;

    public SocialActionStartedEvent(IProvider.Provider provider, SocialActionType socialActionType) {
        Provider = provider;
        SocialActionType = socialActionType;
    }
}
