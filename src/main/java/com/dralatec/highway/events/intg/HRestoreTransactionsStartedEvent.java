/*
 * Marker event with no fields; it carries only the inherited integration name.
 */
package com.dralatec.highway.events.intg;

public class HRestoreTransactionsStartedEvent extends HighwayIntegrationEvent {
}
