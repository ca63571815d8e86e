package com.oblalix.djintoyourarms.djremix.rizkilancar;

/**
 * Keeps the playlist that the player works from: the one a playlist manager last handed it.
 */
public final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
