/*
 * Forwards profile events (login, logout, contact fetches, social actions, profile updates and
 * ratings) to the highway bus. On enabling, it also copies the profile id of each stored user
 * profile into highway storage. setListening first lets the base class register this instance on
 * the bus, then walks every provider. Each @Subscribe handler reduces the provider and action
 * enums to their getValue() form, so receivers get plain values rather than the enums. It does not
 * override setModelList or buildMetaData, so the base versions apply.
 */
package com.dralatec.highway.bridge.listeners;

import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.highway.events.intg.HGetContactsFailedEvent;
import com.dralatec.highway.events.intg.HGetContactsFinishedEvent;
import com.dralatec.highway.events.intg.HGetContactsStartedEvent;
import com.dralatec.highway.events.intg.HLoginCancelledEvent;
import com.dralatec.highway.events.intg.HLoginFailedEvent;
import com.dralatec.highway.events.intg.HLoginFinishedEvent;
import com.dralatec.highway.events.intg.HLoginStartedEvent;
import com.dralatec.highway.events.intg.HLogoutFailedEvent;
import com.dralatec.highway.events.intg.HLogoutFinishedEvent;
import com.dralatec.highway.events.intg.HLogoutStartedEvent;
import com.dralatec.highway.events.intg.HProfileInitializedEvent;
import com.dralatec.highway.events.intg.HSocialActionCancelledEvent;
import com.dralatec.highway.events.intg.HSocialActionFailedEvent;
import com.dralatec.highway.events.intg.HSocialActionFinishedEvent;
import com.dralatec.highway.events.intg.HSocialActionStartedEvent;
import com.dralatec.highway.events.intg.HUserProfileUpdatedEvent;
import com.dralatec.highway.events.intg.HUserRatingEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.data.UserProfileStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.profile.events.UserProfileUpdatedEvent;
import com.dralatec.profile.events.UserRatingEvent;
import com.dralatec.profile.events.auth.LoginCancelledEvent;
import com.dralatec.profile.events.auth.LoginFailedEvent;
import com.dralatec.profile.events.auth.LoginFinishedEvent;
import com.dralatec.profile.events.auth.LoginStartedEvent;
import com.dralatec.profile.events.auth.LogoutFailedEvent;
import com.dralatec.profile.events.auth.LogoutFinishedEvent;
import com.dralatec.profile.events.auth.LogoutStartedEvent;
import com.dralatec.profile.events.social.GetContactsFailedEvent;
import com.dralatec.profile.events.social.GetContactsFinishedEvent;
import com.dralatec.profile.events.social.GetContactsStartedEvent;
import com.dralatec.profile.events.social.SocialActionCancelledEvent;
import com.dralatec.profile.events.social.SocialActionFailedEvent;
import com.dralatec.profile.events.social.SocialActionFinishedEvent;
import com.dralatec.profile.events.social.SocialActionStartedEvent;
import com.squareup.otto.Subscribe;

public class ProfileComponent extends HighwayComponent {

    /** Registers on the bus and, when enabled, stores the profile id of each
     ** provider that has a saved user profile.
     */
    @Override
    public void setListening(boolean isEnabled) {
        // Calling super first means bus registration happens before storage is touched; when
        // disabling, only the unregister runs.
        super.setListening(isEnabled);

        if (isEnabled) {
            // if registered UserProfiles exist, update key\val storage.
            for (IProvider.Provider provider : IProvider.Provider.values()) {
                UserProfile userProfile = UserProfileStorage.getUserProfile(provider);
                if (userProfile != null) {
                    // The key comes from the provider's toString(), not getValue(), and each
                    // enable call writes the entry again with the current profile id.
                    GrowHighway.getInstance().getStorage().put(GrowHighway.getInstance().getDBKeyForProvider(provider.toString()),
                            userProfile.getProfileId());
                }
            }
        }
    }

    @Override
    public void registerVersion() {
        HighwayBridgeUtils.addVersionToHighway("pv", DralatecProfile.class.getName());
    }

    @Subscribe
    public void onGetContactsFailedEvent(final GetContactsFailedEvent event) {
        // Contact and auth handlers carry only the provider value taken from the event.
        this.postEvent(new HGetContactsFailedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onGetContactsFinishedEvent(final GetContactsFinishedEvent event) {
        // Finished does not forward the fetched contacts, only which provider completed.
        this.postEvent(new HGetContactsFinishedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onGetContactsStartedEvent(final GetContactsStartedEvent event) {
        this.postEvent(new HGetContactsStartedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLoginCancelledEvent(final LoginCancelledEvent event) {
        this.postEvent(new HLoginCancelledEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLoginFailedEvent(final LoginFailedEvent event) {
        // A failed login posts the provider only; nothing else from the event is forwarded.
        this.postEvent(new HLoginFailedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLoginFinishedEvent(final LoginFinishedEvent event) {
        // Here the provider comes from the logged-in UserProfile rather than an event field, and
        // the profile id and email are sent with it.
        this.postEvent(new HLoginFinishedEvent(
                event.UserProfile.getProvider().getValue(),
                event.UserProfile.getProfileId(),
                event.UserProfile.getEmail()));
    }

    @Subscribe
    public void onLoginStartedEvent(final LoginStartedEvent event) {
        this.postEvent(new HLoginStartedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLogoutFailedEvent(final LogoutFailedEvent event) {
        // Logout outcomes mirror the login ones and also carry just the provider value.
        this.postEvent(new HLogoutFailedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLogoutFinishedEvent(final LogoutFinishedEvent event) {
        this.postEvent(new HLogoutFinishedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onLogoutStartedEvent(final LogoutStartedEvent event) {
        this.postEvent(new HLogoutStartedEvent(event.Provider.getValue()));
    }

    @Subscribe
    public void onProfileInitializedEvent(final ProfileInitializedEvent event) {
        // Carries no fields; it only signals that initialization happened.
        this.postEvent(new HProfileInitializedEvent());
    }

    @Subscribe
    public void onSocialActionCancelledEvent(final SocialActionCancelledEvent event) {
        // Social action handlers send both the provider value and the action type value.
        this.postEvent(new HSocialActionCancelledEvent(
                event.Provider.getValue(),
                event.SocialActionType.getValue()));
    }

    @Subscribe
    public void onSocialActionFailedEvent(final SocialActionFailedEvent event) {
        this.postEvent(new HSocialActionFailedEvent(
                event.Provider.getValue(),
                event.SocialActionType.getValue()));
    }

    @Subscribe
    public void onSocialActionFinishedEvent(final SocialActionFinishedEvent event) {
        // Finished is forwarded in the same shape as started, failed and cancelled, so receivers
        // tell them apart only by event type.
        this.postEvent(new HSocialActionFinishedEvent(
                event.Provider.getValue(),
                event.SocialActionType.getValue()));
    }

    @Subscribe
    public void onSocialActionStartedEvent(final SocialActionStartedEvent event) {
        this.postEvent(new HSocialActionStartedEvent(
                event.Provider.getValue(),
                event.SocialActionType.getValue()));
    }

    @Subscribe
    public void onUserProfileUpdatedEvent(final UserProfileUpdatedEvent event) {
        // Only the provider and profile id are forwarded from the updated profile; unlike login,
        // the email is not included.
        this.postEvent(new HUserProfileUpdatedEvent(
                event.UserProfile.getProvider().getValue(),
                event.UserProfile.getProfileId()));
    }

    @Subscribe
    public void onUserRatingEvent(final UserRatingEvent event) {
        // The rating event's contents are not read; only the fact that it happened is posted.
        this.postEvent(new HUserRatingEvent());
    }
}
