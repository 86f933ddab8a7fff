package com.fennorex.christophermartin.music;

/**
 * Keeps the playlist that the playlist manager last handed over, loaded or expanded.
 */
public class AudioService {
    static Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
