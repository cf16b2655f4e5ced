/*
 * Reports an ad click, with ad type and location kept by the base class.
 */
package com.dralatec.highway.events.intg;

public class HAdClickedEvent extends HBaseAdvertisingEvent {
    public HAdClickedEvent(int adType, String location) {
        super(adType, location);
    }
}
