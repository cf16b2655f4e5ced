/*
 * Reports an ad having loaded, with ad type and location in the base class.
 */
package com.dralatec.highway.events.intg;

public class HAdLoadedEvent extends HBaseAdvertisingEvent {
    public HAdLoadedEvent(int adType, String location) {
        super(adType, location);
    }
}
