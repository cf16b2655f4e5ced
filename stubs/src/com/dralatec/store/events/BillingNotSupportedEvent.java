// Stand-in for the maker's store module (outside code): store event BillingNotSupportedEvent, posted on the core bus.
package com.dralatec.store.events;

public class BillingNotSupportedEvent {
}
