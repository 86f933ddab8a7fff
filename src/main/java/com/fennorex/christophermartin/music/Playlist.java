/*
 * Holds a playlist's header fields and track list, with two helpers that produce one.
 * PlaylistStore writes and reads the binary file form, and ExpansionTask builds tracks from
 * parallel arrays. Both keep a volatile state so another thread can cancel them mid-run, and a
 * cancelled load or expansion still yields the tracks gathered so far. The private constructor
 * copies the given list, so a playlist does not share its tracks with the store or task that made
 * it.
 */
package com.fennorex.christophermartin.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.  PlaylistStore writes and reads it in the app's private files;
 * ExpansionTask makes its tracks from the string arrays of a playlist.
 */
public class Playlist {
    final String id;
    final String title;
    final String folder;
    final String album;
    final String artist;
    final String imageUrl;
    final List<Track> tracks = new ArrayList<>();

    /**
     * One track: its file and the title, description and type that go with it.
     */
    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(final String id, final String title, final String folder, final String album,
                     final String artist, final String imageUrl, final List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.album = album;
        this.artist = artist;
        this.imageUrl = imageUrl;
        this.tracks.addAll(tracks);
    }

    // the playlist that store loaded
    Playlist(final PlaylistStore store, final Context context) {
        // Requires a store whose playlist was set by load or by the constructor that takes one.
        this(store.playlist.id, store.playlist.title, store.playlist.folder, store.playlist.album,
                store.playlist.artist, store.playlist.imageUrl, store.playlist.tracks);
    }

    /**
     * Writes a playlist to, and reads one from, a file in the app's private files; timestamp is
     * when it was saved.
     */
    static class PlaylistStore {
        enum StoreState { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile because a cancel writes CANCELLED from another thread while load reads it in
         * its loop.
         */
        volatile StoreState state = StoreState.STARTED;
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        void save(final Context context, final String filename) throws IOException {
            state = StoreState.RUNNING;
            timestamp = System.currentTimeMillis();
            // File format: the save time as a long, the six header strings, a track count, then
            // four strings per track. load reads them in the same order.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                for (final String field : new String[] {playlist.id, playlist.title, playlist.folder,
                        playlist.album, playlist.artist, playlist.imageUrl}) {
                    out.writeUTF(field);
                }
                out.writeInt(playlist.tracks.size());
                for (final Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            state = StoreState.FINISHED;
        }

        // A missing file throws FileNotFoundException.  A cancel stops reading the tracks.
        void load(final Context context, final String filename) throws IOException {
            state = StoreState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(filename)))) {
                final long savedAt = in.readLong();
                final Playlist loaded = new Playlist(in.readUTF(), in.readUTF(), in.readUTF(),
                        in.readUTF(), in.readUTF(), in.readUTF(), new ArrayList<Track>());
                // The cancel check runs before each track, so a cancel leaves a shorter list that
                // is still kept below, with the rest of the file unread. The state then stays
                // CANCELLED instead of becoming FINISHED.
                for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Replaced only once reading ends without an exception, so a failed read keeps any
                // earlier timestamp and playlist.
                timestamp = savedAt;
                playlist = loaded;
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = StoreState.FINISHED;
            }
        }
    }

    /**
     * Expands a playlist into its tracks: one a file, with the title, description and track
     * type at the same index.
     */
    static class ExpansionTask {
        enum ExpandState { STARTED, RUNNING, EXPANDED, CANCELLED }

        volatile ExpandState state = ExpandState.STARTED;
        /**
         * Cancel is kept in its own flag as well as in state, because expand overwrites state with
         * RUNNING when it starts. The loop and the final state read this flag.
         */
        private volatile boolean cancelled;
        final String id;
        final String title;
        String folder = "";
        String album = "";
        String artist = "";
        String imageUrl = "";
        private final List<Track> tracks = new ArrayList<>();

        ExpansionTask(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        ExpansionTask expand(final String[] files, final String[] titles, final String[] descriptions,
                             final String[] trackTypes) {
            state = ExpandState.RUNNING;
            // files sets the count. titles, descriptions and trackTypes must each be at least as
            // long, or this throws ArrayIndexOutOfBoundsException. Example: three files give three
            // tracks, built from indexes 0 to 2 of each array.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancel that arrived before expand started runs no iterations and still ends
            // CANCELLED.
            state = cancelled ? ExpandState.CANCELLED : ExpandState.EXPANDED;
            return this;
        }

        void cancel() {
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * The Playlist constructor copies the tracks, so tracks added by a later expand do not
         * reach a playlist already made.
         */
        Playlist toPlaylist() {
            return new Playlist(id, title, folder, album, artist, imageUrl, tracks);
        }
    }
}
