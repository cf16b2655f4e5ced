/*
 * Converts between two-level JSON objects and nested hash maps, registers integration versions
 * read by reflection, and checks whether optional components are on the classpath. The two
 * conversions mirror each other, but hashFromJSON drops any top-level entry whose value is not an
 * object. Both directions log and skip entries that fail rather than aborting. The component
 * checks and the version lookup rely on Class.forName, so a class missing from the build reports
 * false or skips registration.
 */
package com.dralatec.highway.bridge;

import com.dralatec.DralatecUtils;
import com.dralatec.highway.GrowIntegrationVersions;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HighwayBridgeUtils {

    /**
     * Each top-level value must itself be a JSON object, and its direct entries are copied as they
     * are. Deeper JSONObject or JSONArray values therefore stay org.json types rather than
     * becoming maps. For example, {"coins":{"balance":5},"x":3} yields {coins={balance=5}}, and an
     * error is logged for x.
     */
    public static HashMap<String, HashMap<String, Object>> hashFromJSON(JSONObject from) {
        HashMap<String, HashMap<String, Object>> to = new HashMap<String, HashMap<String, Object>>();
        Iterator<String> iterator = from.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                JSONObject value = from.getJSONObject(key);
                HashMap<String, Object> valuesHash = new HashMap<String, Object>();
                Iterator<String> valuesIterator = value.keys();
                while (valuesIterator.hasNext()) {
                    String valuesKey = valuesIterator.next();
                    valuesHash.put(valuesKey, value.get(valuesKey));
                }
                to.put(key, valuesHash);
            } catch (JSONException e) {
                DralatecUtils.LogError("DRALATEC HighwayBridgeUtils", "Couldn't add value of "
                        + key + " to values JSONObject.");
            }
        }
        return to;
    }

    /**
     * Builds one inner JSONObject per map entry. An inner value that JSON rejects is logged and
     * left out, while the rest of that entry is still written.
     */
    public static JSONObject jsonFromHash(HashMap<String, HashMap<String, Object>> from) {
        JSONObject to = new JSONObject();
        for (String key: from.keySet()) {
            HashMap<String, Object> value = from.get(key);
            JSONObject valuesJSON = new JSONObject();
            for (String valuesKey: value.keySet()) {
                try {
                    valuesJSON.put(valuesKey, value.get(valuesKey));
                } catch (JSONException e) {
                    DralatecUtils.LogError("DRALATEC HighwayBridgeUtils", "Couldn't add value of "
                            + valuesKey + " to values JSONObject.");
                }
            }
            try {
                to.put(key, valuesJSON);
            } catch (JSONException e) {
                DralatecUtils.LogError("DRALATEC HighwayBridgeUtils", "Couldn't add value of " + key + " to balances JSONObject.");
            }
        }
        return to;
    }


    /**
     * Reads the class's static VERSION field by reflection and registers it under "dralatec." plus
     * the integration name. If the field is missing or cannot be read, the default "1" is
     * registered. If the class itself is absent, nothing is registered.
     */
    public static void addVersionToHighway(String integration, String klassString) {
        Class<?> klass = null;
        String version = "1";
        try {
            klass = Class.forName(klassString);
            Field field = klass.getDeclaredField("VERSION");
            // setAccessible also permits private fields, and get(null) reads a static field.
            field.setAccessible(true);
            version = (String) field.get(null);
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", klassString + " class not found, skip adding version.");
            return;
        } catch (IllegalAccessException e) {
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", e.getLocalizedMessage());
        } catch (NoSuchFieldException e) {
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", klass.getSimpleName() + ".VERSION field not found.");
        }

        GrowIntegrationVersions.addIntegration("dralatec." + integration, version);
    }

    /**
     * When the class is found, Class.forName also initializes it, so its static initializers run
     * as a side effect of the check.
     */
    private static boolean isComponentAvailable(final String className) {
        try {
            Class.forName(className);
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", "Valid component for relevant class name: " + className);
            return true;
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug("DRALATEC HighwayBridgeUtils", "Will skip this component. Can't find: "
                    + className);
            return false;
        }
    }

    public static boolean isStoreComponentAvailable() {
        return isComponentAvailable("com.dralatec.store.DralatecStore");
    }

    public static boolean isLevelUpComponentAvailable() {
        return isComponentAvailable("com.dralatec.levelup.LevelUp");
    }

    public static boolean isProfileComponentAvailable() {
        return isComponentAvailable("com.dralatec.profile.DralatecProfile");
    }
}
