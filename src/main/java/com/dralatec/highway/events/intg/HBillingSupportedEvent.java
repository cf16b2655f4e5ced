/*
 * Marker event with no fields of its own beyond the inherited integration name.
 */
package com.dralatec.highway.events.intg;

public class HBillingSupportedEvent extends HighwayIntegrationEvent {
}
