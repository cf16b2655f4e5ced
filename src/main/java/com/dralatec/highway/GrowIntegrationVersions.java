/*
 * Keeps a process-wide map from integration name to version behind class-level locks. Adding an
 * existing name replaces its version, and getIntegrations returns a copy of the map.
 */
package com.dralatec.highway;

import java.util.HashMap;
import java.util.Map;

public class GrowIntegrationVersions {
    private static Map<String, String> integrations = new HashMap<String, String>();

    public static synchronized void addIntegration(String name, String version) {
        integrations.put(name, version);
    }

    public static synchronized void clearIntegrations() {
        integrations.clear();
    }

    public static synchronized Map<String, String> getIntegrations() {
        return new HashMap<String, String>(integrations);
    }
}
