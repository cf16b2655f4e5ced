/*
 * Defines two nested enums that each tie a constant to a fixed int code. getValue gives the code,
 * and fromInt maps a code back to its constant or returns null when no constant has that code.
 */
package com.dralatec.highway;

/**
 *
 * This class contains all ENUM definitions regarding Advertising actions.
 *
 */
public class Advertising {

    /** Ad types. */
    public enum AdType {
        RICH_MEDIA (0),
        INTERSTITIAL (1),
        APP_WALL (2),
        VIDEO (3),
        REWARDED_VIDEO (4),
        NATIVE (5),
        BANNER (6);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        /**
         * Accepts codes 0 to 6; any other code, such as 7 or -1, returns null rather than
         * throwing, so callers must check for null.
         */
        public static AdType fromInt(int id) {
            switch (id) {
                case 0:
                    return RICH_MEDIA;
                case 1:
                    return INTERSTITIAL;
                case 2:
                    return APP_WALL;
                case 3:
                    return VIDEO;
                case 4:
                    return REWARDED_VIDEO;
                case 5:
                    return NATIVE;
                case 6:
                    return BANNER;
                default:
                    return null;
            }
        }

        public int getValue() {
            return this.value;
        }
    }

    /** Ad error types. */
    public enum AdError {
        DEVICE_ERROR (0),
        INTEGRATION_ERROR (1),
        AD_NETWORK_ERROR (2),
        UNKNOWN_ERROR (3);

        private final int value;

        AdError(int value) {
            this.value = value;
        }

        /**
         * Accepts codes 0 to 3; anything else, such as 4, yields null, so callers must check for
         * null.
         */
        public static AdError fromInt(int id) {
            switch (id) {
                case 0:
                    return DEVICE_ERROR;
                case 1:
                    return INTEGRATION_ERROR;
                case 2:
                    return AD_NETWORK_ERROR;
                case 3:
                    return UNKNOWN_ERROR;
                default:
                    return null;
            }
        }

        public int getValue() {
            return this.value;
        }
    }
}
