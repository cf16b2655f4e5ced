/*
 * Bridges the store's own Otto events to Highway: each subscribed handler turns one store event
 * into a matching H-prefixed event and hands it to postEvent. A boolean in the "store.prefs"
 * shared preferences also tracks store readiness across runs. The initialization handler sets it,
 * and buildMetaData clears it the next time it finds it set together with stored store info, so
 * meta-data is returned at most once per setting. setModelList decides whether this component
 * reports meta-data at all, and registerVersion records the store and billing class names.
 */
package com.dralatec.highway.bridge.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.highway.bridge.HighwayConsts;
import com.dralatec.highway.events.intg.HBillingNotSupportedEvent;
import com.dralatec.highway.events.intg.HBillingSupportedEvent;
import com.dralatec.highway.events.intg.HCurrencyBalanceChangedEvent;
import com.dralatec.highway.events.intg.HIabServiceStartedEvent;
import com.dralatec.highway.events.intg.HIabServiceStoppedEvent;
import com.dralatec.highway.events.intg.HItemPurchaseFinishedEvent;
import com.dralatec.highway.events.intg.HItemPurchaseStartedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshFailedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshFinishedEvent;
import com.dralatec.highway.events.intg.HMarketItemsRefreshStartedEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseCancelledEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseFinishedEvent;
import com.dralatec.highway.events.intg.HMarketPurchaseStartedEvent;
import com.dralatec.highway.events.intg.HMarketRefundEvent;
import com.dralatec.highway.events.intg.HRestoreTransactionsFinishedEvent;
import com.dralatec.highway.events.intg.HRestoreTransactionsStartedEvent;
import com.dralatec.highway.events.intg.HDralatecStoreInitializedEvent;
import com.dralatec.highway.events.intg.HUnexpectedStoreErrorEvent;
import com.dralatec.highway.events.intg.HVirtualGoodBalanceChangedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodEquippedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodUnEquippedEvent;
import com.dralatec.highway.events.intg.HVirtualGoodUpgradedEvent;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.PurchasableVirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.BillingNotSupportedEvent;
import com.dralatec.store.events.BillingSupportedEvent;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.IabServiceStartedEvent;
import com.dralatec.store.events.IabServiceStoppedEvent;
import com.dralatec.store.events.ItemPurchaseStartedEvent;
import com.dralatec.store.events.ItemPurchasedEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.MarketPurchaseCancelledEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.events.MarketPurchaseStartedEvent;
import com.dralatec.store.events.MarketRefundEvent;
import com.dralatec.store.events.RestoreTransactionsFinishedEvent;
import com.dralatec.store.events.RestoreTransactionsStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreHighwayComponent extends HighwayComponent {

    @Override
    public void setModelList(List<String> models) {
        // m_hasMetaData becomes true only when the model list names "economyModel", the same key
        // buildMetaData nests its payload under. The list must be non-null, since contains is
        // called on it directly.
        if (models.contains("economyModel")) {
            m_hasMetaData = true;
        } else {
            m_hasMetaData = false;
        }
    }

    @Override
    public void registerVersion() {
        HighwayBridgeUtils.addVersionToHighway("sv", DralatecStore.class.getName());
        // The two billing services are named by string rather than by class literal, so this class
        // compiles without referencing them.
        HighwayBridgeUtils.addVersionToHighway("gv", "com.dralatec.store.billing.google.GooglePlayIabService");
        HighwayBridgeUtils.addVersionToHighway("zv", "com.dralatec.store.billing.amazon.AmazonIabService");
    }

    @Override
    protected JSONObject buildMetaData() {
        // Returns null unless the prefs flag is true and a stored store meta-data string exists; a
        // failure while reading prefs is logged and also yields null.
        JSONObject result = null;
        String storeInfo = KeyValueStorage.getValue(HighwayConsts.STORE_META_DATA_KEY);
        SharedPreferences prefs;
        try {
            // This read and the initialization handler use the same prefs file and the same
            // "com.dralatec.HWMetaStore" key; changing one without the other breaks the hand-off
            // between them.
            prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            boolean isInitializedOnPrev = prefs.getBoolean("com.dralatec.HWMetaStore", false);
            if (!isInitializedOnPrev || storeInfo == null) {
                return result;
            }
        } catch (Exception e) {
            DralatecUtils.LogError("DRALATEC/StoreHighwayComponent", "Something happen when tried to get store initialization status for HW. error: " + e.getMessage());
            return result;
        }

        /** Here store was initialized on previous run - need to recover data for HW **/
        //Reset shared pref
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The flag is cleared and committed before parsing, so even if the stored string turns out
        // to be malformed, a later call returns null instead of retrying it.
        prefsEditor.putBoolean("com.dralatec.HWMetaStore", false);
        // commit writes synchronously, so the cleared flag is persisted before the result is
        // built.
        prefsEditor.commit();

        result = new JSONObject();
        try {
            // The stored string is parsed as a JSON object and nested under "economyModel". If
            // parsing fails, the error is logged and an empty object, not null, is returned.
            result.put("economyModel", new JSONObject(storeInfo));
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC/StoreHighwayComponent", "Unexpected error while trying to put meta-data into json object.");
        }

        return result;
    }

    @Subscribe
    public void onBillingNotSupportedEvent(BillingNotSupportedEvent e) {
        postEvent(new HBillingNotSupportedEvent());
    }

    @Subscribe
    public void onBillingSupportedEvent(BillingSupportedEvent e) {
        postEvent(new HBillingSupportedEvent());
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent e) {
        postEvent(new HCurrencyBalanceChangedEvent(e.getCurrencyItemId(), e.getBalance(), e.getAmountAdded()));
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent e) {
        postEvent(new HVirtualGoodBalanceChangedEvent(e.getGoodItemId(), e.getBalance(), e.getAmountAdded()));
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent e) {
        postEvent(new HVirtualGoodEquippedEvent(e.getGoodItemId()));
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent e) {
        postEvent(new HVirtualGoodUnEquippedEvent(e.getGoodItemId()));
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent e) {
        postEvent(new HVirtualGoodUpgradedEvent(e.getGoodItemId(), e.getCurrentUpgrade()));
    }

    @Subscribe
    public void onIabServiceStartedEvent(IabServiceStartedEvent e) {
        postEvent(new HIabServiceStartedEvent());
    }

    @Subscribe
    public void onIabServiceStoppedEvent(IabServiceStoppedEvent e) {
        postEvent(new HIabServiceStoppedEvent());
    }

    @Subscribe
    public void onItemPurchaseStartedEvent(ItemPurchaseStartedEvent e) {
        postEvent(new HItemPurchaseStartedEvent(e.getItemId()));
    }

    @Subscribe
    public void onItemPurchasedEvent(ItemPurchasedEvent e) {
        // ItemPurchasedEvent is reported to Highway as a purchase-finished event, pairing with the
        // purchase-started event above.
        postEvent(new HItemPurchaseFinishedEvent(e.getItemId()));
    }

    @Subscribe
    public void onMarketItemsRefreshFailedEvent(MarketItemsRefreshFailedEvent e) {
        postEvent(new HMarketItemsRefreshFailedEvent());
    }

    @Subscribe
    public void onMarketItemsRefreshFinishedEvent(MarketItemsRefreshFinishedEvent e) {
        postEvent(new HMarketItemsRefreshFinishedEvent());
    }

    @Subscribe
    public void onMarketItemsRefreshStartedEvent(MarketItemsRefreshStartedEvent e) {
        postEvent(new HMarketItemsRefreshStartedEvent());
    }

    @Subscribe
    public void onMarketPurchaseCancelledEvent(MarketPurchaseCancelledEvent e) {
        postEvent(new HMarketPurchaseCancelledEvent(e.getPurchasableVirtualItem().getItemId()));
    }

    @Subscribe
    public void onMarketPurchaseEvent(MarketPurchaseEvent e) {
        // Purchases reported as restored are not forwarded; only fresh purchases reach Highway.
        if (!e.IsRestored) {
            PurchasableVirtualItem pvi = e.PurchasableVirtualItem;
            // The cast assumes every item bought through the market uses a PurchaseWithMarket
            // purchase type; any other type would throw ClassCastException here.
            MarketItem marketItem = ((PurchaseWithMarket)pvi.getPurchaseType()).getMarketItem();
            // Without a market item there is no product id, price or currency code to send, so the
            // event is skipped without logging.
            if (marketItem != null){
                postEvent(new HMarketPurchaseFinishedEvent(pvi.getItemId(), marketItem.getProductId(),
                        marketItem.getMarketPriceMicros(), marketItem.getMarketCurrencyCode(), marketItem.getPrice()));
            }
        }
    }

    @Subscribe
    public void onMarketPurchaseStartedEvent(MarketPurchaseStartedEvent e) {
        postEvent(new HMarketPurchaseStartedEvent(e.getPurchasableVirtualItem().getItemId(), e.isFraudProtection()));
    }

    @Subscribe
    public void onMarketRefundEvent(MarketRefundEvent e) {
        postEvent(new HMarketRefundEvent(e.getPurchasableVirtualItem().getItemId()));
    }

    @Subscribe
    public void onRestoreTransactionsFinishedEvent(RestoreTransactionsFinishedEvent e) {
        postEvent(new HRestoreTransactionsFinishedEvent(e.isSuccess()));
    }

    @Subscribe
    public void onRestoreTransactionsStartedEvent(RestoreTransactionsStartedEvent e) {
        postEvent(new HRestoreTransactionsStartedEvent());
    }

    @Subscribe
    public void onDralatecStoreInitializedEvent(DralatecStoreInitializedEvent e) {
        // Marks in prefs that the store has initialized, which is what lets buildMetaData return
        // data on a later call.
        SharedPreferences prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("com.dralatec.HWMetaStore", true);
        prefsEditor.commit();

        // Keyed by item id, each value holds that item's current balance; for example, a currency
        // "coin" with balance 50 gives {"coin":{"balance":50}}. Currencies and goods share this
        // one object, so a good whose id matches a currency id replaces that currency's entry.
        JSONObject jsonObject = new JSONObject();

        List<VirtualCurrency> currencies = StoreInfo.getCurrencies();
        for (VirtualCurrency currency : currencies) {
            try {
                JSONObject currencyData = new JSONObject();
                currencyData.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));
                // A JSON failure for one currency is logged, and the loop moves on to the next
                // currency.
                jsonObject.put(currency.getItemId(), currencyData);
            } catch (JSONException ex) {
                DralatecUtils.LogError("DRALATEC/StoreHighwayComponent", "Couldn't add balance of " + currency.getItemId() + " on StoreController initialization.");
            }
        }

        List<VirtualGood> goods = StoreInfo.getGoods();
        for (VirtualGood good : goods) {
            try {
                JSONObject vgData = new JSONObject();
                vgData.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(good.getItemId()));
                // vgData is stored before its optional fields are added. org.json keeps the
                // reference, so the later "equipped" and "currentUpgrade" values still appear
                // under this id.
                jsonObject.put(good.getItemId(), vgData);

                // Only equippable goods get an "equipped" field.
                if (good instanceof EquippableVG) {
                    vgData.put("equipped", StorageManager.getVirtualGoodsStorage().isEquipped(good.getItemId()));
                }

                if (StoreInfo.hasUpgrades(good.getItemId())) {
                    String currentUpgrade = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(good.getItemId());
                    // An empty or null current upgrade is written as "none", so goods that have
                    // upgrades always carry a non-empty string.
                    if (TextUtils.isEmpty(currentUpgrade)) {
                        currentUpgrade = "none";
                    }
                    vgData.put("currentUpgrade", currentUpgrade);
                }

            } catch (JSONException ex) {
                DralatecUtils.LogError("DRALATEC/StoreHighwayComponent", "Couldn't add balance/upgrade/equipped of " + good.getItemId() + " on StoreController initialization.");
            }
        }


        // The Highway event is posted only after the prefs flag has been committed.
        postEvent(new HDralatecStoreInitializedEvent());
    }

    @Subscribe
    public void onUnexpectedStoreErrorEvent(UnexpectedStoreErrorEvent e) {
        // The error code is sent as its enum ordinal, so reordering or inserting constants in that
        // enum changes the numbers Highway receives.
        postEvent(new HUnexpectedStoreErrorEvent(e.getErrorCode().ordinal()));
    }

}
