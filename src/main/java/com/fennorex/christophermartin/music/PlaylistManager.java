/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in shared preferences through setStatus and reports the
 * outcome through LocalBroadcastManager. The static loadedPlaylist is kept across service
 * instances, so EXPAND and SAVE work on whatever a prior LOAD (or setLoadedPlaylist) left there. A
 * cancel request arrives through onStartCommand on the main thread and flips volatile flags, which
 * the worker checks after loading or expanding. Static readStatus helpers let other components
 * query the persisted status without binding to the service.
 */
package com.fennorex.christophermartin.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and persisting playlists
 */

public class PlaylistManager extends IntentService {
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ERROR = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.broadcast.ERROR";

    // Broadcast extras
    public static final String EXTRA_FILENAME = "com.example.music.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.example.music.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.music.PlaylistManager.extra.STATUS";

    // Actions to be carried out by the IntentService
    private static final String ACTION_LOAD = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.action.CANCEL";

    /**
     * In the shown code this preferences file holds only the STATUS key.
     */
    public static final String SHARED_PREF_FILE = "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * When this extra is absent, onHandleIntent uses one day. A value of zero or less turns off
     * the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the parallel string arrays fed to the expansion; each defaults to 0 when
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // The most recently loaded or expanded Playlist
    private static Playlist loadedPlaylist;

    // The Playlist store object responsible for reading/writing the Playlist
    private volatile Playlist.PlaylistStore store;

    /* The PlaylistStatus, i.e. the state of this IntentService's loading/expansion activity, to be
     * written to the app's shared preferences and broadcast via Intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* The object responsible for calculating the playlist expansion into individual track entries
     * with appropriate audio items if necessary.
     */
    private volatile Playlist.ExpansionTask expander;

    // Set to true once an ACTION_CANCEL intent has been received
    private volatile boolean cancelled;

    // Manager for broadcasting information about this IntentService's activity
    private LocalBroadcastManager broadcastManager;

    // Constructor
    public PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("PlaylistManager");
    }

    // Return an Intent to load the playlist from the specified filename
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // Zero means a playlist of any age is accepted, because loadPlaylist only tests age when
        // maxAgeMillis is positive.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /*
     * Read the playlist from the given file. Returns null if loading failed, was cancelled, or
     * the stored playlist is older than maxAgeMillis (when maxAgeMillis is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field so onStartCommand and onDestroy can mark it CANCELLED while load() is
        // still running.
        store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (store != null) {
            PlaylistStatus errorStatus;
            try {
                // The time is taken before load(), so age is measured from when the request
                // started rather than when reading finished.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && store.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    long age = now - store.timestamp;
                    // Example: with maxAgeMillis 86,400,000 (one day) and a store timestamp
                    // 90,000,000 ms before now, age exceeds the limit, so the status becomes STALE
                    // and null is returned. A timestamp in the future gives a negative age and is
                    // treated as stale too.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService receives the playlist here, before onHandleIntent broadcasts
                    // it.
                    playlist = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                // If the store was cancelled or reported FAILED, null comes back with no new
                // status, so the LOADING status set by the caller remains.
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // A missing file maps to NOT_FOUND and any other I/O error to ERROR_LOADING; null is
            // returned in both cases.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /*
     * Handle instructions sent to this IntentService.
     **/

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Return immediately if no intent was passed
        if (intent == null) return;

        // IntentService hands intents to this method one after another on a single worker thread,
        // so load, expand and save never overlap within one instance.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty filename is reported as ERROR_LOADING. The error broadcast then
            // carries no filename extra when it was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Any cancellation flag takes priority over a result, so a playlist finished just
            // before a cancel is not announced as loaded.
            if (cancelled || (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before the broadcast, so receivers calling
                // getLoadedPlaylist see the new playlist.
                loadedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // The status extra explains the failure, e.g. STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING when the store failed without throwing.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist already held in the static field from an earlier load or
            // from setLoadedPlaylist.
            final Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expanded = null;
            final String playlistId = playlistToExpand.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving is requested only when the extra is true and the filename is not the empty
            // string. A null filename still passes here, and savePlaylist then reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // The cancel flag is checked before any resources are read, so a cancel that arrived
            // earlier skips the expansion.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so onStartCommand or onDestroy can call cancel() on it
                    // while expand() runs.
                    expander = new Playlist.ExpansionTask(playlistToExpand.id,
                            playlistToExpand.title);
                    if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Shared metadata is copied from the source playlist so the expanded
                        // playlist keeps its folder, album, artist and image.
                        expander.folder = playlistToExpand.folder;
                        expander.album = playlistToExpand.album;
                        expander.artist = playlistToExpand.artist;
                        expander.imageUrl = playlistToExpand.imageUrl;

                        // The four arrays are passed in parallel. expand() runs synchronously on
                        // this worker thread, and toPlaylist() builds the result.
                        expanded = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }
            // Cancellation is checked again after expand() returns, because cancel() can be called
            // from the main thread mid-expansion.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The service is given the expanded playlist, as the broadcast below.
                AudioService.onPlaylistExpanded(expanded);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing the static playlist means a later ACTION_SAVE writes the expanded
                // version.
                loadedPlaylist = expanded;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Saving happens after the EXPANDED broadcast, so receivers get that broadcast
                // before SAVED or the save error.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever playlist is currently held. A null playlist or a missing filename
            // ends in ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
        }
    }

    /**
     * Each change is written to shared preferences at once, so readStatus in other components
     * reflects the latest step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        // Bad input skips the store entirely and falls through to the error report below.
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store is kept in the field while saving. onDestroy sees status SAVING and leaves
            // this store uncancelled.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            } else {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is set before the broadcast, so a receiver reading the status finds
                    // SAVED.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is the current status name, so callers set the error status before calling
     * this method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called each time a new Intent is sent to this service whilst it is running. Used to cancel
     * loading, expansion, or saving.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the loading/expansion if required
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a cancel takes
            // effect at once instead of waiting behind the work in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Marking the store CANCELLED lets the running load notice it. Any store or
                // expander left from a previous request is affected too.
                if (store != null) store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf() asks the service to stop; onDestroy then cancels any store or
                // expander still in the STARTED or RUNNING state.
                stopSelf();
            }
        }
        // The super call still queues the intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store in use for saving is left alone, so a partly written save is not interrupted by
        // destruction.
        if (status != PlaylistStatus.SAVING && store != null &&((store.state == Playlist.PlaylistStore.StoreState.STARTED) ||
                (store.state == Playlist.PlaylistStore.StoreState.RUNNING))) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // Only an expander that is still STARTED or RUNNING is cancelled.
        if (expander != null && ((expander.state == Playlist.ExpansionTask.ExpandState.STARTED) ||
                (expander.state == Playlist.ExpansionTask.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the most recently loaded or expanded Playlist.
     *
     * @return The Playlist object, or null if a playlist hasn't been loaded.
     */
    static Playlist getLoadedPlaylist() {
        // Static, so the value outlives the service instance that loaded it.
        return loadedPlaylist;
    }

    // Set the Playlist that this service works on
    static void setLoadedPlaylist(Playlist playlist) {
        // Lets callers supply the playlist used by later expand or save requests without running a
        // load.
        loadedPlaylist = playlist;
    }

    /*
     * Status methods
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // The stored string is turned back into the enum by name. A string that is not a
            // constant name would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Both helpers read the persisted value, so they reflect the last status written even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, normally the worker, so the
                // file is updated before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Matches the start of the broadcast and action strings and of SHARED_PREF_FILE; the EXTRA_
     * keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.example.music.Audioplayer_1579162460_bc2c948a9a.PlaylistManager.";
    }

}
