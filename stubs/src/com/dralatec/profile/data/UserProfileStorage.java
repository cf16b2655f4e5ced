// Stand-in for the maker's profile module (outside code): the logged-in user profiles, kept as JSON in the core KeyValueStorage.
package com.dralatec.profile.data;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.UserProfileUpdatedEvent;

import org.json.JSONObject;

public class UserProfileStorage {

    private static final String TAG = "DRALATEC UserProfileStorage";
    private static final String PREFIX = "dralatec.profile.userprofile.";

    /** The stored profile of the provider; null when none. */
    public static UserProfile getUserProfile(IProvider.Provider provider) {
        String json = KeyValueStorage.getValue(PREFIX + provider.toString());
        if (json == null) {
            return null;
        }
        try {
            return UserProfile.fromJSONObject(new JSONObject(json));
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Stored profile of " + provider + " is unreadable: " + e.getMessage());
            return null;
        }
    }

    /** Stores the profile and posts UserProfileUpdatedEvent. */
    public static boolean setUserProfile(UserProfile userProfile) {
        return setUserProfile(userProfile, true);
    }

    public static boolean setUserProfile(UserProfile userProfile, boolean notify) {
        try {
            KeyValueStorage.setValue(PREFIX + userProfile.getProvider().toString(),
                    userProfile.toJSONObject().toString());
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Couldn't store profile: " + e.getMessage());
            return false;
        }
        if (notify) {
            BusProvider.getInstance().post(new UserProfileUpdatedEvent(userProfile));
        }
        return true;
    }

    public static void removeUserProfile(IProvider.Provider provider) {
        KeyValueStorage.deleteKeyValue(PREFIX + provider.toString());
    }
}
