/*
 * Wraps an access-ordered LinkedHashMap so that reads and writes both count as use, and each put
 * past the capacity evicts the entry unused the longest.
 */
package com.gartalin.peacock.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds at most capacity entries and drops the least recently used one past that.
 * Null values are allowed. All methods lock the cache, so the UI thread and the work thread can
 * share it.
 */
public class LruCache<K, V> {
    private final LinkedHashMap<K, V> mMap;

    public LruCache(final int capacity) {
        // The third argument, true, orders entries by access, so get moves an entry to the newest
        // end and the eldest is always the least recently used.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insert: with capacity 2, put a, put b, get a, put c drops b.
                return size() > capacity;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    public synchronized void clear() {
        mMap.clear();
    }

    /** A copy of the keys, from the least to the most recently used. */
    public synchronized Set<K> keySet() {
        // Iterating the copy needs no lock and does not change the access order the way map reads
        // would.
        return new LinkedHashSet<K>(mMap.keySet());
    }
}
