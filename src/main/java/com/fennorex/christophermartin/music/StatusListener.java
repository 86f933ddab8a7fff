package com.fennorex.christophermartin.music;

/**
 * Hears each status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status newStatus);
}
