/*
 * Marker class with no fields and no base class.
 */
package com.dralatec.insights.events;

public class InsightsRefreshFinished {
}
