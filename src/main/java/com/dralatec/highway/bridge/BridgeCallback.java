/*
 * Callbacks for reporting items, active state, completion, failure, and main-thread work.
 */
package com.dralatec.highway.bridge;

import java.util.List;

public interface BridgeCallback {
    void onComplete();
    void runOnMainThread(Runnable runnable);
    void onItems(List<String> items);
    void setActive(boolean active);
    void onFailed();
}
