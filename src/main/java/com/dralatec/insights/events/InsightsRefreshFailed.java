/*
 * Marker class with no fields; it carries no failure details.
 */
package com.dralatec.insights.events;

public class InsightsRefreshFailed {
}
