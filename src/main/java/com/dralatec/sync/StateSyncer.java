/*
 * Keeps component state in step with a server under a user id, and pushes live events once that
 * state is synced. startSync checks canStartOperation, sets the flags and calls runSync. runSync
 * either pushes local state or starts StateConnectTask, which reads the connect reply and then
 * pushes local state, applies the remote state, or diffs the two and hands any conflict to a
 * resolver. sendEvent sends events through LiveEventTask only when the state is synced and
 * unchanged, and otherwise starts a sync. A self-rescheduling touch request runs every
 * aliveTimeout milliseconds on the main looper. The running, synced and changed flags are shared
 * across threads, and results go out as bus events and through BridgeUtils.ghs.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.highway.BridgeUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayEvent;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.highway.ICustomRequestHandler;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.sync.store.ISyncComponent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that subscribes itself to the bus on construction, so the same instance
 * receives AppToBackgroundEvent for the life of the process.
 */
public class StateSyncer {

    private static final String TAG = "DRALATEC StateSyncer";
    /**
     * Created lazily inside getInstance under the class lock.
     */
    private static StateSyncer instance = null;

    /**
     * Set only by shutdown, and nothing shown clears it; while set, operations, event sends and
     * state requests return early.
     */
    private boolean disabled = false;
    /**
     * True while a sync or reset is in flight; canStartOperation refuses new work while it is set,
     * and the sync paths or their callbacks clear it.
     */
    private boolean running = false;

    /**
     * True after a successful sync; sendEvent only takes the live path when this is true and
     * nothing has changed locally.
     */
    private boolean synced = false;
    /**
     * Set by startSync; until then sendEvent drops events that cannot go live and does not start a
     * sync on its own.
     */
    private boolean syncRequested = false;
    /**
     * Set to true by every setSynced(true) and cleared by resetSyncFlags; runSync needs it to
     * choose the push-only path.
     */
    private boolean resyncNeeded = false;
    /**
     * Mirrored in KeyValueStorage so a pending local change survives a restart.
     */
    private boolean stateChanged = false;

    /**
     * Last user id saved by saveUid; runSync compares it with the current value to detect a user
     * switch.
     */
    private String uid = null;
    private HighwayUidType uidType = null;
    /**
     * Persisted, so once a social id has been seen, later runs can take the push-only resync path.
     */
    private boolean socialUidArrived = false;
    /**
     * Guards the 409 handling so a single logout runs until markSocialUidArrived clears the flag.
     */
    private boolean logoutInProgress = false;

    /**
     * Bound to the main looper and used only for the touch loop, so
     * removeCallbacksAndMessages(null) cancels that loop.
     */
    private Handler handler;
    /**
     * Milliseconds between touches; replaced by the server's aliveTimeout seconds, so 30 becomes
     * 30000.
     */
    private long aliveTimeout = 60 * 1000;

    private StateSyncer() {
        handler = new Handler(Looper.getMainLooper());
        BusProvider.getInstance().register(this);
        // Any stored value counts as changed; only the presence of the key matters.
        stateChanged = KeyValueStorage.getValue("dralatec.sync.state.changed") != null;
        loadUid();
        loadSocialUidArrived();
    }

    /**
     * Creation is guarded by the class lock, so concurrent first calls build a single instance.
     */
    public static StateSyncer getInstance() {
        synchronized (StateSyncer.class) {
            if (instance == null){
                instance = new StateSyncer();
            }
        }

        return instance;
    }

