/*
 * Marker class with no fields and no base class.
 */
package com.dralatec.sync.events;

public class ModelSyncStartedEvent {
}
