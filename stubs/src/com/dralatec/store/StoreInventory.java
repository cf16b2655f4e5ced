// Stand-in for the maker's store module (outside code): the whole inventory (balances, equipped goods, upgrades) at once, for state sync.
package com.dralatec.store;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.data.VirtualGoodsStorage;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.VirtualGood;

import java.util.HashMap;
import java.util.Map;

public class StoreInventory {

    private static final String TAG = "DRALATEC StoreInventory";

    /**
     * {itemId: {"balance": int}} for each currency and
     * {itemId: {"balance": int, "equipped": bool, "currentUpgrade": String (only when set)}} for each good.
     */
    public static HashMap<String, HashMap<String, Object>> allItemsBalances() {
        HashMap<String, HashMap<String, Object>> all = new HashMap<String, HashMap<String, Object>>();
        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));
            all.put(currency.getItemId(), values);
        }
        VirtualGoodsStorage goods = StorageManager.getVirtualGoodsStorage();
        for (VirtualGood good : StoreInfo.getGoods()) {
            String itemId = good.getItemId();
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("balance", goods.getBalance(itemId));
            values.put("equipped", goods.isEquipped(itemId));
            String upgrade = goods.getCurrentUpgrade(itemId);
            if (!TextUtils.isEmpty(upgrade)) {
                values.put("currentUpgrade", upgrade);
            }
            all.put(itemId, values);
        }
        return all;
    }

    /**
     * Makes the inventory exactly the given one (the shape of allItemsBalances): items of the economy
     * that the map leaves out go back to 0, unequipped, no upgrade; "currentUpgrade" "none" or "" means
     * no upgrade. Values are written without posting balance/equip/upgrade events.
     */
    public static boolean resetAllItemsBalances(HashMap<String, HashMap<String, Object>> balances) {
        try {
            VirtualGoodsStorage goods = StorageManager.getVirtualGoodsStorage();
            for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
                if (!balances.containsKey(currency.getItemId())) {
                    StorageManager.getVirtualCurrencyStorage().setBalance(currency.getItemId(), 0, false);
                }
            }
            for (VirtualGood good : StoreInfo.getGoods()) {
                if (!balances.containsKey(good.getItemId())) {
                    goods.setBalance(good.getItemId(), 0, false);
                    goods.setEquipped(good.getItemId(), false, false);
                    goods.setCurrentUpgrade(good.getItemId(), null, false);
                }
            }

            for (Map.Entry<String, HashMap<String, Object>> entry : balances.entrySet()) {
                String itemId = entry.getKey();
                Map<String, Object> values = entry.getValue();
                int balance = toInt(values.get("balance"));
                if (StoreInfo.getCurrency(itemId) != null) {
                    StorageManager.getVirtualCurrencyStorage().setBalance(itemId, balance, false);
                    continue;
                }
                if (StoreInfo.getGood(itemId) == null) {
                    DralatecUtils.LogDebug(TAG, itemId + " is not in the economy; kept as a good");
                }
                goods.setBalance(itemId, balance, false);
                goods.setEquipped(itemId, toBoolean(values.get("equipped")), false);
                Object upgrade = values.get("currentUpgrade");
                String upgradeId = upgrade == null ? null : upgrade.toString();
                goods.setCurrentUpgrade(itemId, "none".equals(upgradeId) ? null : upgradeId, false);
            }
            return true;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Couldn't reset balances: " + e.getMessage());
            return false;
        }
    }

    private static int toInt(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(value.toString());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
