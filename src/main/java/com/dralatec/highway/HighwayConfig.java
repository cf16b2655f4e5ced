package com.dralatec.highway;

import android.text.TextUtils;

/**
 * This is the Highway configuration class.
 * It initializes the Highway environment.
 */

public class HighwayConfig {

    private String highwayUrl;
    private String servicesUrl;

    private String gameKey;
    private String envKey;
    private String dbName;
    private String hKey;

    private static HighwayConfig instance = null; // singleton instance

    /**
     * Singleton Constructor.
     */
    private HighwayConfig(){
        highwayUrl = "https://highway2.example";
        servicesUrl = "https://services.example";
        gameKey = "";
        envKey = "";
        dbName = "grow.kv.db";
        hKey = "HIGHWAY_HASH_KEY";

    }

    /**
     * @return {@link com.dralatec.highway.HighwayConfig} singleton instance.
     */
    public static HighwayConfig getInstance() {

        synchronized(HighwayConfig.class) {
            if (instance == null) {
                instance = new HighwayConfig();
            }
        }

        return instance;
    }

    /**
     * Create an event name as the key in the data store, using dralatec's uri format.
     * @param name of the event.
     * @return the full event key in the data store.
     */
    public static String keyEvent(String name){
        return "event." + name;
    }

    /**
     * @return the data store's name in this app's file system.
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * @return the environment key.
     */
    public String getEnvKey() {
        return envKey;
    }

    /**
     * Gets the dralatec Highway full API url.
     * @param api API in the Highway server.
     * @return the full API url.
     */
    public String getFullHighwayUrl(String api) {
        return (highwayUrl != null ? highwayUrl : "") + "/" + (api == null ? "" : api);
    }

    /**
     * Gets the dralatec services full API url.
     * @param api API in the services server.
     * @return the full API url.
     */
    public String getFullServicesUrl(String api) {
        return (servicesUrl != null ? servicesUrl : "") + "/" + (api == null ? "" : api);
    }

    /**
     * @return the game's key.
     */
    public String getGameKey() {
        return gameKey;
    }

    /**
     * @return the hash key.
     */
    public String getHKey() {
        return hKey;
    }

    /**
     * @return the Highway server url.
     */
    public String getHighwayUrl(){
        return highwayUrl;
    }

    /**
     * @return the services server url.
     */
    public String getServicesUrl() {
        return servicesUrl;
    }

    /**
     * Initializes Grow with the game's and environment's keys.
     * @param gameKey the game's key.
     * @param envKey Grow's environment key.
     */
    public void initialize(String gameKey, String envKey) {
        this.gameKey = gameKey;
        this.envKey = envKey;
    }

    /**
     * @return true iff both the game's and environment's keys are not empty.
     */
    public boolean isInitialized() {
        return !TextUtils.isEmpty(gameKey) && !TextUtils.isEmpty(envKey);
    }

    /**
     * sets this app's environment key.
     * @param envKey key of the environment.
     */
    public void setEnvKey(String envKey) {
        this.envKey = envKey;
    }

    /**
     * sets this app's key.
     * @param gameKey the app's key.
     */
    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    /**
     * sets highway's url.
     * @param url the highway's url for setting.
     */
    public void setHighwayUrl(String url) {
        this.highwayUrl = url;
    }

    /**
     * sets services's url.
     * @param url the services's url for setting.
     */
    public void setServicesUrl(String url) {
        this.servicesUrl = url;
    }

    /**
     * Sets both Highways's and services's url.
     * @param highwayUrl the highway's url for setting.
     * @param servicesUrl the services's url for setting.
     */
    public void setUrls(String highwayUrl, String servicesUrl) {
        this.highwayUrl = highwayUrl;
        this.servicesUrl = servicesUrl;
    }

    public static boolean logDebug = false;

}
