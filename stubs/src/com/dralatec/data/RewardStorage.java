// Stand-in for the maker's core module (outside code): bookkeeping of given rewards, kept in the core KeyValueStorage.
package com.dralatec.data;

import com.dralatec.BusProvider;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;

public class RewardStorage {

    private static final String PREFIX = "dralatec.reward.";

    public static long getLastGivenTimeMillis(String rewardId) {
        String v = KeyValueStorage.getValue(key(rewardId, "lastGiven"));
        return v == null ? 0 : Long.parseLong(v);
    }

    public static int getTimesGiven(String rewardId) {
        String v = KeyValueStorage.getValue(key(rewardId, "timesGiven"));
        return v == null ? 0 : Integer.parseInt(v);
    }

    /** The index last given of a sequence reward; -1 when none. */
    public static int getLastSeqIdxGiven(String rewardId) {
        String v = KeyValueStorage.getValue(key(rewardId, "seqIdx"));
        return v == null ? -1 : Integer.parseInt(v);
    }

    /** Gives the reward once more (time and count recorded), then posts RewardGivenEvent. */
    public static void giveReward(String rewardId) {
        KeyValueStorage.setValue(key(rewardId, "timesGiven"), String.valueOf(getTimesGiven(rewardId) + 1));
        KeyValueStorage.setValue(key(rewardId, "lastGiven"), String.valueOf(System.currentTimeMillis()));
        BusProvider.getInstance().post(new RewardGivenEvent(rewardId));
    }

    /** Gives the element seqIdx of a sequence reward. */
    public static void giveReward(String rewardId, int seqIdx) {
        KeyValueStorage.setValue(key(rewardId, "seqIdx"), String.valueOf(seqIdx));
        giveReward(rewardId);
    }

    /** Takes one giving of the reward back, then posts RewardTakenEvent. */
    public static void takeReward(String rewardId) {
        int times = getTimesGiven(rewardId);
        if (times > 0) {
            KeyValueStorage.setValue(key(rewardId, "timesGiven"), String.valueOf(times - 1));
        }
        BusProvider.getInstance().post(new RewardTakenEvent(rewardId));
    }

    private static String key(String rewardId, String what) {
        return PREFIX + rewardId + "." + what;
    }
}
