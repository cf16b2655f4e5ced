// Stand-in for the maker's profile module (outside code): profile event SocialActionFinishedEvent, posted on the core bus.
package com.dralatec.profile.events.social;

import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.SocialActionType;

public class SocialActionFinishedEvent {

    public final IProvider.Provider Provider;
    public final SocialActionType SocialActionType;

    public SocialActionFinishedEvent(IProvider.Provider provider, SocialActionType socialActionType) {
        Provider = provider;
        SocialActionType = socialActionType;
    }
}
