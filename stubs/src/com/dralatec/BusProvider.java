// Stand-in for the maker's core module (outside code): the one shared event bus of the core and its modules.
package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class BusProvider {

    // ThreadEnforcer.ANY: modules, syncers and tests post from any thread.
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY, "dralatec-core");

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
