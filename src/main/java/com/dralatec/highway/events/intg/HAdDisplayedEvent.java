/*
 * Reports an ad being displayed, with ad type and location in the base class.
 */
package com.dralatec.highway.events.intg;

public class HAdDisplayedEvent extends HBaseAdvertisingEvent {
    public HAdDisplayedEvent(int adType, String location) {
        super(adType, location);
    }
}
