// Stand-in for the maker's profile module (outside code): the profile module's entry point (no provider SDKs: a login hands over the user's profile).
package com.dralatec.profile;

import com.dralatec.BusProvider;
import com.dralatec.profile.data.UserProfileStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.profile.events.auth.LoginFailedEvent;
import com.dralatec.profile.events.auth.LoginFinishedEvent;
import com.dralatec.profile.events.auth.LoginStartedEvent;
import com.dralatec.profile.events.auth.LogoutFinishedEvent;
import com.dralatec.profile.events.auth.LogoutStartedEvent;

public class DralatecProfile {

    public static String VERSION = "1.0.0";

    private static final DralatecProfile INSTANCE = new DralatecProfile();

    public static DralatecProfile getInstance() {
        return INSTANCE;
    }

    /** Posts ProfileInitializedEvent on the core bus. */
    public void initialize() {
        BusProvider.getInstance().post(new ProfileInitializedEvent());
    }

    /**
     * Logs the user in at the profile's provider: posts LoginStartedEvent, stores the profile, then
     * posts LoginFinishedEvent (LoginFailedEvent when it couldn't be stored).
     */
    public synchronized boolean login(UserProfile userProfile) {
        IProvider.Provider provider = userProfile.getProvider();
        BusProvider.getInstance().post(new LoginStartedEvent(provider));
        if (userProfile.getProfileId() == null || !UserProfileStorage.setUserProfile(userProfile, false)) {
            BusProvider.getInstance().post(new LoginFailedEvent(provider));
            return false;
        }
        BusProvider.getInstance().post(new LoginFinishedEvent(userProfile));
        return true;
    }

    public boolean isLoggedIn(IProvider.Provider provider) {
        return UserProfileStorage.getUserProfile(provider) != null;
    }

    public UserProfile getStoredUserProfile(IProvider.Provider provider) {
        return UserProfileStorage.getUserProfile(provider);
    }

    /** Removes the provider's profile, between LogoutStartedEvent and LogoutFinishedEvent; false when not logged in. */
    public synchronized boolean logout(IProvider.Provider provider) {
        if (!isLoggedIn(provider)) {
            return false;
        }
        BusProvider.getInstance().post(new LogoutStartedEvent(provider));
        UserProfileStorage.removeUserProfile(provider);
        BusProvider.getInstance().post(new LogoutFinishedEvent(provider));
        return true;
    }

    /** Logs out of every provider that has a stored profile. */
    public synchronized void logoutFromAllProviders() {
        for (IProvider.Provider provider : IProvider.Provider.values()) {
            logout(provider);
        }
    }
}
