// Stand-in for the maker's core module (outside code): event posted on the core bus when a reward is given.
package com.dralatec.events;

public class RewardGivenEvent {

    public final String RewardId;

    public RewardGivenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
