package com.dralatec.highway;

/**
 *
 * This enumeration represents all Grow UID types.
 *
 */
public enum HighwayUidType {
    DEVICE_ONLY(0),
    SOCIAL(1);

    private int value;

    /**
     * Constructor for a typed value enum.
     * @param val type's value.
     */
    HighwayUidType(int val) {
        value = val;
    }

    /**
     * Returns the correct value of the Uid Type.
     * @param val type's integer value.
     * @return the Uid type according to the int given.
     */
    public static HighwayUidType valueOf(int val) throws IllegalArgumentException {
        if(val == DEVICE_ONLY.getValue())
            return DEVICE_ONLY;
        else if(val == SOCIAL.getValue())
            return SOCIAL;
        else {
            throw new IllegalArgumentException("There is no UID Type with value " + val);
        }
    }

    /**
     * @return this enumeration's numeric value.
     */
    public int getValue() {
        return value;
    }

}
