/*
 * Declares the cache operations a bound client can call on the audio cache service by key: reading
 * an item's state, paths and tracking, setting its persistence, status and progress, and
 * requesting a download or a deletion.
 */
package com.fennorex.christophermartin.music;

import android.app.PendingIntent;

/**
 * The cache calls of AudioCacheService that bound clients use; ServiceBinder hands the service over.
 */
public interface AudioCacheApi {
    String getCacheDirectory();

    CacheItem getItem(String key);

    void setPersistent(String key, boolean persist);

    void setStatus(String key, CacheItem.Status status);

    void setProgress2(String key, int progress2);

    void setProgressWithStatus(String key, int progress2, CacheItem.Status status);

    boolean requestDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

    boolean delete(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getPartialPath(String key);
}
