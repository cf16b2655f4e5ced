/*
 * Reports an ad being hidden, with ad type and location in the base class.
 */
package com.dralatec.highway.events.intg;

public class HAdHiddenEvent extends HBaseAdvertisingEvent {
    public HAdHiddenEvent(int adType, String location) {
        super(adType, location);
    }
}
