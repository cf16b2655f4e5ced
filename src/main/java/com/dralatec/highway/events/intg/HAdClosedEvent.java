/*
 * Reports an ad being closed, with ad type and location in the base class.
 */
package com.dralatec.highway.events.intg;

public class HAdClosedEvent extends HBaseAdvertisingEvent {
    public HAdClosedEvent(int adType, String location) {
        super(adType, location);
    }
}
