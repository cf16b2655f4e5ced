/*
 * Marker event with no fields; only the inherited integration name travels with it.
 */
package com.dralatec.highway.events.intg;

public class HDralatecStoreInitializedEvent extends HighwayIntegrationEvent {
}
