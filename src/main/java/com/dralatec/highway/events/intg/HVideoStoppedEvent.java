/*
 * Ad event for a video stopping: it adds a completed flag, a reward type and amount, and how long
 * the video was displayed. Two constructors lead to the same state, the shorter one filling in the
 * display time.
 */
package com.dralatec.highway.events.intg;

public class HVideoStoppedEvent extends HBaseAdvertisingEvent {
    private final boolean completed;
    private final String rewardType;
    private final double rewardAmount;
    // 0 when the integration doesn't report it; the handler then measures it itself.
    private final long timeDisplayed;

    /**
     * Delegates to the six-argument constructor with timeDisplayed set to 0.
     */
    public HVideoStoppedEvent(int adType, String location, boolean completed, String rewardType, double rewardAmount) {
        this(adType, location, completed, rewardType, rewardAmount, 0);
    }

    public HVideoStoppedEvent(int adType, String location, boolean completed, String rewardType, double rewardAmount, long timeDisplayed) {
        // The base constructor must run first, so adType and location are set before this class's
        // own fields.
        super(adType, location);
        this.completed = completed;
        this.rewardType = rewardType;
        this.rewardAmount = rewardAmount;
        this.timeDisplayed = timeDisplayed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getRewardType() {
        return rewardType;
    }

    public double getRewardAmount() {
        return rewardAmount;
    }

    public long getTimeDisplayed() {
        return timeDisplayed;
    }
}
