// Stand-in for the maker's profile module (outside code): profile event SocialActionFailedEvent, posted on the core bus.
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.SocialActionType;

public class SocialActionFailedEvent {

    public final IProvider.Provider Provider;
    public final SocialActionType SocialActionType;

    public SocialActionFailedEvent(IProvider.Provider provider, SocialActionType socialActionType) {
        Provider = provider;
        SocialActionType = socialActionType;
    }
}
