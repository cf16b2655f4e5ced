/*
 * Ad event adding nothing to the base; adType and location pass straight up.
 */
package com.dralatec.highway.events.intg;

public class HVideoStartedEvent extends HBaseAdvertisingEvent {
    public HVideoStartedEvent(int adType, String location) {
        super(adType, location);
    }
}
