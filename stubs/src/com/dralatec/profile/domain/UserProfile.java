// Stand-in for the maker's profile module (outside code): a user's profile at one social provider.
package com.dralatec.profile.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    private final IProvider.Provider provider;
    private final String profileId;
    private final String email;
    private final String username;

    public UserProfile(IProvider.Provider provider, String profileId, String email, String username) {
        this.provider = provider;
        this.profileId = profileId;
        this.email = email;
        this.username = username;
    }

    public IProvider.Provider getProvider() {
        return provider;
    }

    public String getProfileId() {
        return profileId;
    }

    /** Null when the provider gave none. */
    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("provider", provider.toString());
        json.put("profileId", profileId);
        json.putOpt("email", email);
        json.putOpt("username", username);
        return json;
    }

    public static UserProfile fromJSONObject(JSONObject json) throws JSONException {
        return new UserProfile(IProvider.Provider.getEnum(json.getString("provider")),
                json.getString("profileId"),
                json.has("email") ? json.getString("email") : null,
                json.has("username") ? json.getString("username") : null);
    }
}
