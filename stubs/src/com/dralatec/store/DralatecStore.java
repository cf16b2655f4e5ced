// Stand-in for the maker's store module (outside code): the store module's entry point (no market and no purchase flow here).
package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;

import org.json.JSONObject;

public class DralatecStore {

    public static String VERSION = "1.0.0";

    private static final String TAG = "DRALATEC DralatecStore";

    private static final DralatecStore INSTANCE = new DralatecStore();

    private boolean initialized = false;

    public static DralatecStore getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the store with the game's economy (JSON, shape in StoreInfo). An economy already stored
     * (e.g. one that meta-data sync brought) is kept; economyJson is only stored when there is none.
     * Posts DralatecStoreInitializedEvent on the core bus; false when no valid economy could be loaded.
     */
    public synchronized boolean initialize(String economyJson) {
        if (economyJson != null && KeyValueStorage.getValue(StoreInfo.DB_KEY) == null) {
            try {
                KeyValueStorage.setValue(StoreInfo.DB_KEY, new JSONObject(economyJson).toString());
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "The economy given is not a JSON object: " + e.getMessage());
                return false;
            }
        }
        if (!StoreInfo.loadFromDB()) {
            DralatecUtils.LogError(TAG, "No valid economy; store not initialized");
            return false;
        }
        initialized = true;
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        return true;
    }

    /** Starts the store with the economy already stored. */
    public boolean initialize() {
        return initialize(null);
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    /** There is no market to ask here: the refresh starts and finishes at once. */
    public void refreshMarketItemsDetails() {
        BusProvider.getInstance().post(new MarketItemsRefreshStartedEvent());
        BusProvider.getInstance().post(new MarketItemsRefreshFinishedEvent());
    }
}
