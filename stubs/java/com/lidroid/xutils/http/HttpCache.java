// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Bodies of GET requests made with send, by URL, each kept for 60 seconds.
 */
public class HttpCache {

    private static final long EXPIRY_MS = 60 * 1000;

    /**
     * Unbounded here, unlike the size-limited LRU cache in xUtils.
     */
    private final Map<String, String> results = new HashMap<String, String>();
    private final Map<String, Long> expiries = new HashMap<String, Long>();

    synchronized String get(String url) {
        Long expiry = expiries.get(url);
        return expiry != null && expiry > System.currentTimeMillis() ? results.get(url) : null;
    }

    synchronized void put(String url, String result) {
        results.put(url, result);
        expiries.put(url, System.currentTimeMillis() + EXPIRY_MS);
    }

    public synchronized void clear() {
        results.clear();
        expiries.clear();
    }
}
