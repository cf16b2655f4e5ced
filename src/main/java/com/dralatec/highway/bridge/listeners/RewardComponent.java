/*
 * Forwards reward given and taken events to the highway bus. Each is enriched with the reward's
 * last given time, times given and last sequence index, read from RewardStorage when the event is
 * handled.
 */
package com.dralatec.highway.bridge.listeners;

import com.dralatec.Dralatec;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.highway.events.intg.HRewardGivenEvent;
import com.dralatec.highway.events.intg.HRewardTakenEvent;
import com.squareup.otto.Subscribe;

public class RewardComponent extends HighwayComponent {

    @Override
    public void registerVersion() {
        HighwayBridgeUtils.addVersionToHighway("cv", Dralatec.class.getName());
    }

    @Subscribe
    public void onRewardGivenEvent(final RewardGivenEvent event) {
        postEvent(new HRewardGivenEvent(
                event.RewardId,
                RewardStorage.getLastGivenTimeMillis(event.RewardId),
                RewardStorage.getTimesGiven(event.RewardId),
                RewardStorage.getLastSeqIdxGiven(event.RewardId)));
    }

    @Subscribe
    public void onRewardTakenEvent(final RewardTakenEvent event) {
        // The taken event sends the same given-side fields as the given event, read when the take
        // is handled, so receivers see storage as it stands at that moment.
        postEvent(new HRewardTakenEvent(
                event.RewardId,
                RewardStorage.getLastGivenTimeMillis(event.RewardId),
                RewardStorage.getTimesGiven(event.RewardId),
                RewardStorage.getLastSeqIdxGiven(event.RewardId)));
    }
}
