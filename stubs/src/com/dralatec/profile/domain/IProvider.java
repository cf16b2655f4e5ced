// Stand-in for the maker's profile module (outside code): a social provider; its Provider enum has the same constants, ids and names as com.dralatec.highway.Social.Provider.
package com.dralatec.profile.domain;

public interface IProvider {

    enum Provider {
        FACEBOOK(0, "facebook"),
        FOURSQUARE(1, "foursquare"),
        GOOGLE(2, "google"),
        LINKEDIN(3, "linkedin"),
        MYSPACE(4, "myspace"),
        TWITTER(5, "twitter"),
        YAHOO(6, "yahoo"),
        SALESFORCE(7, "salesforce"),
        YAMMER(8, "yammer"),
        RUNKEEPER(9, "runkeeper"),
        INSTAGRAM(10, "instagram"),
        FLICKR(11, "flickr"),
        TANGO(12, "tango"),
        GAME_CENTER(13, "gameCenter");

        private final int value;
        private final String name;

        Provider(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        /** The provider with this name (any case). */
        public static Provider getEnum(String name) {
            for (Provider p : values()) {
                if (p.name.equalsIgnoreCase(name)) {
                    return p;
                }
            }
            throw new IllegalArgumentException("No provider named " + name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
