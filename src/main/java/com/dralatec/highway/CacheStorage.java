/*
 * Stores events as JSON strings in a KeyValueStorage under the key prefix plus the event's uuid,
 * and reads them back in client-time order. The query prefix plus "*" matches only this cache's
 * entries; it drives counting, loading and the capacity check. The constructor can first move
 * legacy entries out of the shared non-encrypted store, then sets the empty flag from a count.
 * cacheEvent writes unless the cache is paused or full, loadEvents reads a bounded batch, and
 * removeEvent deletes by the same key that cacheEvent wrote.
 */
package com.dralatec.highway;

import android.text.TextUtils;

import com.dralatec.highway.core.KeyValueStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheStorage {
    private String keyPrefix = "";
    private int capacity = 0;
    private KeyValueStorage storage;
    private boolean paused = false;
    private boolean empty = true;
    private String cacheName = "";

    public CacheStorage(String cacheName, String keyPrefix, KeyValueStorage storage, boolean migrateV2OldKeys) {
        // Capacity defaults to 10000 stored events.
        this(cacheName, keyPrefix, storage, migrateV2OldKeys, 10000);
    }

    public CacheStorage(String cacheName, String keyPrefix, KeyValueStorage storage, boolean migrateV2OldKeys, int capacity) {
        this.keyPrefix = keyPrefix;
        this.capacity = capacity;
        this.cacheName = cacheName;
        this.storage = storage;

        // Migration runs before refreshEmptyState so that moved entries count when the empty flag
        // is first set.
        if (migrateV2OldKeys) {
            migrateLegacyKeys();
        }

        refreshEmptyState();
    }

    /**
     * Generates all keys by using a common prefix to all keys that belong to this object.
     *
     * @param key the key value.
     */
    private String withPrefix(String key) {
        return keyPrefix + key;
    }

    private synchronized void setEmpty(boolean empty) {
        this.empty = empty;
    }

    private String keyFor(HighwayEvent event) {
        return withPrefix(event.getEventId());
    }

    /**
     * Each matched entry keeps its key, so migrated events are found later by the same prefix
     * query.
     */
    private void migrateLegacyKeys() {
        // moves matching values from the shared non-encrypted storage into this storage
        Map<String, String> nonEncryptedValues = KeyValueStorage.getNonEncryptedQueryValues(withPrefix("*"));
        for (String k : nonEncryptedValues.keySet()) {
            storage.putForNonEncryptedKey(k, nonEncryptedValues.get(k));
            KeyValueStorage.deleteNonEncryptedKeyValue(k);
        }
    }

    private void refreshEmptyState() {
        setEmpty(storage.countForNonEncryptedQuery(withPrefix("*")) <= 0);
    }

    private String logTag() {
        return "DRALATEC CacheStorage (" + cacheName + ")";
    }

    public int count() {
        return storage.countForNonEncryptedQuery(withPrefix("*"));
    }

    /**
     * Returns null, not an empty queue, when nothing is stored. Entries that fail to parse or fail
     * HighwayEvent validation are logged and skipped but stay in storage. poll() on the
     * PriorityQueue yields the earliest clientTime first, but iterating it is not sorted.
     */
    public Queue<HighwayEvent> loadEvents(int maxAmount) {
        Queue<HighwayEvent> list = null;
        HashMap<String, String> storedEvents = storage.getForNonEncryptedQuery(withPrefix("*"), maxAmount);

        if (storedEvents.size() == 0) {
            setEmpty(true);
            return list;
        }

        list = new PriorityQueue<HighwayEvent>();

        for (String objString : storedEvents.values()) {
            try {
                // The true flag marks events rebuilt from storage as cached.
                HighwayEvent event = new HighwayEvent(new JSONObject(objString), true);
                list.add(event);
            } catch (Exception e) {
                HighwayLogUtils.LogError(logTag(), "Couldn't create cached event. string value: " + objString);
            }
        }

        return list;
    }

    /**
     * Builds {"uuid": random, "postData": eventJSON}, the shape HighwayEvent's validation
     * requires. Each call makes a new uuid, so wrapping the same data twice gives two different
     * storage keys.
     */
    public JSONObject wrapEvent(JSONObject eventJSON) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("uuid", UUID.randomUUID().toString());
        event.put("postData", eventJSON);

        return event;
    }

    public void cacheEvent(HighwayEvent event) {
        if (isPaused()) {
            return;
        }

        // Because the test is a strict greater-than, an event is stored when the count is still
        // 10000 with capacity 10000, and later events are dropped once the count reaches 10001.
        // Events are dropped silently.
        if (storage.countForNonEncryptedQuery(withPrefix("*")) > capacity) {
            return;
        }

        String eventJson = event.getEventJSON().toString();

        HighwayLogUtils.LogDebug(logTag(), "Caching event: " + eventJson);

        String key = keyFor(event);
        // The key is empty only when both the prefix and the event id are empty.
        if (TextUtils.isEmpty(key)) {
            HighwayLogUtils.LogError(logTag(), "This is bad! Can't get storage key for event");
            return;
        }
        // The key depends only on the uuid, so caching the same event again overwrites its entry
        // instead of adding a second one.
        storage.putForNonEncryptedKey(key, eventJson);
        setEmpty(false);
    }

    public void removeEvent(HighwayEvent event) {
        storage.removeForNonEncryptedKey(keyFor(event));
    }

    /**
     * While paused, cacheEvent drops new events; stored events can still be loaded and removed.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public synchronized boolean isPaused() {
        return paused;
    }
}
