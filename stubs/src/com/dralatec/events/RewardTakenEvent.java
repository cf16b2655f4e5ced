// Stand-in for the maker's core module (outside code): event posted on the core bus when a reward is taken.
package com.dralatec.events;

public class RewardTakenEvent {

    public final String RewardId;

    public RewardTakenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
