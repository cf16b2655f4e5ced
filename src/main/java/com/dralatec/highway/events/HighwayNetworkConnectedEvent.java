/*
 * Carries no data; HighwayCore reconnects or flushes cached events on it.
 */
package com.dralatec.highway.events;

public class HighwayNetworkConnectedEvent {
}
