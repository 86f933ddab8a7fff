/*
 * Runs PlaylistManager's intent handling directly on the test thread and checks the local
 * broadcasts it sends, the status it stores and the playlist it holds. A recording receiver
 * collects broadcasts under the manager's prefix. handle() sends one action with a filename, idles
 * the main looper so posted broadcasts arrive, and returns the newest. The loaded playlist is
 * static, so setUp clears it before each test. The tests cover a save and load round trip,
 * expansion from string arrays, cancelling, stale, missing and blank filenames, and saving with
 * nothing loaded.
 */
package com.fennorex.christophermartin.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are built from the manager's own prefix. Extras use this fixed
     * string, which must match the names on the manager's broadcasts.
     */
    private static final String PREFIX = PlaylistManager.getPrefix();
    private static final String EXTRA = "com.example.music.PlaylistManager.extra.";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application application;
    private PlaylistManager manager;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (final String action : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED",
                "PLAYLIST_LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // The loaded playlist is static state shared across tests, so it is cleared before each
        // one.
        PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }

    private Intent handle(final String action, final String filename) {
        broadcasts.clear();
        manager.onHandleIntent(new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename));
        shadowOf(Looper.getMainLooper()).idle();
        // This throws an index error if the action sent no broadcast at all.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static void assertBroadcast(final String broadcast, final Intent intent) {
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
    }

    private static Playlist playlist() {
        // The playlist is built through an expansion task with id road-trip and title Road trip.
        // These fields are what the round-trip test reads back.
        final Playlist.ExpansionTask task = new Playlist.ExpansionTask("road-trip", "Road trip");
        task.album = "Album";
        task.artist = "Artist";
        task.imageUrl = "http://localhost/cover.png";
        return task.toPlaylist();
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(application);
    }

    @Test
    public void savedPlaylistLoadsBackWithItsFields() {
        PlaylistManager.setLoadedPlaylist(playlist());
        assertBroadcast("PLAYLIST_SAVED", handle("SAVE", "trip.playlist"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The static playlist is cleared after saving, so the load that follows must come from the
        // file.
        PlaylistManager.setLoadedPlaylist(null);

        broadcasts.clear();
        manager.onHandleIntent(PlaylistManager.createLoadIntent(application, "trip.playlist"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first broadcast of the load carries the playlist id.
        assertEquals("road-trip", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist loaded = PlaylistManager.getLoadedPlaylist();
        assertEquals("Road trip", loaded.title);
        assertEquals("Artist", loaded.artist);
        assertEquals("http://localhost/cover.png", loaded.imageUrl);
        // Loading also hands the same playlist to AudioService, leaves the status FRESH, and ends
        // with neither loading nor expanding in progress.
        assertEquals(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(application));
    }

    @Test
    public void expandMakesTheTracksFromTheArraysAndSavesThem() {
        PlaylistManager.setLoadedPlaylist(playlist());
        broadcasts.clear();
        // Each resource id names a string array. Entries at the same index become one track, and
        // SAVE_AFTER_EXPANDING writes the result to FILENAME.
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist"));
        shadowOf(Looper.getMainLooper()).idle();
        // EXPANDED comes first, then SAVED, because saving follows expansion.
        assertBroadcast("PLAYLIST_EXPANDED", broadcasts.get(0));
        assertBroadcast("PLAYLIST_SAVED", broadcasts.get(1));
        assertEquals(PlaylistManager.getLoadedPlaylist(), AudioService.playlist);

        // Reloading from the saved file shows three tracks. Tracks 1 and 2 have their file, title,
        // description and type taken from the same positions in the arrays.
        handle("LOAD", "expanded.playlist");
        final Playlist expanded = PlaylistManager.getLoadedPlaylist();
        assertEquals("road-trip", expanded.id);
        assertEquals(3, expanded.tracks.size());
        assertEquals("noon.mp3", expanded.tracks.get(1).file);
        assertEquals("Noon", expanded.tracks.get(1).title);
        assertEquals("The second track", expanded.tracks.get(1).description);
        assertEquals("audio/ogg", expanded.tracks.get(2).type);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        PlaylistManager.setLoadedPlaylist(playlist());
        handle("SAVE", "cancel.playlist");
        // CANCEL is sent through onStartCommand, not onHandleIntent. Intents handled afterwards
        // fail: a load ends in ERROR with CANCELLED_LOADING, and an expand reports
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        final Intent load = handle("LOAD", "cancel.playlist");
        assertBroadcast("ERROR", load);
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", handle("EXPAND", "").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        PlaylistManager.setLoadedPlaylist(playlist());
        handle("SAVE", "old.playlist");
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS, so the load
        // reports STALE instead of loading.
        Thread.sleep(5);
        broadcasts.clear();
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertBroadcast("PLAYLIST_NOT_LOADED", broadcasts.get(0));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // A file that was never saved is reported as NOT_FOUND, not as an error.
        final Intent missing = handle("LOAD", "missing.playlist");
        assertBroadcast("PLAYLIST_NOT_LOADED", missing);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A blank filename is an ERROR, and the stored status becomes ERROR_LOADING.
        assertBroadcast("ERROR", handle("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        // With no playlist loaded, saving sends ERROR with ERROR_SAVING, writes no file, and
        // stores ERROR_SAVING as the status.
        final Intent error = handle("SAVE", "none.playlist");
        assertBroadcast("ERROR", error);
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(application.getFileStreamPath("none.playlist").exists());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }
}
