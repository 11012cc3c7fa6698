/*
 * Caches reply bodies in memory for a single process-wide instance. put records three things: the
 * URL's allowed lifetime, the body under a key, and that key's expiry. get answers from the body
 * map only while the expiry has not passed. The maps are concurrent, so callers on different
 * threads may read and write them without extra locking.
 */
package com.pingan.fstandard.common.net.common;

import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replies kept for as long as their server allowed (Cache-Control max-age). A URL's due time is how long
 * its replies stay valid, 0 when the server has not allowed caching; replies are kept per URL and
 * parameters.
 */
public class RequestCacheManager {
    private static final RequestCacheManager instance = new RequestCacheManager();

    /**
     * Keyed by URL; each put for that URL overwrites it with the latest lifetime.
     */
    private final Map<String, Long> dueTimes = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public static RequestCacheManager getInstance() {
        return instance;
    }

    /** Milliseconds a reply of url stays valid; 0 when it is not cached. */
    public long getUrlDueTime(String url) {
        Long due = dueTimes.get(url);
        return due == null ? 0 : due;
    }

    /**
     * Expiry uses elapsedRealtime, so wall-clock changes do not move it. For example, a dueTime of
     * 60000 stored at elapsed time 1000 expires at 61000. A dueTime of 0 expires at once, because
     * get treats an expiry equal to the current time as out of date.
     */
    void put(String url, String key, String body, long dueTime) {
        dueTimes.put(url, dueTime);
        bodies.put(key, body);
        expiries.put(key, SystemClock.elapsedRealtime() + dueTime);
    }

    /** The reply kept under key, or null when there is none or it is out of date. */
    String get(String key) {
        Long expiry = expiries.get(key);
        // Out-of-date entries are not removed here; a later put for the same key replaces them.
        if (expiry == null || expiry <= SystemClock.elapsedRealtime()) {
            return null;
        }
        return bodies.get(key);
    }
}
