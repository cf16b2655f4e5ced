/*
 * Marker event with no fields beyond the integration name inherited from the base.
 */
package com.dralatec.highway.events.intg;

public class HIabServiceStoppedEvent extends HighwayIntegrationEvent {
}
