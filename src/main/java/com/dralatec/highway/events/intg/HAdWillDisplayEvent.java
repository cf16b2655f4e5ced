/*
 * Reports an ad about to be displayed, with ad type and location in the base class.
 */
package com.dralatec.highway.events.intg;

public class HAdWillDisplayEvent extends HBaseAdvertisingEvent {
    public HAdWillDisplayEvent(int adType, String location) {
        super(adType, location);
    }
}
