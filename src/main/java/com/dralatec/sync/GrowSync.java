/*
 * Coordinates meta-data and state synchronization after initialize receives flags saying which of
 * the two are enabled. initialize registers on both buses and builds the component set: always a
 * DefaultSyncComponent, plus store and level-up components when available, each counted in
 * pendingComponents. Syncing starts only after every component has reported through
 * checkComponentsReady and the Highway bus has posted HighwaySentMetaEvent. Meta-data then syncs
 * first and state sync waits for its ModelSyncFinishedEvent; when meta-data is disabled, state
 * sync starts at once. Shutdown callbacks from the syncers clear the matching flag.
 */
package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.BridgeUtils;
import com.dralatec.highway.bridge.HighwayBridgeUtils;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.store.DefaultSyncComponent;
import com.dralatec.sync.store.LevelUpSyncComponent;
import com.dralatec.sync.store.StoreSyncComponent;
import com.dralatec.sync.store.ISyncComponent;
import com.dralatec.sync.events.GrowSyncInitializedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class GrowSync {

    /**
     * constants
     **/
    public static final String SYNC_DB_KEY_PREFIX = "dralatec.sync.";
    public static final String EVENT_GROW_SYNC_INITIALIZED = "sync_init";

    /**
     * instance
     */
    private static GrowSync instance = null;

    /**
     * privates
     */
    private boolean initialized;
    /**
     * Set by initialize and cleared by onStateSyncShutdown; it gates every StateSyncer call in
     * this class.
     */
    private boolean stateSyncAvailable;
    /**
     * Cleared by onMetaDataSyncShutdown, after which state sync no longer waits for meta-data.
     */
    private boolean metaDataSyncAvailable;
    /**
     * Becomes true on the first HighwaySentMetaEvent and is never reset here; trySync does nothing
     * until it is set.
     */
    private boolean metaDataSent;
    /**
     * Incremented for each added component and decremented by each checkComponentsReady call, so
     * zero means every component has reported. For example, with store and level-up available it
     * starts at 3 and reaches 0 after three calls.
     */
    private int pendingComponents;
    /**
     * A HashSet, so the order in which components are initialized, queried and updated is
     * unspecified.
     */
    private Set<ISyncComponent> syncComponents;


    /**
     * public
     */
    public IStateConflictResolver StateConflictResolver;

    private GrowSync() {
        this.initialized = false;
        this.pendingComponents = 0;
        this.metaDataSyncAvailable = false;
        this.stateSyncAvailable = false;
        this.metaDataSent = false;
        this.syncComponents = new HashSet();
        // Default conflict policy; the field is public, so callers can replace it.
        this.StateConflictResolver = IStateConflictResolver.ResolveWithRemote;
    }

    public static GrowSync getInstance() {
        synchronized (GrowSync.class) {
            if (instance == null) {
                instance = new GrowSync();
            }
        }

        return instance;
    }

    private synchronized boolean allComponentsReady() {
        return pendingComponents == 0;
    }

    /**
     * Each call counts one component as ready and retries the sync, so it must be called once per
     * added component for the count to reach zero.
     */
    public synchronized void checkComponentsReady() {
        pendingComponents--;
        trySync();
    }

    /**
     * Called whenever either readiness condition changes, from checkComponentsReady or
     * onHighwaySentMeta, and acts only once both hold.
     */
    private synchronized void trySync() {
        if (allComponentsReady() && metaDataSent) {
            if (metaDataSyncAvailable) {
                MetaDataSyncer.getInstance().startSync();
            } else {
                DralatecUtils.LogDebug("DRALATEC GrowSync", "Skipping meta-data sync (configuration)");
            }

            if (stateSyncAvailable) {
                // meta-data will handle the state-sync when it's done.
                if (!metaDataSyncAvailable) {
                    StateSyncer.getInstance().startSync();
                } else {
                    DralatecUtils.LogDebug("DRALATEC GrowSync", "Skipping state sync (waiting for meta-data to sync)");
                }
            } else {
                DralatecUtils.LogDebug("DRALATEC GrowSync", "Skipping state sync (configuration)");
            }
        }
    }

    public synchronized void finalizeMetaDataSync() {
        // Skips when meta-data sync is off or already done; otherwise MetaDataSyncer tries again
        // to apply the last server data.
        if (metaDataSyncAvailable && !MetaDataSyncer.getInstance().isSynced()) {
            MetaDataSyncer.getInstance().finalizeMetaDataSync();
        } else {
            DralatecUtils.LogDebug("DRALATEC GrowSync", "Decided not to finalize meta-data sync, no need.");
        }
    }

    /**
     * Used after meta-data finishes or shuts down and on uid changes; it needs state sync enabled
     * and all components ready, but not metaDataSent.
     */
    private synchronized void syncStateIfReady() {
        if (stateSyncAvailable && allComponentsReady()) {
            DralatecUtils.LogDebug("DRALATEC GrowSync", "Decided to sync state.");
            StateSyncer.getInstance().startSync();
        } else {
            DralatecUtils.LogDebug("DRALATEC GrowSync", "Decided not to sync state." +
                    " stateSyncAvailable: " + stateSyncAvailable +
                    " allComponentsReady: " + allComponentsReady()
            );
        }
    }

    private void addComponent(ISyncComponent component) {
        syncComponents.add(component);
        pendingComponents++;
    }

    public Collection<ISyncComponent> getSyncComponents() {
        // Read-only view shared with MetaDataSyncer, which iterates it to build requests and apply
        // meta-data.
        return Collections.unmodifiableCollection(syncComponents);
    }

    public synchronized void initialize(boolean metaDataSyncAvailable, boolean stateSyncAvailable) {
        if (initialized) {
            DralatecUtils.LogDebug("DRALATEC GrowSync", "Grow Sync can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug("DRALATEC GrowSync", "Grow Sync is initializing...");

        // The flags are stored before registering on the buses, so handlers reached after
        // registration see the configuration.
        this.metaDataSyncAvailable = metaDataSyncAvailable;
        this.stateSyncAvailable = stateSyncAvailable;

        HighwayBusProvider.getInstance().register(this);
        BusProvider.getInstance().register(this);

        addSyncComponents();

        initialized = true;

        onInitialized();
    }

    private void onInitialized() {
        DralatecUtils.LogDebug("DRALATEC GrowSync", "Grow Sync is initialized!");
        BusProvider.getInstance().post(new GrowSyncInitializedEvent());
        BridgeUtils.ghs(EVENT_GROW_SYNC_INITIALIZED, new JSONObject());
    }

    private void addSyncComponents() {
        DralatecUtils.LogDebug("DRALATEC GrowSync", "Adding valid Sync components");

        addComponent(new DefaultSyncComponent());

        if (HighwayBridgeUtils.isStoreComponentAvailable()) {
            addComponent(new StoreSyncComponent());
        }
        if (HighwayBridgeUtils.isLevelUpComponentAvailable()) {
            addComponent(new LevelUpSyncComponent());
        }

        // Components are initialized only after all have been added, so pendingComponents already
        // holds the full count before any component can report ready.
        for (ISyncComponent component : syncComponents) {
            component.initialize();
        }
    }

    public synchronized boolean isMetaDataSyncAvailable() {
        return metaDataSyncAvailable;
    }

    public synchronized boolean isStateSyncAvailable() {
        return stateSyncAvailable;
    }

    public synchronized void resetState() {
        if (stateSyncAvailable) {
            StateSyncer.getInstance().resetState();
        }
    }

    public synchronized void sendStateSyncEvent(String name, JSONObject info) {
        if (stateSyncAvailable) {
            StateSyncer.getInstance().sendEvent(name, info);
        }
    }

    /**
     * Shutting down state sync also shuts every component down and unregisters from both buses.
     * After this no HighwaySentMeta, uid, network or ModelSyncFinished event reaches this object.
     */
    public void onStateSyncShutdown() {
        this.stateSyncAvailable = false;

        Iterator<ISyncComponent> iterator = getSyncComponents().iterator();
        while (iterator.hasNext()) {
            iterator.next().shutdown();
        }
        HighwayBusProvider.getInstance().unregister(this);
        BusProvider.getInstance().unregister(this);
    }

    public void onMetaDataSyncShutdown() {
        metaDataSyncAvailable = false;

        // With meta-data gone, state sync no longer waits for ModelSyncFinishedEvent, so it is
        // tried now.
        syncStateIfReady();
    }

    /** HighwayBus events **/

    @Subscribe
    public void onHighwaySentMeta(HighwaySentMetaEvent event) {
        // Stays true afterwards, so a later checkComponentsReady call can start the sync without
        // another event.
        metaDataSent = true;

        trySync();
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        // For example, with meta-data enabled and not yet synced, the condition is false and
        // nothing happens here.
        if (!metaDataSyncAvailable || MetaDataSyncer.getInstance().isSynced()) {
            // In the case that a user changed in the middle of finalizeSync.
            // The MetaDataSyncer's ModelSyncFinished event will call
            // syncStateIfReady on this event.
            syncStateIfReady();
        }
    }

    @Subscribe
    public void onNetworkDisconnected(HighwayNetworkDisconnectedEvent event) {
        // Forwarded only while state sync is enabled; meta-data sync is not told of the
        // disconnect.
        if (stateSyncAvailable) {
            StateSyncer.getInstance().onNetworkDisconnected();
        }
    }

    /** Grow */

    @Subscribe
    public void onMetaDataSyncFinished(ModelSyncFinishedEvent event) {
        // Runs for every ModelSyncFinishedEvent on the bus, which MetaDataSyncer posts after
        // finalizeSync applies server data.
        syncStateIfReady();
    }
}
