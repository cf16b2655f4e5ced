/*
 * Fetches meta-data from the server and applies it to the sync components owned by GrowSync, as a
 * singleton driven by GrowSync.trySync and finalizeMetaDataSync. startSync marks a sync in
 * progress, posts a started event and hands a SyncTask to BridgeUtils.hua. The task builds a
 * request body from BridgeUtils.hug plus each component's addRequestData, posts it to
 * hotlanes/meta and stores the parsed response in metaData. finalizeSync applies that data only
 * when every enabled component is ready, so a stored response can wait for a later
 * finalizeMetaDataSync call. A 403 disables the syncer and tells GrowSync to stop waiting for
 * meta-data.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.BridgeUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.sync.store.ISyncComponent;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.ModelSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataSyncer {

    /**
     * instance
     */
    private static MetaDataSyncer instance = null;

    /**
     * privates
     */
    private volatile boolean syncing;
    /**
     * True once metaData has been applied to every component; only shutdownSync resets it, and
     * GrowSync.finalizeMetaDataSync skips finalizing while it is set.
     */
    private volatile boolean synced;
    /**
     * Set only by shutdownSync; once true, canStartOperation refuses every later start and
     * finalize.
     */
    private volatile boolean disabled;
    /**
     * Latest server response waiting to be applied; it is kept when components aren't ready and
     * set to null after a successful apply.
     */
    private volatile JSONObject metaData;


    /**
     * C'tor
     */
    private MetaDataSyncer() {
        this.syncing = false;
        this.synced = false;
        this.disabled = false;
        this.metaData = null;
    }

    public static MetaDataSyncer getInstance() {
        synchronized (MetaDataSyncer.class) {
            if (instance == null) {
                instance = new MetaDataSyncer();
            }
        }

        return instance;
    }

    /**
     * syncing is set while holding the lock and cleared by the task's finally block, so a second
     * startSync during a request only logs.
     */
    public synchronized void startSync() {
        DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Starting meta-data sync...");

        if (canStartOperation()) {
            syncing = true;

            sendSyncStarted();

            BridgeUtils.hua(new SyncTask());
        }
    }

    public synchronized void finalizeMetaDataSync() {
        DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Finalizing meta-data sync...");

        // Refused while a request is in flight, since the task itself calls finalizeSync once the
        // response arrives.
        if (canStartOperation()) {
            finalizeSync();
        }
    }

    // Not synchronized: the task calls it without the lock (syncing keeps others out), so posting
    // the finished event never waits on GrowSync while holding this object.
    private void finalizeSync() {
        DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Trying to finalize meta-data sync...");

        // Nothing can be applied until a response is stored; this check also returns right after a
        // successful apply, because metaData is cleared then. An empty response means nothing is newer.
        if (metaData == null) {
            DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Unable to finalize " +
                    "meta-data sync since there is no data from the server");
            return;
        }

        Collection<ISyncComponent> components =
                GrowSync.getInstance().getSyncComponents();

        boolean allReady = true;
        Iterator<ISyncComponent> iterator = components.iterator();
        while (iterator.hasNext()) {
            ISyncComponent component = iterator.next();
            // Disabled components are skipped in this readiness check, yet the update loop below
            // still calls updateMetaData on them.
            if (!component.isDisabled()) {
                // One component that isn't ready ends the check, and metaData stays stored for a
                // later finalize attempt.
                if (component.isNotReadyFor(metaData)) {
                    allReady = false;
                    break;
                }
            }
        }

        if (!allReady) {
            DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Unable to finalize " +
                    "meta-data sync since not all components are ready");
            return;
        }

        List<String> updatedComponents = new ArrayList();
        iterator = components.iterator();
        while (iterator.hasNext()) {
            ISyncComponent component = iterator.next();
            // Components are updated in set order; a FAILED result ends the method, so earlier
            // components keep their updates while synced stays false and metaData stays stored.
            ISyncComponent.SyncResult result = component.updateMetaData(metaData);
            if (result == ISyncComponent.SyncResult.FAILED) {
                sendSyncFailed(
                        ModelSyncErrorCode.UPDATE_MODEL_ERROR,
                        "Unable to update meta data for " + component.getName());
                return;
            } else if (result == ISyncComponent.SyncResult.FINISHED_UPDATED) {
                updatedComponents.add(component.getName());
                component.onMetaDataUpdated();
            }
        }

        synced = true;
        // Clearing the data keeps the same response from being applied twice.
        metaData = null;

        // The ModelSyncFinishedEvent posted here is what lets GrowSync start state sync.
        sendSyncFinished(updatedComponents);
    }

    public synchronized boolean isSynced() {
        return synced;
    }

    /**
     * Called under the object lock by the public entry points; the disabled check comes before the
     * syncing check.
     */
    private boolean canStartOperation() {
        if (disabled) {
            DralatecUtils.LogError("DRALATEC ModelSyncer", "Unable to start operation, since it's disabled");
            return false;
        }

        if (syncing) {
            DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Couldn't start " +
                    "operation, since meta-data is syncing");
            return false;
        }

        return true;
    }


    private void shutdownSync() {
        DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Shutting down meta data sync!");

        syncing = false;
        synced = false;
        disabled = true;

        // Lets GrowSync mark meta-data unavailable and try state sync without it.
        GrowSync.getInstance().onMetaDataSyncShutdown();
    }

    private void sendSyncStarted() {
        DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Meta data sync started!");
        BusProvider.getInstance().post(new ModelSyncStartedEvent());
        BridgeUtils.ghs("meta_sync_started", new JSONObject());
    }

    private void sendSyncFailed(ModelSyncErrorCode errorCode, String errorMessage) {
        DralatecUtils.LogError("DRALATEC ModelSyncer", "Meta data sync failed (" + errorCode + "): " + errorMessage);

        BusProvider.getInstance().post(new ModelSyncFailedEvent(errorCode, errorMessage));

        JSONObject extraInfo = new JSONObject();

        try {
            // The numeric code from getValue goes to BridgeUtils.ghs; if it can't be added, the
            // event is still sent with an empty object.
            extraInfo.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC ModelSyncer", "Couldn't prepare extra info for event: meta_sync_failed");
        }

        BridgeUtils.ghs("meta_sync_failed", extraInfo);
    }

    private void sendSyncFinished(List<String> updatedComponents) {
        DralatecUtils.LogDebug("DRALATEC ModelSyncer", "Meta data synced successfully!");

        BusProvider.getInstance().post(new ModelSyncFinishedEvent(updatedComponents));

        BridgeUtils.ghs("meta_sync_finished", new JSONObject());
    }

    /** AsyncTask **/

    @TargetApi(3)
    private class SyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... objects) {
            performSync();
            return null;
        }

        private void performSync() {
            // When BridgeUtils.nsi returns false, no request is made; the failure is reported and
            // syncing is cleared.
            if (!BridgeUtils.nsi()) {
                sendSyncFailed(
                        ModelSyncErrorCode.SERVER_ERROR,
                        "Unable to perform sync since network is unavailable"
                );
                syncing = false;
                return;
            }

            try {
                JSONObject body = BridgeUtils.hug();

                Iterator<ISyncComponent> iter =
                        GrowSync.getInstance().getSyncComponents().iterator();

                while (iter.hasNext()) {
                    ISyncComponent component = iter.next();
                    // Each component adds its own fields to the shared body before the single
                    // request is sent.
                    component.addRequestData(body);
                }

                HttpResponse response = BridgeUtils.nup(
                        body,
                        HighwayConfig.getInstance().getFullServicesUrl("hotlanes/meta")
                );

                // -1 stands for no response, so the branch below reports it as a server error; a
                // null response gives status -1 and causes no shutdown.
                int status = (response != null ? response.getStatusLine().getStatusCode() : -1);

                if (response != null && status == HttpStatus.SC_OK) {
                    String responseData = BridgeUtils.nug(response);
                    DralatecUtils.LogDebug("DRALATEC ModelSyncer", "(AsyncMetaDataSyncer) Got a success response from server with data: " + responseData);

                    // A body that isn't valid JSON throws here and is reported through the
                    // general-error catch.
                    metaData = new JSONObject(responseData);

                    // Calls finalizeSync directly rather than through finalizeMetaDataSync,
                    // because syncing is still true until the finally block and canStartOperation
                    // would refuse.
                    finalizeSync();

                } else {
                    sendSyncFailed(
                            ModelSyncErrorCode.SERVER_ERROR,
                            "Got a server error or status code different than 200 or no response: " +
                                    status
                    );

                    // Only 403 shuts the syncer down; other statuses leave it able to try again on
                    // the next startSync.
                    if (status == HttpStatus.SC_FORBIDDEN) {
                        DralatecUtils.LogError("DRALATEC ModelSyncer", "This application is not allowed to meta data sync, shutting down meta data sync!");
                        MetaDataSyncer.this.shutdownSync();
                    }
                }
            } catch (Exception e) {
                sendSyncFailed(
                        ModelSyncErrorCode.GENERAL_ERROR,
                        "Unable to sync meta data " + e.getLocalizedMessage()
                );
            } finally {
                // Runs on every path, including exceptions, so a later startSync is not blocked.
                syncing = false;
            }
        }
    }
}
