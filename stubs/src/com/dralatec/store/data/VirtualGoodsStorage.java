// Stand-in for the maker's store module (outside code): balances, equipped state and current upgrade of virtual goods.
package com.dralatec.store.data;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;

public class VirtualGoodsStorage extends VirtualItemStorage {

    private static final String TAG = "DRALATEC VirtualGoodsStorage";

    VirtualGoodsStorage() {
        super("dralatec.store.good.");
    }

    @Override
    protected void postBalanceChange(String itemId, int balance, int amountAdded) {
        BusProvider.getInstance().post(new GoodBalanceChangedEvent(itemId, balance, amountAdded));
    }

    public boolean isEquipped(String itemId) {
        return KeyValueStorage.getValue(key(itemId, "equipped")) != null;
    }

    /** Equips an equippable good of the economy and posts GoodEquippedEvent. */
    public boolean equip(String itemId) {
        if (!(StoreInfo.getGood(itemId) instanceof EquippableVG)) {
            DralatecUtils.LogError(TAG, itemId + " is not an equippable good of the economy");
            return false;
        }
        setEquipped(itemId, true, true);
        return true;
    }

    /** Unequips the good and posts GoodUnEquippedEvent. */
    public boolean unequip(String itemId) {
        if (!(StoreInfo.getGood(itemId) instanceof EquippableVG)) {
            DralatecUtils.LogError(TAG, itemId + " is not an equippable good of the economy");
            return false;
        }
        setEquipped(itemId, false, true);
        return true;
    }

    public void setEquipped(String itemId, boolean equipped, boolean notify) {
        if (equipped) {
            KeyValueStorage.setValue(key(itemId, "equipped"), "1");
        } else {
            KeyValueStorage.deleteKeyValue(key(itemId, "equipped"));
        }
        if (notify) {
            BusProvider.getInstance().post(equipped
                    ? new GoodEquippedEvent(itemId) : new GoodUnEquippedEvent(itemId));
        }
    }

    /** The upgrade id the good is at; "" when none. */
    public String getCurrentUpgrade(String itemId) {
        String v = KeyValueStorage.getValue(key(itemId, "currentUpgrade"));
        return v == null ? "" : v;
    }

    /** Moves the good to one of its upgrades in the economy and posts GoodUpgradeEvent. */
    public boolean assignCurrentUpgrade(String goodItemId, String upgradeId) {
        if (!StoreInfo.getUpgrades(goodItemId).contains(upgradeId)) {
            DralatecUtils.LogError(TAG, upgradeId + " is not an upgrade of " + goodItemId);
            return false;
        }
        setCurrentUpgrade(goodItemId, upgradeId, true);
        return true;
    }

    /** Removes the good's upgrade and posts GoodUpgradeEvent with an empty current upgrade. */
    public void removeUpgrades(String goodItemId) {
        setCurrentUpgrade(goodItemId, "", true);
    }

    public void setCurrentUpgrade(String goodItemId, String upgradeId, boolean notify) {
        if (TextUtils.isEmpty(upgradeId)) {
            KeyValueStorage.deleteKeyValue(key(goodItemId, "currentUpgrade"));
            upgradeId = "";
        } else {
            KeyValueStorage.setValue(key(goodItemId, "currentUpgrade"), upgradeId);
        }
        if (notify) {
            BusProvider.getInstance().post(new GoodUpgradeEvent(goodItemId, upgradeId));
        }
    }
}
