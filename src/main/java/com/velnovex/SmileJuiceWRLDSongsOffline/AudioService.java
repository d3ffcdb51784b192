/*
 * Holds the playlist the player should use in one volatile static field. Whichever of
 * onPlaylistLoaded or onPlaylistExpanded runs last wins, and getPlaylist returns null before
 * either has run.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

/**
 * Stand-in for the app's player service, which is not part of this tree: it only keeps the
 * playlist that the playlist manager hands it as the one the player plays.
 */
public class AudioService {
    private static volatile Playlist playlist;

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
