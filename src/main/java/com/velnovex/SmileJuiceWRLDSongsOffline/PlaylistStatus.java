/*
 * States grouped by operation (loading, expanding and saving), each with an in-progress value and
 * its outcomes, plus UNKNOWN for before any of them.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

/**
 * What the playlist manager last did with a playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
