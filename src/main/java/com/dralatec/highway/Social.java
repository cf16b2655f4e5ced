package com.dralatec.highway;

/**
 *
 * This class contains all ENUM definitions regarding Social actions.
 *
 */
public class Social {

     /** All possible social actions. */
    public enum ActionType {
        UPDATE_STATUS (0),
        UPDATE_STORY (1),
        UPLOAD_IMAGE (2),
        GET_CONTACTS (3),
        GET_FEED (4),
        INVITE (5);

        private final int value;

        ActionType(int val) {
            value = val;
        }

        /** Returns the correct action type.
         * @param name the requested action type's name.
         * @return this enumeration's typed value according to the name given.
         * @throws IllegalArgumentException
         */
        public static ActionType getEnum(String name) throws IllegalArgumentException {
            for(ActionType v : values())
                if(v.toString().equalsIgnoreCase(name)) return v;
            throw new IllegalArgumentException();
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            switch (this) {
                case  UPDATE_STATUS      : return "UPDATE_STATUS";
                case  UPDATE_STORY       : return "UPDATE_STORY";
                case  UPLOAD_IMAGE       : return "UPLOAD_IMAGE";
                case  GET_CONTACTS       : return "GET_CONTACTS";
                case  GET_FEED           : return "GET_FEED";
                case  INVITE             : return "INVITE";
                default                 : throw new IllegalArgumentException();
            }
        }
    }

    /** Currently supported social providers */
    public enum Provider {
        FACEBOOK (0),
        FOURSQUARE (1),
        GOOGLE (2),
        LINKEDIN (3),
        MYSPACE (4),
        TWITTER (5),
        YAHOO (6),
        SALESFORCE (7),
        YAMMER (8),
        RUNKEEPER (9),
        INSTAGRAM (10),
        FLICKR (11),
        TANGO (12),
        GAME_CENTER(13);

        private final int value;

        Provider(int val) {
            value = val;
        }

        /** Returns the correct social provider.
         * @param name the requested provider's name.
         * @return this enumeration's typed value according to the name given.
         * @throws IllegalArgumentException
         */
        public static Provider getEnum(String name) throws IllegalArgumentException {
            for(Provider v : values())
                if(v.toString().equalsIgnoreCase(name)) return v;
            throw new IllegalArgumentException();
        }

        /** Returns the correct social provider.
         * @param id the requested provider's id.
         * @return this enumeration's typed value according to the int given, or null if none matches.
         */
        public static Provider fromInt(int id) {
            switch(id) {
                case 0:
                    return Provider.FACEBOOK;
                case 1:
                    return Provider.FOURSQUARE;
                case 2:
                    return Provider.GOOGLE;
                case 3:
                    return Provider.LINKEDIN;
                case 4:
                    return Provider.MYSPACE;
                case 5:
                    return Provider.TWITTER;
                case 6:
                    return Provider.YAHOO;
                case 7:
                    return Provider.SALESFORCE;
                case 8:
                    return Provider.YAMMER;
                case 9:
                    return Provider.RUNKEEPER;
                case 10:
                    return Provider.INSTAGRAM;
                case 11:
                    return Provider.FLICKR;
                case 12:
                    return Provider.TANGO;
                case 13:
                    return Provider.GAME_CENTER;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            switch (this) {
                case  FACEBOOK      : return "facebook";
                case  FOURSQUARE    : return "foursquare";
                case  GOOGLE        : return "google";
                case  LINKEDIN      : return "linkedin";
                case  MYSPACE       : return "myspace";
                case  TWITTER       : return "twitter";
                case  YAHOO         : return "yahoo";
                case  SALESFORCE    : return "salesforce";
                case  YAMMER        : return "yammer";
                case  RUNKEEPER     : return "runkeeper";
                case  INSTAGRAM     : return "instagram";
                case  FLICKR        : return "flickr";
                case  TANGO         : return "tango";
                case  GAME_CENTER   : return "gameCenter";
                default             : throw new IllegalArgumentException();
            }
        }
    }
}
