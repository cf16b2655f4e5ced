package com.dralatec.highway;

import android.app.Activity;

import com.dralatec.highway.core.KeyValueStorage;

/**
 *
 * This class is the basic interface class for initializing Grow's core.
 *
 */
public class GrowHighway {
	public static final int ServiceVersion = 6;

	/**
	 * @param providerName name of the social provider.
	 * @return the relevant key-value database key of the provider.
	 */
	public String getDBKeyForProvider(String providerName) {
		return HighwayCore.getCoreInstance().getDBKeyForProvider(providerName);
	}

	/**
	 * @return a map data structure representation of the data store.
	 */
	public KeyValueStorage getStorage() {
		return HighwayCore.getCoreInstance().getStorage();
	}

	/**
	 * Initializes Grow with the game's data.
	 *
	 * @param activity calling activity.
	 * @param gameKey the game's key.
	 * @param envKey environment key.
	 */
	public void initialize(Activity activity, String gameKey, String envKey) {
		HighwayCore.getCoreInstance().initialize(activity, gameKey, envKey);
	}

	/**
	 * @return the current HighwayCore instance.
	 */
	public static GrowHighway getInstance() {
		return HighwayCore.getCoreInstance();
	}

}
