package com.dralatec.sync;

import org.json.JSONObject;

// Decides which state wins when the server's state differs from the local one.
public interface IStateConflictResolver {

    // The default: the server's state wins.
    IStateConflictResolver ResolveWithRemote = new IStateConflictResolver() {
        @Override
        public void resolveConflict(JSONObject remote, JSONObject local, JSONObject diff, IStateConflictResolverCallback callback) {
            callback.onResolve(ConflictResolveStrategy.REMOTE, null);
        }
    };

    void resolveConflict(JSONObject remote, JSONObject local, JSONObject diff, IStateConflictResolverCallback callback);

    interface IStateConflictResolverCallback {
        // customResolvedJson is read only with CUSTOM.
        void onResolve(ConflictResolveStrategy resolveStrategy, JSONObject customResolvedJson);
    }

    enum ConflictResolveStrategy {
        REMOTE,
        LOCAL,
        CUSTOM
    }
}
