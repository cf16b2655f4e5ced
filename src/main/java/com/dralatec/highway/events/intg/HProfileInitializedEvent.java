/*
 * Marker event with no fields; only the inherited integration name goes along.
 */
package com.dralatec.highway.events.intg;

public class HProfileInitializedEvent extends HighwayIntegrationEvent {
}
