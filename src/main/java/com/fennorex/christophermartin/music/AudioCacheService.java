/*
 * Keeps an AudioCacheMap of audio items keyed by source URL. It starts helper services that
 * download files and that save, load or update cache files, and it reports each outcome through
 * local broadcasts. Requests arrive either as onStartCommand actions or as direct calls through
 * the binder. Helper replies come back through four BroadcastReceivers that onCreate registers and
 * onDestroy unregisters. The savingFile and loadingFile fields name the cache file that a saver or
 * loader is working on, so a repeated request is dropped and a reply for another file is ignored;
 * activeDownloads and pendingDownloads keep the foreground notification up until the last counted
 * download ends, and then any unsaved changes are written.
 */
package com.fennorex.christophermartin.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files into a cache tracked by an AudioCacheMap and
 * reports what happens through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Package-visible channel id. onCreate uses it to create the channel on API 26 and up, and
     * getNotificationBuilder uses it for every download notification.
     */
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Actions of the local broadcasts this service sends. Every broadcast built in this class also
     * adds CATEGORY_DEFAULT, so a listener's filter must match both the exact action string and
     * that category.
     */
    private static final String SAVED = "com.example.player.music.AudioCache.broadcast.SAVED";
    private static final String DOWNLOADED = "com.example.player.music.AudioCache.broadcast.DOWNLOADED";
    private static final String DELETED = "com.example.player.music.AudioCache.broadcast.DELETED";
    private static final String LOADED = "com.example.player.music.AudioCache.broadcast.LOADED";
    private static final String CANCELLED = "com.example.player.music.AudioCache.broadcast.CANCELLED";
    private static final String ERROR = "com.example.player.music.AudioCache.broadcast.ERROR";
    private static final String DOWNLOADING = "com.example.player.music.AudioCache.broadcast.DOWNLOADING";
    private static final String STATUS_CHANGE = "com.example.player.music.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ALREADY_IN_CACHE = "com.example.player.music.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Extra that carries a cache file name in requests to the saver and loader, in their replies,
     * and in the SAVED, LOADED and CANCELLED broadcasts of this service.
     */
    private static final String EXTRA_FILENAME = "com.example.player.music.extra.FILENAME";
    /**
     * Obtained in onCreate. Every broadcast method and statusCallback dereference it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Reports whether the file of an item removed from the cache could be deleted.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        // Called by an AudioCacheMap for a removed item. A failed delete becomes an ERROR
        // broadcast carrying the formatted unable_to_delete_file message instead of a DELETED
        // broadcast.
        @Override
        public void onRemoved(final String key, final String filename, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * The current cache. It is created here at construction, replaced by switchCache and
     * mergeLoadedCache, and set to null in onDestroy, which is why every accessor below checks it
     * for null. removalListener is declared above, so this initializer already sees it assigned.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity, removalListener);
    /**
     * Name of the cache file the current cache belongs to. It stays empty until switchCache sets
     * it, and while it is empty, saveCurrentCache and the SAVE_CACHE fallback start no save,
     * because startSaver rejects empty names.
     */
    String currentKey = "";
    // time of the last change to the cache
    private long lastActivity;
    // time the cache was last saved
    private long lastSave;
    /**
     * Number of downloads that raised the foreground notification. showForegroundNotification
     * increments it, and finishDownload decrements it and clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Name of the cache file a saver is writing, or empty once a reply arrives. startSaver refuses
     * a second save of this same name, and AudioCacheSaverReceiver ignores replies for any other
     * name.
     */
    private String savingFile;
    /**
     * A cache file name to load when the running save ends. The saver receiver loads it and clears
     * it, and loadCache and the loader receiver clear it when that name gets loaded by another
     * path.
     */
    private String queuedSaveFile = "";
    /**
     * Name of the cache file the loader is reading. loadCache refuses to start the same name
     * twice, and the loader receiver matches replies against it.
     */
    private String loadingFile;
    // pendingDownloads is a list of URLs that are being downloaded
    private Set<String> pendingDownloads;
    /**
     * Maps cache file names to loaded caches; see findCache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Each receiver is created and registered in onCreate only while its field is null, then
     * unregistered and nulled in onDestroy, so a non-null field means the receiver is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused. Content text and progress set on it for one notification therefore
     * stay in place for the next build until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * statusCallback forwards every status change to this listener, but only when it is not null.
     */
    private StatusListener statusListener;

    /**
     * Exposes the capacity used for every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() { return defaultCapacity; }
    /**
     * Static, so it is assigned before any instance field initializer, such as the one for cache,
     * reads it.
     */
    private static final int defaultCapacity = 1024;

    // adds the cache to caches associated with key, so it can be found in findCache;
    // a null cache removes the entry
    public static void registerCache(final String key, final AudioCacheMap cache) {
        // A null or empty key is ignored, so no cache is ever registered without a name.
        if (key == null || key.length() <= 0) {
            return;
        }

        // The map is created on first registration. ConcurrentHashMap rejects null keys and
        // values, which the key check above and the remove branch below avoid.
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (cache != null) {
            caches.put(key, cache);
        } else {
            caches.remove(key);
        }
    }

    /**
     * Writes the boolean notfound_<key> to the private preferences file named after this class;
     * for example, key "songs" gives notfound_songs. apply() commits the change in the background.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key == null || key.length() <= 0) {
            return;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_"+key, true);
                editor.apply();
            }
        }

    }

    /**
     * Returns null for a null or empty key, before any registration, or for a name that was never
     * registered. Callers treat null as "not loaded".
     */
    public static AudioCacheMap findCache(final String key) {
        return key != null && key.length() > 0 && caches != null ? caches.get(key) : null;
    }

    /**
     * Starts AudioCacheLoader to load the cache file key in the background, unless that file
     * is already being loaded.  The AudioCacheLoaderReceiver finishes the work once the loader
     * reports back.
     */
    final void loadCache(final String key) {
        // A load of the name already in loadingFile is skipped. Only the loader receiver clears
        // loadingFile, so the same name can be loaded again only after a reply arrives.
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            loadingFile = key;
            this.startService(intent);
            // Loading the queued name here fulfils the queue, so it is cleared to keep the saver
            // receiver from loading it a second time.
            if (key.equals(queuedSaveFile)) {
                queuedSaveFile = "";
            }
        }
    }

    /**
     * Merges the cache loaded under key into the current one, then deletes the file of key.
     */
    private boolean mergeLoadedCache(final String key) {
        // Refuses to merge the current file into itself. A true result means the loaded cache has
        // replaced the current one.
        if (key == null || key.length() <= 0 || key.equals(currentKey)) {
            return false;
        }

        // the cache object associated with key (in caches)
        final AudioCacheMap cacheToMerge = findCache(key);
        if (cacheToMerge != null) {
            // Rewires the listeners first, so that removals and status changes in the adopted
            // cache reach this service's handlers and update lastActivity.
            cacheToMerge.removalListener = removalListener;
            cacheToMerge.statusCallback = statusCallback;
            // mergeFrom is called on the loaded cache with the current one as its argument, and
            // the loaded object then becomes current under currentKey. Example: with currentKey
            // "a" and key "b", the loaded "b" cache takes in "a", is registered as "a", and the
            // file "b" is deleted.
            if (cacheToMerge != cache && cache != null) {
                cacheToMerge.mergeFrom(cache);
            }
            cache = cacheToMerge;
            registerCache(currentKey, cache);

            // delete the file associated with the key in caches
            final File file = getFileStreamPath(key);
            final String path = file.getAbsolutePath();
            if (file.exists()) {
                // delete the file on disk in a task with FileDeleter
                new FileDeleter(new OnDeleted(path)).execute(path);
            }

            // The source name is flagged as not found and then unregistered, so a later
            // findCache(key) returns null and a switchCache to it would start from an empty cache.
            markNotFound(this, key);
            if (key != null && key.length() > 0 && caches != null) {
                caches.remove(key);
            }
            return true;
        }
        return false;
    }

    // saves the current cache to the file key
    final void saveCache(final String key) {
        startSaver(key, cache);
    }

    /**
     * Callback for the background delete started in mergeLoadedCache. It reports the result under
     * the value currentKey has when the callback runs, not under the merged name.
     */
    private class OnDeleted implements FileDeleter.DeleteCallback {
        private String filePath;
        private OnDeleted(final String path) {
            super();
            filePath = path;
        }

        @Override
        public void onDeleted(final boolean deleted) {
            if (deleted) {
                broadcastDeleted(currentKey, filePath);
            } else {
                broadcastErrorMessage(currentKey, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    }

    /**
     * Saves under currentKey only when a change was recorded after the last finished save. It runs
     * when the last counted download ends and in onDestroy.
     */
    private void saveCurrentCache() {
        if (isUnsaved()) {
            startSaver(currentKey, cache);
        }
    }

    /**
     * FROM_URI carries the source URL that keys the item, and TO_PATH carries the local file. The
     * DOWNLOADING, DOWNLOADED and DELETED broadcasts below use the same two extras.
     */
    private void broadcastAlreadyCached(final String sourceUrl, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.music.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.example.player.music.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String sourceUrl, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.music.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.example.player.music.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String sourceUrl, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.music.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.example.player.music.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * SAVED, LOADED and CANCELLED carry only the cache file name, under EXTRA_FILENAME.
     */
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String sourceUrl, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.music.extra.FROM_URI", sourceUrl);
        intent.putExtra("com.example.player.music.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures that are not tied to an
     * item, such as a failed save or load.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.music.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR with both the item key and a readable message. Listeners tell this form apart from
     * broadcastError by the presence of ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(final String sourceUrl, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.music.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.player.music.extra.FILE", sourceUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheSaver for key and remembers key in savingFile until the saver
     * reports back through the local broadcast manager.
     */
    private void startSaver(final String key, final AudioCacheMap audioCache) {
        // Only a second save of the same name is refused. A save under a different name still
        // starts, and savingFile then tracks only the latest name, so a reply from the earlier
        // save is ignored by the saver receiver.
        if (key == null || key.length() <= 0 || audioCache == null || key.equals(savingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(key, audioCache); // add audioCache to caches with key so it is listed in findCache

        intent.putExtra(EXTRA_FILENAME, key);
        savingFile = key;
        // On API 26 and up, a service started this way must call startForeground itself soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * isUnsaved returns true if lastActivity > lastSave so we
     * don't try to write cache if it hasn't changed since last load/save.
     */
    private boolean isUnsaved() {
        // Example: a status change at 5000 ms after a save finished at 4000 ms gives true, and the
        // next SAVED reply stamps lastSave later and gives false. Both fields start at 0, so a
        // fresh instance counts as saved.
        return lastActivity > lastSave;
    }

    /**
     * isPending returns true if url is being downloaded.
     */
    final boolean isPending(final String url) {
        // Safe to call with no downloads in flight, because the set is null then.
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * This adds url to the download list
     */
    private void addPendingDownload(final String url) {
        // The set is recreated on demand because removePendingDownload drops it when it empties.
        // Being a set, it holds each URL once however often it is added.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * This removes url from the download list
     */
    private void removePendingDownload(final String url) {
        // Drops the set once its last URL is removed, so isPending and addPendingDownload must
        // handle null.
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Ends one counted download. Example: with two downloads the count goes 2, 1, 0; only at 0 are
     * changes saved and the notification removed by stopForeground(true). Clamping keeps extra
     * calls from leaving the count negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Every call reuses the same notification id, so repeated calls update one notification rather
     * than stacking several, while each call still raises the count.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Example: "/music/a/song.mp3" gives "song.mp3". A backslash is searched only when no slash
     * exists, so "C:\\x\\y.mp3" gives "y.mp3", a path without separators is returned unchanged,
     * and null gives "".
     */
    private static String fileNameOf(final String path) {
        if (path == null) {
            return "";
        }
        int ofs = path.lastIndexOf('/');
        if (ofs < 0) {
            ofs = path.lastIndexOf('\\');
        }
        if (ofs >= 0) {
            return path.substring(ofs + 1);
        }
        return path;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind receives a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = getString(R.string.audio_manager_notification_channel);
            final NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the cache only if it was nulled or is the shared EMPTY instance. Otherwise the
        // one made at construction is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity, removalListener);
        }
        // Without this callback, status changes would neither update lastActivity nor be
        // broadcast, so isUnsaved would never turn true.
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            final IntentFilter downloadFilter = new IntentFilter("com.example.player.music.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.example.player.music.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.example.player.music.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.example.player.music.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.example.player.music.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saveFilter = new IntentFilter("com.example.player.music.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.example.player.music.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.example.player.music.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                // Resets to "" so that the equals checks in startSaver and the receiver compare
                // against a non-null name.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loadFilter = new IntentFilter("com.example.player.music.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.example.player.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.example.player.music.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.example.player.music.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updateFilter = new IntentFilter("com.example.player.music.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.example.player.music.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.example.player.music.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }

        }
    }

    /**
     * The saver receiver is unregistered and savingFile cleared before the final save. That save
     * is therefore never refused as a duplicate, but its reply is no longer handled by this
     * instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();
        // Detaches the listeners, because the static caches map may keep this cache alive after
        // the service is gone.
        if (cache != null) {
            cache.statusCallback = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START and SET_ITEM do nothing beyond ensuring that the service runs.
        final String action = intent.getAction();
        if (action.equals("com.example.player.music.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.player.music.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty name falls back to currentKey. If both are empty, startSaver
            // ignores the request.
            String saveKey = intent.getStringExtra(EXTRA_FILENAME);
            if (saveKey == null || saveKey.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    saveKey = currentKey;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only when isUnsaved reports a change since the
            // last finished save.
            if (intent.getBooleanExtra("com.example.player.music.extra.ONLY_IF_CHANGED", false)) {
                if (isUnsaved()) {
                    saveCache(saveKey);
                }
            } else {
                saveCache(saveKey);
            }

        } else if (action.equals("com.example.player.music.AudioCache.action.LOAD_CACHE")) {
            // The same fallback applies as for saving; an empty result makes loadCache do nothing.
            String loadKey = intent.getStringExtra(EXTRA_FILENAME);
            if (loadKey == null || loadKey.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    loadKey = currentKey;
                }
            }
            loadCache(loadKey);

        } else if (action.equals("com.example.player.music.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.example.player.music.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is the source URL that keys the item. The optional PendingIntent is sent
            // once the file has arrived, if AUTOPLAY is set.
            final String itemKey = intent.getStringExtra("com.example.player.music.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.player.music.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.player.music.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.music.extra.AUTOPLAY_INTENT");
            download(itemKey, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.example.player.music.AudioCache.action.DELETE")) {
            // FROM_URI carries the item key here too, and delete resolves it to the file path
            // through the cache.
            final String fileName = intent.getStringExtra("com.example.player.music.extra.FROM_URI");
            delete(fileName);
        }


        // START_NOT_STICKY stops the system from recreating the service after it is killed while
        // no new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        // This is called when a user has removed the app from the tasks list.
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The accessors below delegate to the current cache and return empty values or do nothing once
     * onDestroy has nulled it.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    public final CacheItem getItem(final String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final void setPersistent(final String key, final boolean persist) {
        if (cache != null) {
            cache.setPersistent(key, persist);
        }
    }

    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setProgress2(final String key, final int progress2) {
        if (cache != null) {
            cache.setProgress2(key, progress2);
        }
    }

    public final void setProgressWithStatus(final String key, final int progress2, final CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressWithStatus(key, progress2, status);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean requestDownload(final String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, the file is already on disk, or a
     * FileDownloader was started. It returns false for a null or empty key, a missing cache, or
     * unavailable storage.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoPlay, final PendingIntent pendingIntent) {
        if (isPending(key)) {
            // isPending tells us if we are already waiting for a key to download
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // key is the source url and identifies the cache item
            if (!overwrite && cache.isCached(key)) {
                final String file = cache.getFilePath(key); // toPath
                final File dest = new File(file);
                if (dest.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyCached(key, file);
                    return true;
                }
            }

            if (StorageChecker.isAvailable()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                // Creates the cache directory if needed. An existing directory is left as it is.
                new File(cache.getCacheDirectory()).mkdirs();
                // Records the partial path on the item before TO_PATH is read back from the cache,
                // so the downloader writes where the cache expects the item.
                final String partialPath = cache.createPartialPath(key);
                cache.setPath(key, partialPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.player.music.extra.FROM_URI", key); // url
                intent.putExtra("com.example.player.music.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.example.player.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.music.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file current at this moment.
                // FileDownloaderReceiver compares it with currentKey to decide whether the reply
                // belongs to the current cache.
                intent.putExtra("com.example.player.music.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.example.player.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.example.player.music.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // skips the cache-hit shortcut above.
                intent.putExtra("com.example.player.music.extra.OVERWRITE", false);
                // A text/html response, such as an error page, is rejected instead of being stored
                // as audio.
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.player.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // showForegroundNotification increments activeDownloads and displays a download icon;
                // finishDownload undoes it once the download ends
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                this.startService(intent);
                // Marked pending only after the start, so a repeated call for the same URL returns
                // early until a reply removes it.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    public final boolean delete(final String key) {
        // Returns true whenever the key is cached, even if the path is empty or the background
        // delete later fails; the actual result arrives through the callback.
        if (cache != null && key != null && key.length() > 0 && StorageChecker.isAvailable()) {
            if (cache.isCached(key)) {
                final String path = cache.getFilePath(key);

                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // set up task to do the delete in background
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(final boolean deleted) {
                                if (deleted) {
                                    cache.setPersistent(key, false); // set persistent = false
                                    cache.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);

                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the item is reset directly and no DELETED
                        // broadcast is sent.
                        cache.setPersistent(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean isTracked(final String key) {
        return cache != null && cache.isTracked(key);
    }

    public final boolean isCached(final String key) {
        return cache != null && cache.isCached(key);
    }

    public final String getFilePath(final String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    public final String getPartialPath(final String key) {
        return cache != null ? cache.getPartialPath(key) : "";
    }

    /**
     * Declared after the cache field, so it is attached in onCreate, switchCache and
     * mergeLoadedCache rather than when cache is constructed. STATUS carries the enum name, for
     * example "READY", and every change counts as activity for isUnsaved.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status newStatus) {
            lastActivity = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction(STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.music.extra.STATUS", newStatus.name());
            intent.putExtra("com.example.player.music.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * AudioCacheSaverReceiver informs AudioCacheService when AudioCacheSaver stops so it can provide
     * its status updates.  It resets savingFile when the save process is done, cancelled or failed.  If
     * queuedSaveFile is not empty, it loads queuedSaveFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Only replies whose name matches savingFile are handled, so replies from an earlier,
         * superseded save are ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.player.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                // Stamping lastSave makes isUnsaved false until the next status change.
                lastSave = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFile = "";
                if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
                    loadCache(queuedSaveFile);
                    queuedSaveFile = "";
                }

            } else if ("com.example.player.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                // A cancelled or failed save leaves lastSave unchanged, so isUnsaved stays true
                // and the next saveCurrentCache tries again.
                broadcastCancelled(filename);
                savingFile = "";
                if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
                    loadCache(queuedSaveFile);
                    queuedSaveFile = "";
                }

            } else if ("com.example.player.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                broadcastError();
                savingFile = "";
                if (queuedSaveFile != null && queuedSaveFile.length() > 0) {
                    loadCache(queuedSaveFile);
                    queuedSaveFile = "";
                }
            }
        }

    }

    /**
     * AudioCacheLoaderReceiver receives the broadcasts of AudioCacheLoader that tell whether a cache
     * file was loaded, not found, cancelled or failed.  A loaded file is either merged into the current
     * cache or, when it is the current key, made the current cache; another file stays registered.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A LOADED reply without a name is ignored.
            if ("com.example.player.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // A load flagged MERGE_AND_DELETE merges the file into the current cache and
                // leaves loadingFile as it is.
                if (intent.getBooleanExtra("com.example.player.music.extra.MERGE_AND_DELETE", false)) {
                    if (mergeLoadedCache(filename)) {
                        lastActivity = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentKey)) {
                    // switchCache adopts the cache registered under this name and merges the
                    // previous current cache into it. If none is registered, it creates an empty
                    // one and starts another load.
                    switchCache(filename, true);
                    if (filename.equals(queuedSaveFile)) {
                        queuedSaveFile = "";
                    }
                    lastActivity = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                } else if (filename.equals(loadingFile)) {
                    // another cache file stays registered under its name for a later switchCache
                    broadcastLoaded(filename);
                    loadingFile = "";
                }

            } else if ("com.example.player.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFile = "";

            } else if ("com.example.player.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // filename is file that was not found
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file in a merge load is only recorded in preferences. A missing
                // regular load that matches loadingFile becomes an ERROR broadcast.
                if (intent.getBooleanExtra("com.example.player.music.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

            } else if ("com.example.player.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge loads are not broadcast. Other errors are broadcast only when
                // they match the file being loaded.
                if (!intent.getBooleanExtra("com.example.player.music.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * AudioCacheUpdaterReceiver receives the broadcasts of AudioCacheUpdater that tell whether
     * a downloaded file was recorded, cancelled or failed.  Calls broadcastDownloaded when the
     * update is saved.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // In these replies KEY holds the source URL of the item, not a cache file name, which
            // is why it is checked against the pending downloads.
            final String action = intent.getAction();
            if ("com.example.player.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String audioCacheFilename = intent.getStringExtra("com.example.player.music.extra.KEY");
                if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.example.player.music.extra.PATH");
                // Fires the caller's PendingIntent when autoplay was requested. A cancelled
                // PendingIntent is skipped silently.
                if (intent.getBooleanExtra("com.example.player.music.extra.AUTOPLAY", false)) {
                    final PendingIntent autoPlayIntent = intent.getParcelableExtra(
                            "com.example.player.music.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Intent cancellation is permanent, intent won't work if it was cancelled.
                        }
                    }
                }

                // Only a pending URL ends a counted download. Otherwise the result is just
                // announced.
                if (isPending(audioCacheFilename)) {
                    removePendingDownload(audioCacheFilename);
                    broadcastDownloaded(audioCacheFilename, path);
                    finishDownload();
                } else {
                    broadcastDownloaded(audioCacheFilename, path);
                }

            } else if ("com.example.player.music.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only release a pending download and send no
                // broadcast of their own.
                final String audioCacheFilename = intent.getStringExtra("com.example.player.music.extra.KEY");
                if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
                    return;
                }

                if (isPending(audioCacheFilename)) {
                    removePendingDownload(audioCacheFilename);
                    finishDownload();
                }

            } else if ("com.example.player.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String audioCacheFilename = intent.getStringExtra("com.example.player.music.extra.KEY");
                if (audioCacheFilename == null || audioCacheFilename.length() <= 0) {
                    return;
                }
                if (isPending(audioCacheFilename)) {
                    removePendingDownload(audioCacheFilename);
                    finishDownload();
                }
            }
        }
    } // end of AudioCacheUpdaterReceiver class

    /**
     * FileDownloaderReceiver receives the broadcasts of FileDownloader about downloads starting,
     * progressing, finishing, being cancelled or failing.  A finished download that belongs to
     * another cache file is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.example.player.music.extra.AUDIO_CACHE_FILENAME");
            // True when the reply is tagged with the cache file that is current now. A download
            // started under another currentKey is handled here only if the current cache tracks
            // its URL.
            final boolean thisCache = audioCacheFilename != null && audioCacheFilename.equals(currentKey);
            if ("com.example.player.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.example.player.music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Marks the URL as pending here too, so the later DOWNLOADED, CANCELLED or
                    // ERROR reply releases it.
                    if (thisCache || cache.isTracked(url)) {
                        final String path = intent.getStringExtra("com.example.player.music.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(url);
                        broadcastDownloading(url, path);
                    }
                }

            } else if ("com.example.player.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.example.player.music.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (thisCache || cache.isTracked(url)) {
                    final String path = intent.getStringExtra("com.example.player.music.extra.TO_PATH");
                    // A finished download is made persistent and marked DOWNLOADED before
                    // listeners are told.
                    cache.setPersistent(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.example.player.music.extra.AUTOPLAY", false)) {
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                "com.example.player.music.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Intent cancellation is permanent, intent won't work if it was cancelled.
                            }
                        }
                    }
                    // Computed before removePendingDownload, because removing the URL would make
                    // isPending false and the count would never drop.
                    boolean stop = thisCache || isPending(url);

                    removePendingDownload(url);

                    broadcastDownloaded(url, path);
                    if (stop) {
                        finishDownload();
                    }
                }
                // A download tagged with another cache file is forwarded to AudioCacheUpdater to
                // record it in that file. This also happens when the current cache tracks the same
                // URL.
                if (!thisCache) {
                    // the download belongs to another cache file; let AudioCacheUpdater record it there
                    final String path = intent.getStringExtra("com.example.player.music.extra.TO_PATH");
                    if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.example.player.music.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every extra of the reply, including AUTOPLAY and AUTOPLAY_INTENT,
                        // and then sets the file name, KEY and PATH that the updater reply refers
                        // back to.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.example.player.music.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.example.player.music.extra.KEY", url);
                        updaterIntent.putExtra("com.example.player.music.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            } else if ("com.example.player.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.example.player.music.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (thisCache || cache.isTracked(url)) {
                        // Missing extras default to 0. Example: 5,000,000 of 10,000,000 bytes
                        // shows a half-filled bar, with the file name taken from TO_PATH as the
                        // text.
                        final long downloaded = intent.getLongExtra("com.example.player.music.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.example.player.music.extra.TOTAL_BYTES", 0);
                        final String destPath = intent.getStringExtra("com.example.player.music.extra.TO_PATH");
                        final String destName = destPath != null ? fileNameOf(destPath) : "";
                        final Notification notification = getNotificationBuilder()
                                .setContentText(destName)
                                .setProgress((int)total, (int)downloaded, false)
                                .build();
                        // Uses the foreground notification's id, so the progress replaces the
                        // notification shown by showForegroundNotification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.player.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.example.player.music.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                // The status is set for any tracked URL, but the count drops only for the current
                // cache's downloads or pending URLs.
                if (thisCache || cache.isTracked(url)) {
                    cache.setStatus(url, CacheItem.Status.CANCELLED);
                    if (thisCache || isPending(url)) {
                        removePendingDownload(url);
                        finishDownload();
                    }
                }

            } else if ("com.example.player.music.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.example.player.music.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }
                if (thisCache || cache.isTracked(url)) {
                    cache.setStatus(url, CacheItem.Status.ERROR);
                    // A message from the downloader is passed on with the URL. Without one, the
                    // untargeted broadcastError is sent.
                    final String errorMessage = intent.getStringExtra("com.example.player.music.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(url, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (thisCache || isPending(url)) {
                        removePendingDownload(url);
                        finishDownload();
                    }
                }
            }
        }
    } // end of FileDownloaderReceiver class

    /**
     * Makes the cache registered under key the current one, merging the previous cache into it
     * when merge is set.  If none is registered, a new cache is created and key is loaded into it.
     */
    final void switchCache(final String key, final boolean merge) {
        // Used by the loader receiver with merge set. With no registered cache, the new empty
        // cache becomes current at once and is filled only when the loader replies.
        AudioCacheMap audioCache = findCache(key);
        if (audioCache == null) {
            cache = new AudioCacheMap(defaultCapacity, removalListener);
            cache.statusCallback = statusCallback;
            registerCache(key, cache);

            // loads the key file in the background
            loadCache(key);

        } else {
            audioCache.removalListener = removalListener;
            audioCache.statusCallback = statusCallback;
            // Skips the merge when the found cache is already the current one, and never merges
            // when merge is false.
            if (merge && cache != null && audioCache != cache) { // do not merge or else it will copy it to itself
                audioCache.mergeFrom(cache);
            }
            // assign this cache object to the one we found to switch to
            cache = audioCache;
        }

        // switch to that key file
        currentKey = key;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Builds an ongoing, silent-after-first notification with the system download icon on
        // CHANNEL_ID once, and returns the same builder to all callers.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

}
