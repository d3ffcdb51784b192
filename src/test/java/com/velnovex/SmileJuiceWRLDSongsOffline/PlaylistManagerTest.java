/*
 * Tests Audioplayer_1597270961_ec492f2f29_PlaylistManager through start intents whose actions are
 * built from getActionPrefix(), checking its broadcasts, the current playlist it holds statically
 * and the status readStatus reports. The shared fixture is a two-track Playlist; loading, saving,
 * expanding from string-array resources and cancelling are each driven by extras under EXTRA.
 * Because the current playlist outlives a test instance, the constructor sets it to null before
 * each test.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import static com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.";

    private final AppHost host = new AppHost();
    private final Playlist playlist = new Playlist("list", "songs", new String[]{"placeholder_track_2.mp3", "mine.mp3"},
            new String[]{"Two", "Mine"}, new String[]{"d2", "dm"}, new String[]{"audio", "audio"});

    public PlaylistManagerTest() throws Exception {
        setCurrentPlaylist(null);
    }

    /**
     * Action names are the prefix, then "action.", then the name; the service class is set
     * explicitly.
     */
    private Intent request(String action) {
        return new Intent(getActionPrefix() + "action." + action, null, host.app, Audioplayer_1597270961_ec492f2f29_PlaylistManager.class);
    }

    /**
     * Returns the STATUS extra of the broadcast named prefix + "broadcast." + name.
     */
    private String awaitStatus(String broadcast) {
        return host.await(getActionPrefix() + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Points the expansion at the four resource arrays for files, titles, descriptions and track
     * types.
     */
    private Intent expand() {
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
    }

    @Test
    public void loadsASavedPlaylistUnlessStaleMissingOrUnnamed() throws Exception {
        // Writes list.json through PlaylistStore, so the load reads the store's own format.
        new Playlist.PlaylistStore(playlist).save(host.app, "list.json");
        host.start(createLoadIntent(host.app, "list.json"));
        Intent loaded = host.await(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertArrayEquals(playlist.files, getCurrentPlaylist().files);
        assertArrayEquals(playlist.trackTypes, getCurrentPlaylist().trackTypes);
        assertEquals("songs", getCurrentPlaylist().folder);
        // A successful load leaves the status FRESH, with id, files, track types and folder
        // restored.
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));

        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE below, so the load reports
        // STALE.
        Thread.sleep(5);
        host.start(request("LOAD").putExtra(EXTRA + "FILENAME", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));
        host.start(createLoadIntent(host.app, "absent.json"));
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));
        // An empty filename fails under the ERROR broadcast, not PLAYLIST_NOT_LOADED as the
        // missing file does.
        host.start(createLoadIntent(host.app, ""));
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));
    }

    @Test
    public void unusableContentEndsInErrorLoading() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("no playlist".getBytes());
        }
        host.start(createLoadIntent(host.app, "bad.json"));
        // Content that is not a playlist ends in ERROR_LOADING, and no loading, saving or
        // expanding flag is left set.
        assertEquals("ERROR_LOADING", awaitStatus("PLAYLIST_NOT_LOADED"));
        assertFalse(isLoading(host.app) || isSaving(host.app) || isExpanding(host.app));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        host.start(expand());
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));

        setCurrentPlaylist(playlist);
        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "big.json"));
        Intent expanded = host.await(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        assertEquals("list", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Existing order and titles are kept, and placeholder_track_1.mp3 is added at the end with
        // a title from the resources.
        String[] files = {"placeholder_track_2.mp3", "mine.mp3", "placeholder_track_1.mp3"};
        assertArrayEquals(files, getCurrentPlaylist().files);
        assertArrayEquals(new String[]{"Two", "Mine", "Placeholder track 1"}, getCurrentPlaylist().titles);
        // AudioService is given the very same playlist object.
        assertSame(getCurrentPlaylist(), AudioService.getPlaylist());
        assertEquals("big.json", host.await(getActionPrefix() + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        setCurrentPlaylist(null);
        // Clearing the playlist and loading big.json proves the expanded list was what got saved.
        host.start(createLoadIntent(host.app, "big.json"));
        host.await(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        assertArrayEquals(files, getCurrentPlaylist().files);
    }

    @Test
    public void savesTheCurrentPlaylistUnderAName() {
        host.start(request("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        // Saving without a current playlist fails and creates no file.
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
        assertFalse(host.app.getFileStreamPath("saved.json").exists());

        setCurrentPlaylist(playlist);
        // An empty filename fails as well, even with a playlist set.
        host.start(request("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
        host.start(request("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("saved.json", host.await(getActionPrefix() + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("saved.json").exists());
        // A good save leaves the status SAVED and no busy flag set.
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertFalse(isSaving(host.app) || isLoading(host.app));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistStore(playlist).save(host.app, "list.json");
        setCurrentPlaylist(playlist);
        // The CANCEL sent first still affects the load and the expand that follow, and the current
        // playlist object stays unchanged.
        host.start(request("CANCEL"));
        host.start(createLoadIntent(host.app, "list.json"));
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
        host.start(expand());
        assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR"));
        assertSame(playlist, getCurrentPlaylist());
    }
}
