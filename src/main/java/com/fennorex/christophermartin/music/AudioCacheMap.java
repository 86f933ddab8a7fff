/*
 * Tracks audio cache items by key in access order, bounded by a capacity. Setters create an item
 * on first use through track, and each new key goes through add, which drops the least recently
 * used item that is not persistent once the count passes the capacity. Paths are stored relative
 * to a directory on external storage. save writes the items in their current order, and load reads
 * them back through track, so loading into a full map evicts as it goes.
 */
package com.fennorex.christophermartin.music;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of the audio cache by key (the source URL), least recently used first.  Past its
 * capacity the least recently used item that is not persistent is dropped and its file deleted.
 * save and load write and read the cache file that AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater use.
 */
public class AudioCacheMap {
    /**
     * Told of an item dropped past the capacity, and whether its file is gone.
     */
    public interface RemovalListener {
        void onRemoved(String key, String filename, boolean deleted);
    }

    /**
     * With capacity 0, any item that is not persistent is dropped again as soon as it is added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setStatus while this map's lock is held, on the caller's thread.
     */
    StatusListener statusCallback;
    RemovalListener removalListener;
    private final int capacity;
    /**
     * Access order (true): get and put move an entry to the end, so iteration starts at the least
     * recently used entry. containsKey does not count as a use, so isTracked leaves the order
     * unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(final int capacity, final RemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    public final String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The fresh item returned for an untracked key is not stored, so changes made to it are lost.
     */
    public final synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public final synchronized boolean isTracked(final String key) {
        return items.containsKey(key);
    }

    /**
     * An item counts as cached when it has a non-empty partial path. Its status is not checked.
     */
    public final synchronized boolean isCached(final String key) {
        return getPartialPath(key).length() > 0;
    }

    public final synchronized String getPartialPath(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public final String getFilePath(final String key) {
        return filePathOf(getPartialPath(key));
    }

    private String filePathOf(final String partialPath) {
        return partialPath.length() > 0 ? new File(getCacheDirectory(), partialPath).getPath() : "";
    }

    // a new file name in the cache directory
    public final String createPartialPath(final String key) {
        return UUID.randomUUID().toString();
    }

    public final synchronized void setPath(final String key, final String partialPath) {
        track(key).path = partialPath;
    }

    public final synchronized void setPersistent(final String key, final boolean persistent) {
        track(key).persistent = persistent;
    }

    public final synchronized void setProgress2(final String key, final int progress2) {
        track(key).progress2 = progress2;
    }

    public final synchronized void setStatus(final String key, final CacheItem.Status status) {
        track(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    /**
     * Both setters run under this lock. The progress is set first, so statusCallback is told only
     * once both values are in place.
     */
    public final synchronized void setProgressWithStatus(final String key, final int progress2, final CacheItem.Status status) {
        setProgress2(key, progress2);
        setStatus(key, status);
    }

    /**
     * Adds the items of other that this map does not track.
     */
    public final synchronized void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        // Only the copy is taken under the other map's lock. The CacheItem objects are shared
        // rather than cloned, so later changes made through either map show in both.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (final Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    // the item of key, tracked from now on
    private CacheItem track(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            add(key, item);
        }
        return item;
    }

    private void add(final String key, final CacheItem item) {
        items.put(key, item);
        if (items.size() <= capacity) {
            return;
        }
        // Drops at most one item per add: the first entry in least-recently-used order that is not
        // persistent. Example with capacity 2 and items A (persistent) and B: adding C skips A,
        // removes B and deletes B's file. If every item is persistent, nothing is dropped and the
        // map stays over capacity.
        for (final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<String, CacheItem> eldest = it.next();
            if (!eldest.getValue().persistent) {
                it.remove();
                final String filename = filePathOf(eldest.getValue().path);
                final File file = new File(filename);
                file.delete();
                if (removalListener != null) {
                    // deleted reports whether the file is gone afterwards, so a file that was
                    // already missing also counts as deleted.
                    removalListener.onRemoved(eldest.getKey(), filename, !file.exists());
                }
                return;
            }
        }
    }

    final synchronized void save(final File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Each record is the key, partial path, status name, persistent flag and progress2,
            // written in least-recently-used order.
            out.writeInt(items.size());
            for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.persistent);
                out.writeInt(item.progress2);
            }
        }
    }

    final synchronized void load(final File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // An existing key is updated in place, and the saved order becomes the access order.
            // An unknown status name makes valueOf throw IllegalArgumentException rather than
            // IOException.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = track(in.readUTF());
                item.path = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.persistent = in.readBoolean();
                item.progress2 = in.readInt();
            }
        }
    }
}
