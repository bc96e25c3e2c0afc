package com.mivorio.dev137436.app223576;

/**
 * The player's side of the playlists. The player itself is not in this part of the app, so this
 * only keeps the playlist that audio plays from.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen by readers on others.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
