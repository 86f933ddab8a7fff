package com.fennorex.christophermartin.music;

/**
 * One audio file tracked by an AudioCacheMap: its path relative to the cache directory (the
 * partial path), its status, whether it stays in the cache, and a second progress value.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.READY;
    boolean persistent;
    int progress2;

    // the item of an untracked key
    public static CacheItem empty() {
        return new CacheItem();
    }
}
