// Stand-in for the maker's store module (outside code): the game's economy, loaded from the core KeyValueStorage.
package com.dralatec.store.data;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The economy is one JSON object kept under "meta.storeinfo" in the core KeyValueStorage (the economy
 * model that meta-data sync writes there has the same shape):
 * <pre>
 * {
 *   "currencies": [ {"itemId": "coin", "name": "Coins"} ],
 *   "goods": [
 *     {"itemId": "sword", "name": "Sword",
 *      "equippable": true,                          (optional, default false)
 *      "upgrades": ["sword_l2", "sword_l3"],        (optional: upgrade ids, in order)
 *      "market": {"productId": "com.game.sword",    (optional: bought with real money)
 *                 "price": 0.99, "currencyCode": "USD"}}
 *   ]
 * }
 * </pre>
 */
public class StoreInfo {

    public static final String DB_KEY = "meta.storeinfo";

    private static final String TAG = "DRALATEC StoreInfo";

    private static List<VirtualCurrency> currencies = Collections.emptyList();
    private static List<VirtualGood> goods = Collections.emptyList();
    private static Map<String, List<String>> upgrades = Collections.emptyMap();

    /** Loads the economy stored under "meta.storeinfo"; false (and the economy unchanged) when absent or invalid. */
    public static synchronized boolean loadFromDB() {
        String json = KeyValueStorage.getValue(DB_KEY);
        if (json == null) {
            DralatecUtils.LogDebug(TAG, "No economy stored");
            return false;
        }
        try {
            JSONObject economy = new JSONObject(json);
            List<VirtualCurrency> newCurrencies = new ArrayList<VirtualCurrency>();
            List<VirtualGood> newGoods = new ArrayList<VirtualGood>();
            Map<String, List<String>> newUpgrades = new HashMap<String, List<String>>();
            Map<String, Boolean> seen = new HashMap<String, Boolean>();

            JSONArray currencyArray = economy.optJSONArray("currencies");
            for (int i = 0; currencyArray != null && i < currencyArray.length(); i++) {
                JSONObject c = currencyArray.getJSONObject(i);
                String itemId = itemId(c, seen);
                newCurrencies.add(new VirtualCurrency(itemId, c.optString("name", itemId)));
            }

            JSONArray goodArray = economy.optJSONArray("goods");
            for (int i = 0; goodArray != null && i < goodArray.length(); i++) {
                JSONObject g = goodArray.getJSONObject(i);
                String itemId = itemId(g, seen);
                String name = g.optString("name", itemId);
                PurchaseWithMarket purchase = null;
                JSONObject market = g.optJSONObject("market");
                if (market != null) {
                    purchase = new PurchaseWithMarket(new MarketItem(market.getString("productId"),
                            market.getDouble("price"), market.optString("currencyCode", "USD")));
                }
                newGoods.add(g.optBoolean("equippable", false)
                        ? new EquippableVG(itemId, name, purchase)
                        : new VirtualGood(itemId, name, purchase));

                JSONArray upgradeArray = g.optJSONArray("upgrades");
                if (upgradeArray != null && upgradeArray.length() > 0) {
                    List<String> ids = new ArrayList<String>();
                    for (int u = 0; u < upgradeArray.length(); u++) {
                        ids.add(upgradeArray.getString(u));
                    }
                    newUpgrades.put(itemId, Collections.unmodifiableList(ids));
                }
            }

            currencies = Collections.unmodifiableList(newCurrencies);
            goods = Collections.unmodifiableList(newGoods);
            upgrades = newUpgrades;
            return true;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Invalid economy: " + e.getMessage());
            return false;
        }
    }

    private static String itemId(JSONObject item, Map<String, Boolean> seen) throws Exception {
        String itemId = item.getString("itemId");
        if (itemId.isEmpty() || seen.put(itemId, true) != null) {
            throw new IllegalArgumentException("empty or repeated itemId '" + itemId + "'");
        }
        return itemId;
    }

    public static synchronized List<VirtualCurrency> getCurrencies() {
        return currencies;
    }

    public static synchronized List<VirtualGood> getGoods() {
        return goods;
    }

    public static synchronized VirtualCurrency getCurrency(String itemId) {
        for (VirtualCurrency c : currencies) {
            if (c.getItemId().equals(itemId)) {
                return c;
            }
        }
        return null;
    }

    public static synchronized VirtualGood getGood(String itemId) {
        for (VirtualGood g : goods) {
            if (g.getItemId().equals(itemId)) {
                return g;
            }
        }
        return null;
    }

    public static synchronized boolean hasUpgrades(String goodItemId) {
        return upgrades.containsKey(goodItemId);
    }

    /** The good's upgrade ids in order; empty when it has none. */
    public static synchronized List<String> getUpgrades(String goodItemId) {
        List<String> ids = upgrades.get(goodItemId);
        return ids == null ? Collections.<String>emptyList() : ids;
    }
}
