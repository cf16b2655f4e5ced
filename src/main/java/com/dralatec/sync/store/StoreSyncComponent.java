/*
 * Keeps the store's economy metadata and item balances in step with a remote sync, as one
 * SyncComponent. applySyncData writes new metadata, reloads StoreInfo and restores the previous
 * metadata if that reload fails; the balance methods convert between inventory hashes and JSON.
 * Otto-subscribed handlers forward balance, equip and upgrade changes as named sync events, and
 * use market refresh events to gate metadata sync through setCanSync. syncAllowed starts true, and
 * prepareForSync clears it before asking for a market items refresh, so after that call refresh
 * events no longer touch setCanSync.
 */
package com.dralatec.sync.store;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.highway.bridge.HighwayConsts;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSyncComponent extends SyncComponent {

    private static final String TAG = "DRALATEC StoreSyncComponent";

    /**
     * While true, market refresh events decide setCanSync; only prepareForSync changes it, setting
     * it false, and nothing here sets it back.
     */
    private boolean syncAllowed = true;

    @Override
    protected boolean applySyncData(final JSONObject syncedMeta, long version) {
        boolean updated = false;
        try {
            // Saved before overwriting so the store can go back to the old metadata if loading the
            // new one fails.
            String prevMetaData = KeyValueStorage.getValue(HighwayConsts.STORE_META_DATA_KEY);
            KeyValueStorage.setValue(HighwayConsts.STORE_META_DATA_KEY, syncedMeta.toString());

            // A false result means the new metadata could not be loaded; the old value is written
            // back and loaded again.
            if (!StoreInfo.loadFromDB()) {
                DralatecUtils.LogError(TAG, "well that's weird, can't initialize from DB after metadata-economy sync. reverting !");
                KeyValueStorage.setValue(HighwayConsts.STORE_META_DATA_KEY, prevMetaData);
                if (!StoreInfo.loadFromDB()) {
                    // if you fail and revert and fail again, something is seriously not right.
                    DralatecUtils.LogError(TAG, "couldn't revert metadata-economy. ERROR!");
                } else {
                    DralatecUtils.LogDebug(TAG, "reverting metadata-economy succeeded! (not updating lastUpdate)");
                }
                // Returns false even when the revert works, so the last-update key keeps its old
                // version and this version is not marked applied.
                updated = false;
            } else {
                DralatecUtils.LogDebug(TAG, "metadata-economy synced! updating lastUpdate");
                // The version is stored only after a successful load, e.g. a sync at version 7
                // records "7" only when StoreInfo accepted the new metadata.
                KeyValueStorage.setValue(getLastUpdateKey(), String.valueOf(version));
                updated = true;
            }
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to update meta data for: " + getComponentName() + " reason: " + e.getLocalizedMessage());
            // Any exception, from storage, JSON or loading, makes the whole apply count as not
            // updated.
            updated = false;
        }

        return updated;
    }

    @Override
    public void prepareForSync() {
        // Cleared before the refresh request so refresh events that follow stop changing
        // setCanSync.
        syncAllowed = false;
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    @Override
    protected JSONObject getBalancesJson() {
        // Every item balance is sent, as a hash converted to a JSON object.
        return HighwayBridgeUtils.jsonFromHash(StoreInventory.allItemsBalances());
    }

    @Override
    protected boolean applyBalancesJson(JSONObject balances) {
        // Replaces all balances at once from the synced JSON; the inventory's result is returned
        // as the apply result.
        return StoreInventory.resetAllItemsBalances(
                HighwayBridgeUtils.hashFromJSON(balances));
    }

    @Override
    protected String getDataKey() {
        // The key the base component uses for the balances part of the sync data.
        return "balances";
    }

    @Override
    public String getComponentName() {
        return "store";
    }

    /* Event Handling */

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getCurrencyItemId());
            extraInfo.put("balance", event.getBalance());
            extraInfo.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            // A put failure is only logged; the event still goes out with whichever fields were
            // added before the failure.
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_c_balance_changed");
        }
        // Balance, amount added and item id are sent together so the receiver can see both the
        // change and the new total.
        sendEvent("sync_c_balance_changed", extraInfo);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
            extraInfo.put("balance", event.getBalance());
            extraInfo.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_balance_changed");
        }
        sendEvent("sync_g_balance_changed", extraInfo);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_equipped");
        }
        sendEvent("sync_g_equipped", extraInfo);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_unequipped");
        }
        sendEvent("sync_g_unequipped", extraInfo);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
            String currentUpgrade = event.getCurrentUpgrade();
            // A null or empty upgrade id, meaning no current upgrade, is sent as the string
            // "none".
            extraInfo.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgrade) ? "none" : currentUpgrade);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_upgrade");
        }
        sendEvent("sync_g_upgrade", extraInfo);
    }

    @Subscribe
    public void onMarketItemsRefreshFailed(MarketItemsRefreshFailedEvent event) {
        // A failed refresh also re-enables sync, so a failure does not leave metadata sync
        // blocked.
        if (syncAllowed) {
            DralatecUtils.LogDebug(TAG, "Market Items refresh failed, ok to sync meta-data");
            setCanSync(true);
        }
    }

    @Subscribe
    public void onMarketItemsRefreshFinished(MarketItemsRefreshFinishedEvent event) {
        // Sync is re-enabled once the refresh is done, so metadata is not applied while market
        // details are still changing.
        if (syncAllowed) {
            DralatecUtils.LogDebug(TAG, "Market Items refresh finished, ok to sync meta-data");
            setCanSync(true);
        }
    }

    @Subscribe
    public void onMarketItemsRefreshStarted(MarketItemsRefreshStartedEvent event) {
        if (syncAllowed) {
            DralatecUtils.LogDebug(TAG, "Market Items refresh started, making meta-data sync wait");
            // Holds metadata sync off until a finished or failed event arrives.
            setCanSync(false);
        }
    }

    @Subscribe
    public void onDralatecStoreInitialized(DralatecStoreInitializedEvent event) {
        DralatecUtils.LogDebug(TAG, "Store Ready");
        // Marks the component ready only after the store reports it is initialized.
        onReady();
    }
}
