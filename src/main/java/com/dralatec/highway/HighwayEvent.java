/*
 * Wraps an event JSON of the form {"uuid", "postData": {"name", "clientTime", ...}} and validates
 * it on construction. Accessors read fields with opt methods, so a missing field gives "" or 0
 * instead of throwing. Events order by clientTime, which lets CacheStorage's PriorityQueue hand
 * out the oldest first, while equality and hashing use only the uuid.
 */
package com.dralatec.highway;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HighwayEvent implements Comparable<HighwayEvent> {
    private JSONObject eventJson;
    private boolean cached;

    public HighwayEvent(JSONObject eventJson, boolean isCached) throws JSONException {
        validate(eventJson);
        this.eventJson = eventJson;
        this.cached = isCached;
    }

    /**
     * getJSONObject, getString and getLong throw JSONException when a key is missing or can't be
     * converted, so a missing field fails at those calls. A clientTime of 0 is rejected
     * explicitly.
     */
    private static void validate(JSONObject json) throws JSONException {
        if (json == null) {
            // A null JSON raises NullPointerException rather than JSONException, so callers that
            // catch only JSONException won't catch it.
            throw new NullPointerException("eventJSON can't be null!");
        }
        if (json.getJSONObject("postData") == null) {
            throw new JSONException("postData should be a JSONObject!");
        }
        if (json.getJSONObject("postData").getString("name") == null) {
            throw new JSONException("name should be a String!");
        }
        if (json.getJSONObject("postData").getLong("clientTime") == 0) {
            throw new JSONException("clientTime should be present!");
        }
        if (json.getString("uuid") == null) {
            throw new JSONException("uuid should be a String!");
        }
    }

    /**
     * Example: times 100 and 200 give -1, and equal times give 0 even when the uuids differ.
     */
    public int compareTo(HighwayEvent another) {
        final long thisTime = this.getClientTime();
        final long otherTime = another.getClientTime();
        return (thisTime < otherTime) ? -1 : ((thisTime == otherTime) ? 0 : 1);
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        final HighwayEvent that = (HighwayEvent) obj;

        // Two events with the same uuid are equal even if their payloads differ; hashCode below
        // uses the same uuid, so the two stay consistent.
        return getEventId().equals(that.getEventId());
    }

    public long getClientTime() {
        return getPostData().optLong("clientTime");
    }

    public String getEventId() {
        return getEventJSON().optString("uuid");
    }

    /**
     * @return the JSONObject event.
     */
    public synchronized JSONObject getEventJSON() {
        return this.eventJson;
    }

    /**
     * @return the event's name
     */
    public String getName() {
        return getPostData().optString("name");
    }

    public JSONObject getPostData() {
        return getEventJSON().optJSONObject("postData");
    }

    public String getUid() {
        // optString returns "" when uid is absent, which makes hasUid false.
        return getPostData().optString("uid");
    }

    public boolean hasUid() {
        return !TextUtils.isEmpty(getUid());
    }

    public int hashCode() {
        return getEventId().hashCode();
    }

    public boolean isCached() {
        return this.cached;
    }

    public String toString() {
        return getEventJSON().toString();
    }
}