    @TargetApi(3)
    private class LiveEventTask extends AsyncTask<Object, Object, Object> {
        /**
         * Adds the keep-alive value, posts the event and, on 200, restarts the touch countdown. On
         * any other status it marks the state changed, so the next sendEvent runs a full sync
         * instead, handles 403 or 409 with a notification, and clears the sync flags. A null
         * response changes nothing.
         */
        protected String sendInBackground(Object... args) {
            HighwayEvent he = (HighwayEvent) args[0];
            try {
                addAliveTimeout(he.getPostData());
                HttpResponse response = BridgeUtils.nup(he.getPostData(),
                        HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/live"));

                if(response != null) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        scheduleTouch();
                        DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");
                    } else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent. Got response: " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                        // Once this is set, sendEvent no longer takes the live path until a sync
                        // succeeds and clears it through setSynced.
                        setStateChanged(true);
                        handleStatusCode(response, true);
                        resetSyncFlags();
                    }
                }
            } catch (Exception e) {
                // Any exception, including JSON errors from addAliveTimeout, leaves the syncer
                // unsynced and not running.
                resetSyncFlags();
                DralatecUtils.LogError(TAG, e.toString());
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object... args) {
            return sendInBackground(args);
        }
    }

    @TargetApi(3)
    private class StateConnectTask extends AsyncTask<Object, Object, Object> {

        /**
         * Compares entries by index up to the longer length, so remote [1,2,3] against local [1,5]
         * gives [{remote:2,local:5},{remote:3}]. Entries that exist only in local produce nothing.
         * Nested objects and arrays recurse, and their diffs are appended only when non-null.
         */
        private JSONArray diffArrays(JSONArray remote, JSONArray local) throws JSONException {
            JSONArray ret = new JSONArray();
            int size = Math.max(remote.length(), local.length());

            for (int i = 0; i < size; i++) {
                Object robj = (remote.length() > i) ? remote.get(i) : null;
                Object lobj = (local.length() > i) ? local.get(i) : null;

                if (robj != null && lobj != null){
                    if (robj instanceof JSONObject && lobj instanceof JSONObject) {
                        JSONObject diff = diffObjects((JSONObject)robj, (JSONObject)lobj);
                        if (diff != null) {
                            ret.put(diff);
                        }
                    } else if (robj instanceof JSONArray && lobj instanceof JSONArray) {
                        JSONArray arrDiff = diffArrays((JSONArray)robj, (JSONArray)lobj);
                        if (arrDiff != null){
                            ret.put(arrDiff);
                        }
                    } else if (robj.equals(lobj)){
                        continue;
                    } else {
                        ret.put(buildDiffEntry(robj, lobj));
                    }
                } else if (lobj == null && robj != null ) {
                    ret.put(buildDiffEntry(robj, null));
                }
            }
            // Null, not an empty array, tells callers that the arrays match, and they skip the
            // entry.
            if (ret.length() == 0) {
                return null;
            }
            return ret;
        }

        /**
         * Pairs the two values; org.json's put with a null value removes the key, so a missing
         * local value gives an entry with no "local" key at all.
         */
        private JSONObject buildDiffEntry(Object remote, Object local) throws JSONException {
            JSONObject ret = new JSONObject();
            ret.put("remote", remote);
            ret.put("local", local);
            return ret;
        }

        /**
         * Walks the union of keys from both objects, but a key present only locally records
         * nothing, so only remote-side and differing values show up. Numbers of different boxed
         * types are compared by parsing their text. Any exception returns null, which callers read
         * the same way as no difference.
         */
        private JSONObject diffObjects(JSONObject remote, JSONObject local) {
            JSONObject ret = new JSONObject();

            try {
                Set<String> keys = new HashSet<>();
                keys.addAll(listKeys(remote));
                keys.addAll(listKeys(local));

                for (String key : keys) {
                    Object rval = remote.opt(key);
                    Object lval = local.opt(key);

                    // Key only in remote: recorded with remote value only; key only in local:
                    // skipped.
                    if (rval == null || lval == null) {
                        if (lval == null && rval != null){
                            ret.put(key, buildDiffEntry(rval, null));
                        }
                        continue;
                    }

                    if (rval instanceof JSONObject && lval instanceof JSONObject) {
                        JSONObject diff = diffObjects((JSONObject)rval, (JSONObject)lval);
                        if (diff != null) {
                            ret.put(key, diff);
                        }
                        continue;
                    } else if (rval instanceof JSONArray && lval instanceof JSONArray){
                        JSONArray arrDiff = diffArrays((JSONArray)rval, (JSONArray)lval);
                        if (arrDiff != null){
                            ret.put(key, arrDiff);
                        }
                        continue;
                    } else if (rval.getClass() != lval.getClass()){
                        try {
                            if (rval instanceof Double || lval instanceof Double) {
                                Double drval = Double.parseDouble(rval.toString());
                                Double dlval = Double.parseDouble(lval.toString());
                                if (!drval.equals(dlval)){
                                    ret.put(key, buildDiffEntry(drval, dlval));
                                }
                                continue;
                            } else if (rval instanceof Long || lval instanceof Long) {
                                Long lrval = Long.parseLong(rval.toString());
                                Long llval = Long.parseLong(lval.toString());
                                if (!lrval.equals(llval)){
                                    ret.put(key, buildDiffEntry(lrval, llval));
                                }
                                continue;
                            } else if (rval instanceof Float || lval instanceof Float) {
                                Float frval = Float.parseFloat(rval.toString());
                                Float flval = Float.parseFloat(lval.toString());
                                if (!frval.equals(flval)){
                                    ret.put(key, buildDiffEntry(frval, flval));
                                }
                                continue;
                            } else {
                                DralatecUtils.LogDebug(TAG, "Unable to handle different types "
                                        + rval + " (" + rval.getClass().getName() + ") "
                                        + lval + "(" + lval.getClass().getName() + ")");
                                ret.put(key, buildDiffEntry(rval, lval));
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            DralatecUtils.LogDebug(TAG, "Unable to handle different types "
                                    + rval + " (" + rval.getClass().getName() + ") "
                                    + lval + "(" + lval.getClass().getName() + ")");
                            ret.put(key, buildDiffEntry(rval, lval));
                            continue;
                        }
                    } else if (rval.equals(lval)) {
                        continue;
                    } else {
                        ret.put(key, buildDiffEntry(rval, lval));
                    }
                }
            } catch (Exception e) {
                DralatecUtils.LogError(TAG, "Problem while creating diff state, stopping");
                return null;
            }

            // Null for an empty result lets a parent diff drop this key entirely.
            if (ret.length() == 0) {
                return null;
            }
            return ret;
        }

        /**
         * Posts the connect request and reads aliveTimeout, state, needed and last from the reply.
         * It then chooses between pushing local state, resolving conflicts and applying the remote
         * state. On every path except the resolver branch, the finally block clears running.
         */
        private void connectAndSync() {
            // after a conflict resolution the resolver clears the running flag itself
            boolean stopRunning = true;
            try {
                // When BridgeUtils.nsi() is false, nothing is sent and the failure is posted as
                // SERVER_ERROR.
                if (BridgeUtils.nsi()){
                    HttpResponse response = BridgeUtils.nup(BridgeUtils.hug(),
                            HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/connect"));

                    // The null test comes first so a missing response is reported with status -1
                    // instead of being dereferenced.
                    if ((response == null) || (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
                        int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;
                        postSyncFailure(errorCodeFor(response), "Got a server error or status code different than 200 or no response: " + statusCode);
                        // shouldNotify is false here because the failure event was already posted
                        // just above, so a 409 does not post twice.
                        handleHttpError(response);
                        return;
                    }

                    String output = BridgeUtils.nug(response);
                    DralatecUtils.LogDebug(TAG, "(AsyncStateSyncer) Got a success response from server with data: " + output );

                    JSONObject responseJson = new JSONObject(output);
                    // Seconds from the server become milliseconds, with 60 when the key is absent;
                    // the touch is rescheduled right away so the new interval applies.
                    aliveTimeout = TimeUnit.SECONDS.toMillis(responseJson.optInt("aliveTimeout", 60));
                    scheduleTouch();

                    JSONObject state = responseJson.optJSONObject("state");
                    JSONArray needed = responseJson.optJSONArray("needed");
                    boolean last = responseJson.optBoolean("last");

                    // Written at the end of every successful branch, so the "last" shortcut only
                    // applies on devices that have synced before.
                    String syncedBefore = KeyValueStorage.getValue("dralatec.sync.synced.before");

                    if (last && syncedBefore != null){
                        if (isStateChanged()){
                            // pushLocalState sets synced and clears running itself, before the
                            // send completes.
                            pushLocalState();
                        } else {
                            setSynced(true);
                            running = false;
                        }
                        // Posted in both sub-branches without waiting for the push, because
                        // sendState works asynchronously.
                        notifyEmptySyncFinished();
                    } else if (!allComponentsAccept(needed) && isStateChanged()) {
                        // there are conflicts and we need to resolve them
                        DralatecUtils.LogDebug(TAG, "There are conflicts between local state and remote state, trying to resolve");
                        resolveConflicts(state, needed);
                        stopRunning = false;
                    } else {
                        applyStateAndNeeded(state, needed);
                        setSynced(true);
                    }

                    // Also reached after resolveConflicts has handed off to the resolver callback,
                    // before the conflict is settled.
                    KeyValueStorage.setValue("dralatec.sync.synced.before", "1");
                } else {
                    postSyncFailure(StateSyncErrorCode.SERVER_ERROR, "Unable to perform state sync since network is unavailable");
                }
            } catch (Exception e) {
                postSyncFailure(StateSyncErrorCode.GENERAL_ERROR, "Unable to sync state " + e.getLocalizedMessage());
            } finally {
                if (stopRunning) {
                    running = false;
                }
            }
        }

        /**
         * Each component applies the state; FINISHED_UPDATED names go to finished and FAILED names
         * to failed, and other results to neither. Failure is posted only when every component
         * failed. With zero components 0 equals 0, so that case posts UPDATE_STATE_ERROR too.
         */
        private void applyRemoteState(JSONObject state) {
            DralatecUtils.LogDebug(TAG, "Resetting local state with state " + state);

            List<String> finished = new ArrayList<>();
            List<String> failed = new ArrayList<>();

            for(ISyncComponent sc : GrowSync.getInstance().getSyncComponents()){
                ISyncComponent.SyncResult result = sc.applyState(state);

                if (result == ISyncComponent.SyncResult.FAILED){
                    failed.add(sc.getName());
                } else if (result == ISyncComponent.SyncResult.FINISHED_UPDATED){
                    finished.add(sc.getName());
                }
            }

            if (failed.size() == GrowSync.getInstance().getSyncComponents().size()){
                postSyncFailure(StateSyncErrorCode.UPDATE_STATE_ERROR, "Unable to update state for: " + failed.toString());
            } else {
                notifySyncFinished(finished, failed);
            }
        }

        /**
         * The needed values are collected from the components before applyRemoteState can
         * overwrite them.
         */
        private void applyStateAndNeeded(JSONObject state, JSONArray needed) {
            sendNeededState(needed);
            applyRemoteState(state);
        }

        /**
         * True when no component rejects, including when there are no components.
         */
        private boolean allComponentsAccept(JSONArray needed) {
            for(ISyncComponent sc : GrowSync.getInstance().getSyncComponents()){
                if (!sc.acceptsNeeded(needed)) {
                    return false;
                }
            }
            return true;
        }

        private Collection<String> listKeys(JSONObject obj) {
            List<String> keys = new ArrayList<>();

            for (Iterator<String> i = obj.keys(); i.hasNext(); ) {
                keys.add(i.next());
            }

            return keys;
        }

        /**
         * Builds the local state from the components and strips the needed keys from it, then
         * diffs remote against local. An empty diff sends the needed state and finishes. Without a
         * resolver the remote state wins. With a resolver, the callback picks remote, local or a
         * custom state and then sets synced and clears running.
         */
        private void resolveConflicts(final JSONObject remote, final JSONArray needed) {
            DralatecUtils.LogDebug(TAG, "Trying to find conflicts with current state");
            final JSONObject local = fetchCurrentState();
            // Mutates local in place, so the LOCAL strategy later pushes state without the needed
            // keys.
            filterNeededState(local, needed);
            JSONObject diff = diffObjects(remote, local);
            if (diff != null && diff.length() > 0) {
                DralatecUtils.LogDebug(TAG, "Remote state is different than the local state, resolving via resolver " + diff.toString());
                if (GrowSync.getInstance().StateConflictResolver != null) {
                    GrowSync.getInstance().StateConflictResolver.resolveConflict(remote, local, diff, new IStateConflictResolver.IStateConflictResolverCallback() {
                        @Override
                        public void onResolve(IStateConflictResolver.ConflictResolveStrategy resolveStrategy, JSONObject customResolvedJson) {
                            if (resolveStrategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
                                DralatecUtils.LogDebug(TAG, "Conflict resolved with server state");
                                applyStateAndNeeded(remote, needed);
                            } else if (resolveStrategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
                                DralatecUtils.LogDebug(TAG, "Conflict resolved with local state");
                                // The finish event is posted right after starting the push,
                                // without waiting for the server reply.
                                pushState(local);
                                notifyEmptySyncFinished();
                            } else {
                                DralatecUtils.LogDebug(TAG, "Conflict resolved with custom state");
                                // resolved with custom state, need to save this state to the server and reset local state
                                pushState(customResolvedJson);
                                applyRemoteState(customResolvedJson);
                            }
                            setSynced(true);
                            running = false;
                        }
                    });
                    // Returning early skips the flag updates below; the callback does them when it
                    // runs, which is why connectAndSync leaves running set on this path.
                    return;
                } else {
                    DralatecUtils.LogDebug(TAG, "No resolver was found using server state");
                    applyStateAndNeeded(remote, needed);
                }
            } else {
                DralatecUtils.LogDebug(TAG, "WOW! the state on the server is exactly the same as the local one");
                sendNeededState(needed);
                notifyEmptySyncFinished();
            }
            setSynced(true);
            running = false;
        }

        @Override
        protected Object doInBackground(Object... args) {
            connectAndSync();
            return null;
        }
    }

    /**
     * Going to the background sends a stop request for the current id and cancels the pending
     * touch loop.
     */
    @Subscribe
    public void onAppToBackgroundEvent(AppToBackgroundEvent appToBackgroundEvent){
        stopSync(null);
    }

    /**
     * Each component may add its own entries for the server's needed list into the shared object.
     */
    private JSONObject collectComponentState(JSONArray fromServer){
        JSONObject ret = new JSONObject();
        for(ISyncComponent sc : GrowSync.getInstance().getSyncComponents()){
            sc.putNeededState(fromServer, ret);
        }
        return ret;
    }

    /**
     * Only entries starting with "sync." are handled; the prefix is stripped and the key is
     * removed from localState. needed ["sync.items","other"] removes "items" and ignores "other".
     * replace removes every occurrence of the prefix, not just the leading one.
     */
    private  JSONObject filterNeededState(JSONObject localState, JSONArray needed){
        JSONObject filtered = new JSONObject();
        for (int cNum = 0; cNum < needed.length(); cNum++) {
            try {
                String key = needed.getString(cNum);
                if (key.startsWith("sync.")) {
                    key = key.replace("sync.", "");
                    Object res = localState.remove(key);
                    if (res != null){
                        filtered.put(key, res);
                    }
                }
            } catch (JSONException e) {
                // A non-string entry is logged and skipped, so the remaining entries are still
                // processed.
                DralatecUtils.LogDebug(TAG, "Unable to parse needed from server: " + e.getLocalizedMessage());
            }
        }
        return filtered;
    }

    private void sendNeededState(JSONArray needed) {
        JSONObject toServer = collectComponentState(needed);
        pushState(toServer);
    }

    /**
     * Creates "extra" when it is absent and writes the interval in seconds, so 60000 ms becomes
     * 60.
     */
    private void addAliveTimeout(JSONObject postData) throws JSONException {
        if (postData.opt("extra") == null){
            postData.put("extra", new JSONObject());
        }
        postData.getJSONObject("extra").put("aliveTimeout", TimeUnit.MILLISECONDS.toSeconds(aliveTimeout));
    }

    private void notifyResetStarted() {
        DralatecUtils.LogDebug(TAG, "State reset started!");
        BusProvider.getInstance().post(new StateResetStartedEvent());
        BridgeUtils.ghs("state_reset_started", new JSONObject());
    }

    private void notifyResetFinished() {
        DralatecUtils.LogDebug(TAG, "State reset successfully!");
        BusProvider.getInstance().post(new StateResetFinishedEvent());
        BridgeUtils.ghs("state_reset_finished", new JSONObject());
    }

    /**
     * Posts the failure on the bus and forwards the numeric error code through BridgeUtils.ghs; if
     * building the extra fails, the event is still sent without the code.
     */
    private void postResetFailure(StateSyncErrorCode errorCode, String errorMessage) {
        DralatecUtils.LogError(TAG, "State reset failed (" + errorCode + "): " + errorMessage);
        BusProvider.getInstance().post(new StateResetFailedEvent(errorCode, errorMessage));
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: state_reset_failed");
        }
        BridgeUtils.ghs("state_reset_failed", extra);
    }

    private void notifySyncStarted() {
        DralatecUtils.LogDebug(TAG, "State sync started!");
        BusProvider.getInstance().post(new StateSyncStartedEvent());
        BridgeUtils.ghs("state_sync_started", new JSONObject());
    }

    private void notifySyncFinished(List<String> compFinished, List<String> compFailed){
        DralatecUtils.LogDebug(TAG, "State synced successfully!");
        BusProvider.getInstance().post(new StateSyncFinishedEvent(compFinished, compFailed));
        BridgeUtils.ghs("state_sync_finished", new JSONObject());
    }

    private void notifyEmptySyncFinished(){
        this.notifySyncFinished(new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Reports every registered component as finished and none as failed.
     */
    private void notifySyncFinishedWithComponents(){
        List<String> compFinished = new ArrayList<>();
        for(ISyncComponent sc : GrowSync.getInstance().getSyncComponents()){
            compFinished.add(sc.getName());
        }
        this.notifySyncFinished(compFinished, new ArrayList<String>());
    }

    private void postSyncFailure(StateSyncErrorCode errorCode, String errorMessage) {
        DralatecUtils.LogError(TAG, "State sync failed (" + errorCode + "): " + errorMessage);
        BusProvider.getInstance().post(new StateSyncFailedEvent(errorCode, errorMessage));
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: state_sync_failed");
        }
        BridgeUtils.ghs("state_sync_failed", extra);
    }

    /**
     * A non-null uid targets a previous user during a switch, and null uses the current id.
     * Clearing the handler then stops the touch loop.
     */
    private synchronized void stopSync(String uid) {
        DralatecUtils.LogDebug(TAG, "Sending stop-sync for uid=" + uid);
        if (uid != null) {
            postStateRequest("hotlanes/state/stop", uid);
        } else {
            postStateRequestForCurrentUid("hotlanes/state/stop");
        }
        handler.removeCallbacksAndMessages(null);
    }

    private void postStateRequestForCurrentUid(String url){
        postStateRequest(url, BridgeUtils.ghsu());
    }

    /**
     * Sends the given state with no id and no callbacks.
     */
    private void pushState(JSONObject state){
        overrideWithState(state, null, null);
    }

    /**
     * The same runnable is used for success and failure, so it runs whichever way the send ends.
     */
    private void pushStateWithCallback(String uid, final Runnable r) {
        overrideServerState(uid, r, r);
    }

    private void pushStateThen(final Runnable r) {
        pushStateWithCallback(null, r);
    }

    private void pushLocalState() {
        pushStateWithCallback(null, null);
    }

    /**
     * Sends the state fetched from the components and marks synced and not running at once,
     * without waiting for the server reply.
     */
    private void overrideServerState(String uid, final Runnable successCallback, final Runnable failCallback) {
        DralatecUtils.LogDebug(TAG, "Preparing current state for sending to server");
        final JSONObject state = fetchCurrentState();
        DralatecUtils.LogDebug(TAG, "Overriding state on server and clearing events " + state);
        sendState(state, uid, successCallback, failCallback);
        setSynced(true);
        running = false;
    }

    private void overrideWithState(JSONObject state, Runnable successCallback, Runnable failCallback){
        sendState(state, null, successCallback, failCallback);
    }

    /**
     * An empty state sends nothing, leaves the touch countdown alone and runs neither callback.
     * Otherwise the state's top-level keys and the keep-alive value are merged into the request
     * body.
     */
    private void sendState(final JSONObject state, String uid, final Runnable successCallback, final Runnable failCallback){
        if (state.length() > 0) {
            BridgeUtils.hup("hotlanes/state/send", uid, new ICustomRequestHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    DralatecUtils.LogDebug(TAG, "Succeeded in sending state to server!");
                    if (successCallback != null) successCallback.run();
                }

                @Override
                public void onFail(final String message, HttpResponse response) {
                    DralatecUtils.LogError(TAG, "Failed to send state to server, reason: " + message);
                    // 403 shuts sync down and 409 triggers a logout with a notification before the
                    // fail callback runs.
                    handleStatusCode(response, true);
                    if (failCallback != null) failCallback.run();
                }

                @Override
                public void addCustomJSONData(JSONObject postData) throws JSONException {
                    // Top-level keys overwrite any same-named keys already in postData.
                    for (Iterator<String> i = state.keys(); i.hasNext(); ) {
                        String key = i.next();
                        postData.put(key, state.get(key));
                    }
                    addAliveTimeout(postData);
                }
            });
            scheduleTouch();
        }
    }

    /**
     * Skipped while disabled; runs off the main thread through BridgeUtils.hua. Non-200 replies go
     * to handleStatusCode, a null reply is ignored and exceptions are only logged.
     */
    private void postStateRequest(final String url, final String uid) {
        if (disabled){
            DralatecUtils.LogError(TAG, "Unable to send state sync event, since state sync is disabled");
            return;
        }
        BridgeUtils.hua(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    JSONObject postData = BridgeUtils.hug(uid);
                    addAliveTimeout(postData);
                    HttpResponse resp = BridgeUtils.nup(postData, HighwayConfig.getInstance().getFullServicesUrl(url));
                    if (resp != null && resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        handleStatusCode(resp, true);
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError(TAG, "Unable to send request to " + url + ": " + e.getLocalizedMessage());
                }
                return null;
            }
        });
    }

    /**
     * The storage key mirrors the field so loading in the constructor restores it.
     */
    private void setStateChanged(boolean stateChanged){
        this.stateChanged = stateChanged;
        if (stateChanged) {
            KeyValueStorage.setValue("dralatec.sync.state.changed", "YES");
        } else {
            KeyValueStorage.deleteKeyValue("dralatec.sync.state.changed");
        }
    }

    /**
     * true clears the changed flag and sets resyncNeeded; false only changes the synced field.
     */
    private void setSynced(boolean synced){
        this.synced = synced;
        if (this.synced){
            setStateChanged(false);
            if (!resyncNeeded){
                resyncNeeded = true;
            }
        }
    }

    private boolean isStateChanged() {
        return stateChanged;
    }

    /**
     * setSynced(false) leaves stateChanged as it is, so pending local changes still force a sync
     * later.
     */
    private void resetSyncFlags(){
        resyncNeeded = false;
        running = false;
        setSynced(false);
    }

    private boolean handleHttpError(HttpResponse resp){
        return handleStatusCode(resp, false);
    }

    /**
     * Returns true when it handled the status: 403 disables sync for good, and 409 logs out of
     * every provider. A null response maps to -1 and returns false.
     */
    private boolean handleStatusCode(HttpResponse resp, boolean shouldNotify){
        int statusCode = resp != null ? resp.getStatusLine().getStatusCode() : -1;
        switch (statusCode) {
            case HttpStatus.SC_FORBIDDEN:
                DralatecUtils.LogError(TAG, "This application is not allowed to Sync State, shutting down State Sync!");
                this.shutdown();
                return true;
            case HttpStatus.SC_CONFLICT:
                // Check-and-set under the lock lets concurrent 409 replies trigger only one
                // logout.
                synchronized (this) {
                    if (logoutInProgress) return true;
                    logoutInProgress = true;
                }

                DralatecUtils.LogError(TAG, "User is already connected on another device! Logging out...");
                if (shouldNotify) {
                    this.postSyncFailure(StateSyncErrorCode.USER_ALREADY_CONNECTED, "User is already connected on another device!");
                }
                DralatecProfile.getInstance().logoutFromAllProviders();
                return true;
            default:
                return false;
        }
    }

    /**
     * Allows work only when sync is enabled, nothing is running and BridgeUtils.ghsu() gives a
     * non-empty id.
     */
    private synchronized boolean canStartOperation() {
        if (disabled){
            DralatecUtils.LogError(TAG, "Unable to start operation, since sync it's disabled");
            return false;
        }

        if (running) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since sync already running");
            return false;
        }

        String socialUid = BridgeUtils.ghsu();

        if (TextUtils.isEmpty(socialUid)) {
            DralatecUtils.LogDebug(TAG, "Unable to start operation without a UID, waiting for connection");
            return false;
        }

        return true;
    }

    /**
     * There are three paths. On a user switch it stops the old id, saves the new one, then either
     * pushes local state (device-only id) or connects, clearing local state first when both ids
     * are social. Without a switch it either pushes local state for a returning social user or
     * connects.
     */
    private synchronized void runSync() {
        notifySyncStarted();

        // True only when an id was saved before and it differs from the current one; a first run
        // with no saved id counts as unchanged.
        if (uidChanged()){
            // already have saved uid, but not current one
            // stops synchronization with the previous user and starts a new one with the current user
            stopSync(uid);
            scheduleTouch();
            // Captured before saveUid overwrites uidType, so the social-to-social check sees the
            // previous type.
            HighwayUidType lastUidType = uidType;

            saveUid();

            if (BridgeUtils.ghut() == HighwayUidType.DEVICE_ONLY) {
                DralatecUtils.LogDebug(TAG, "Got a device uid while having a UID already");
                // uid already holds the new id here, because saveUid ran above.
                pushStateWithCallback(uid, new Runnable() {
                    @Override
                    public void run() {
                        notifyEmptySyncFinished();
                    }
                });
            } else {
                if (lastUidType == HighwayUidType.SOCIAL && BridgeUtils.ghut() == HighwayUidType.SOCIAL) {
                    // Clearing before the connect keeps the previous social user's data out of the
                    // new user's state.
                    clearLocalState();
                }
                startAsyncSync();
            }
        } else {
            // First run: stores the current id so later runs can detect a switch.
            if (TextUtils.isEmpty(uid)){
                saveUid();
            }

            // For a returning social user with resyncNeeded set and BridgeUtils.ghis() true, only
            // the local state is pushed and every component is reported finished.
            if (isSocialUidArrived() && resyncNeeded && BridgeUtils.ghut() == HighwayUidType.SOCIAL && BridgeUtils.ghis()) {
                pushStateThen(new Runnable() {
                    @Override
                    public void run() {
                        notifySyncFinishedWithComponents();
                    }
                });
            } else {
                startAsyncSync();
            }
        }

        // Marked after the decisions above, so on the first social id the check at the push-only
        // branch still sees the old value.
        if (BridgeUtils.ghut() == HighwayUidType.SOCIAL){
            // we got a social UID
            markSocialUidArrived();
        }
    }

    private void clearLocalState() {
        DralatecUtils.LogDebug(TAG, "Clearing local state!");
        for(ISyncComponent syncComponent : GrowSync.getInstance().getSyncComponents()) {
            syncComponent.clearState();
        }
    }

    private void startAsyncSync() {
        BridgeUtils.hua(new StateConnectTask());
    }

    /**
     * uidType is persisted as its integer value and restored with HighwayUidType.valueOf in
     * loadUid.
     */
    private void saveUid() {
        uid = BridgeUtils.ghsu();
        KeyValueStorage.setValue("dralatec.sync.uid", uid);
        uidType = BridgeUtils.ghut();
        KeyValueStorage.setValue("dralatec.sync.uid.type", String.valueOf(uidType.getValue()));
    }

    /**
     * A stored type that cannot be parsed leaves uidType null; NumberFormatException is a subclass
     * of IllegalArgumentException, so it is caught too.
     */
    private void loadUid() {
        String uid = KeyValueStorage.getValue("dralatec.sync.uid");

        if (!TextUtils.isEmpty(uid)) {
            this.uid = uid;
            String uidType = KeyValueStorage.getValue("dralatec.sync.uid.type");
            if (!TextUtils.isEmpty(uidType)) {
                try {
                    this.uidType = HighwayUidType.valueOf(Integer.parseInt(uidType));
                } catch (IllegalArgumentException e) {
                    this.uidType = null;
                    DralatecUtils.LogDebug(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Clearing logoutInProgress lets a later 409 log out again.
     */
    private void markSocialUidArrived() {
        synchronized (this) {
            logoutInProgress = false;

            if (!socialUidArrived) {
                socialUidArrived = true;
                KeyValueStorage.setValue("dralatec.sync.social.uid.arrived", String.valueOf(true));
            }
        }
    }

    private void loadSocialUidArrived() {
        // Any non-empty stored value counts as arrived.
        socialUidArrived = !TextUtils.isEmpty(KeyValueStorage.getValue("dralatec.sync.social.uid.arrived"));
    }

    /**
     * Needs the same preconditions as a sync plus a synced state. On success it clears the
     * components and pushes the resulting state; overrideServerState clears running, and the
     * finish event follows the push reply. On failure it reports, handles 403 or 409 and clears
     * running.
     */
    public synchronized void resetState() {
        if (!canStartOperation() || !synced) {
            DralatecUtils.LogDebug(TAG, "Unable to reset state, since either not ready or state is not synced");
            return;
        }

        running = true;
        notifyResetStarted();

        BridgeUtils.hup("hotlanes/state/reset", new ICustomRequestHandler() {
            @Override
            public void addCustomJSONData(JSONObject postData) throws JSONException {
                addAliveTimeout(postData);
            }

            @Override
            public void onSuccess(JSONObject response) {
                clearLocalState();
                pushStateThen(new Runnable() {
                    @Override
                    public void run() {
                        notifyResetFinished();
                    }
                });
            }

            @Override
            public void onFail(String message, HttpResponse response) {
                postResetFailure(errorCodeFor(response), message);
                handleHttpError(response);
                running = false;
            }
        });

        // Scheduled right after the request is queued, without waiting for its reply.
        scheduleTouch();
    }

    /**
     * 409 maps to USER_ALREADY_CONNECTED; every other status, and a missing response, map to
     * SERVER_ERROR.
     */
    private StateSyncErrorCode errorCodeFor(HttpResponse response) {
        int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;
        if (statusCode == HttpStatus.SC_CONFLICT) {
            return StateSyncErrorCode.USER_ALREADY_CONNECTED;
        }

        return StateSyncErrorCode.SERVER_ERROR;
    }

    /**
     * Each component writes its current values into one shared object.
     */
    private JSONObject fetchCurrentState() {
        DralatecUtils.LogDebug(TAG, "Fetching current state");
        final JSONObject state = new JSONObject();
        for(ISyncComponent syncComponent : GrowSync.getInstance().getSyncComponents()) {
            syncComponent.putCurrentState(state);
        }
        return state;
    }

    private boolean uidChanged() {
        return uid != null && !uid.equals(BridgeUtils.ghsu());
    }

    /**
     * Replaces any pending message with one touch after aliveTimeout. That touch posts its request
     * and schedules the next, so the loop runs until something clears the handler.
     */
    private synchronized void scheduleTouch(){
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                postStateRequestForCurrentUid("hotlanes/state/touch");
                scheduleTouch();
            }
        }, aliveTimeout);
    }

    /**
     * The check-and-set under the lock makes shutdown run only once, even when several 403 replies
     * arrive.
     */
    private void shutdown() {
        synchronized (this) {
            if (disabled) return;
            disabled = true;
        }

        DralatecUtils.LogDebug(TAG, "Shutting down State Sync!");
        running = false;
        synced = false;
        resyncNeeded = false;
        GrowSync.getInstance().onStateSyncShutdown();
    }

    /**
     * Runs on a new thread. An event that cannot be built is dropped. When local state changed,
     * sync is not done or the event has no id, the event is not sent; a sync starts instead, but
     * only if startSync was called earlier and nothing is running. Otherwise the event is sent
     * through LiveEventTask.
     */
    public void sendEvent(final String name, final JSONObject extra) {
        if (disabled){
            DralatecUtils.LogError(TAG, "Unable to send state sync event, since state sync is disabled");
            return;
        }

        DralatecUtils.LogDebug(TAG, "Trying to send event: " + name + " with extra info: " + extra);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HighwayEvent he = buildEvent(name, extra);
                if (he == null) {
                    DralatecUtils.LogError(TAG, "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                } else if (isStateChanged() || !synced || !he.hasUid()) {
                    if (syncRequested) {
                        // Marking the state changed first makes the sync push local changes
                        // instead of taking the "last" shortcut.
                        StateSyncer.this.setStateChanged(true);
                        synchronized (StateSyncer.this) {
                            if (!StateSyncer.this.running){
                                StateSyncer.this.running = true;
                                notifySyncStarted();
                                startAsyncSync();
                            }
                        }
                    }
                    return;
                }
                BridgeUtils.hua(new LiveEventTask(), he);
            }
        });
        thread.start();
    }

    /**
     * Wraps the name and extra, defaulting to an empty object, in the base post data under
     * "postData", next to a random uuid per event. Returns null when BridgeUtils.hug() gives null
     * or a JSON error occurs.
     */
    private HighwayEvent buildEvent(String name, JSONObject extra) {
        HighwayEvent he = null;

        if (extra == null){
            extra = new JSONObject();
            DralatecUtils.LogDebug(TAG, "No extra info for event: " + name);
        }

        try {
            JSONObject postData = BridgeUtils.hug();

            if (postData != null) {
                postData.put("name", name);
                postData.put("extra", extra);
                JSONObject customEvent = new JSONObject();
                customEvent.put("uuid", UUID.randomUUID().toString());
                customEvent.put("postData", postData);
                he = new HighwayEvent(customEvent, false);
            } else {
                DralatecUtils.LogError(TAG, "Couldn't build event postData.");
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
        }

        return he;
    }

    /**
     * Marks that sync was requested, so sendEvent may start syncs later, and clears synced before
     * runSync chooses a path.
     */
    public synchronized void startSync() {
        DralatecUtils.LogDebug(TAG, "Starting sync of StateSyncer");
        if (!canStartOperation()) return;
        syncRequested = true;
        setSynced(false);
        running = true;
        runSync();
    }

    /**
     * Only clears the sync flags; the touch loop and persisted flags are left as they are.
     */
    public void onNetworkDisconnected() {
        DralatecUtils.LogDebug(TAG, "Network was disconnected");
        if (disabled){
            DralatecUtils.LogError(TAG, "Unable process network disconnection, since state sync is disabled");
            return;
        }

        resetSyncFlags();
    }

    /**
     * Synchronized so the flag written under the lock in markSocialUidArrived is read
     * consistently.
     */
    public synchronized boolean isSocialUidArrived() {
        return socialUidArrived;
    }
}
