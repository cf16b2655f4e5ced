// Stand-in for the maker's store module (outside code): store event IabServiceStartedEvent, posted on the core bus.
package com.dralatec.store.events;

public class IabServiceStartedEvent {
}
