/*
 * Holds a playlist as four parallel arrays indexed by track, plus two workers that produce one.
 * PlaylistStore moves a playlist between those arrays and an app-private JSON file, with the save
 * time. PlaylistExpander appends new tracks whose file is not yet present. Each worker has a
 * volatile state that another thread may set to CANCELLED, which the worker checks once per track
 * before stopping early. Playlist(store, context) takes the store's arrays by reference, so both
 * share them.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: its id, its folder, and its tracks' files, titles, descriptions and types, one index
 * a track.
 */
public class Playlist {
    /**
     * All four arrays are indexed together: index i of each describes the same track. save and
     * build rely on every array being as long as files.
     */
    final String playlistId;
    final String folder;
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    Playlist(String playlistId, String folder, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.playlistId = playlistId;
        this.folder = folder;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Requires a store whose fields are filled, either by a finished load or by the Playlist
     * constructor. The arrays are taken as they are.
     */
    Playlist(PlaylistStore store, Context context) {
        this(store.playlistId, store.folder, store.files, store.titles, store.descriptions, store.trackTypes);
    }

    /**
     * Reads and writes a playlist in an app file, as JSON with its save time. Its state may be set
     * to CANCELLED from another thread while it loads.
     */
    public static class PlaylistStore {
        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * PENDING until load or save runs. load sets RUNNING, then FINISHED or FAILED, or returns
         * early once another thread has set CANCELLED.
         */
        volatile State state = State.PENDING;
        /**
         * Milliseconds from System.currentTimeMillis at save time. load reads the stored value
         * back, so it keeps the original save time rather than the load time.
         */
        long timestamp;
        String playlistId;
        String folder;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            playlistId = playlist.playlistId;
            folder = playlist.folder;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when the file is missing. Content that is no
         *                                       playlist ends FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Set before reading, so a cancel that arrives during the read or the parse is caught
            // by the per-track check.
            state = State.RUNNING;
            File file = context.getFileStreamPath(filename);
            // A missing file gives length 0 and then FileNotFoundException from FileInputStream.
            // The exception reaches the caller with the state left RUNNING.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                JSONArray tracks = json.getJSONArray("tracks");
                // Tracks are parsed into local columns and copied into the fields only after the
                // loop. The track arrays are replaced only once every track and the header values
                // have parsed.
                String[][] columns = new String[4][tracks.length()];
                for (int i = 0; i < tracks.length(); i++) {
                    // Checked before each track, so a cancel takes effect within one track. load
                    // then returns with the state CANCELLED and no field assigned.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    columns[0][i] = track.getString("file");
                    columns[1][i] = track.getString("title");
                    columns[2][i] = track.getString("description");
                    columns[3][i] = track.getString("trackType");
                }
                playlistId = json.getString("playlistId");
                // folder is optional: an absent key gives null, while the other missing keys throw
                // JSONException and end FAILED. save with a null folder leaves the key out,
                // because JSONObject.put with null removes it, so it reads back as null.
                folder = json.optString("folder", null);
                timestamp = json.getLong("timestamp");
                files = columns[0];
                titles = columns[1];
                descriptions = columns[2];
                trackTypes = columns[3];
                state = State.FINISHED;
            } catch (JSONException e) {
                // Only JSON errors end FAILED; I/O errors are thrown instead.
                state = State.FAILED;
            }
        }

        /**
         * Stamps the time and writes the playlist.
         */
        void save(Context context, String filename) throws IOException {
            // The time is stamped before writing, so it changes even if the write then fails.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                // files.length drives the loop, so each other array needs at least that many
                // entries.
                for (int i = 0; i < files.length; i++) {
                    tracks.put(new JSONObject().put("file", files[i]).put("title", titles[i])
                            .put("description", descriptions[i]).put("trackType", trackTypes[i]));
                }
                JSONObject json = new JSONObject().put("playlistId", playlistId).put("folder", folder)
                        .put("timestamp", timestamp).put("tracks", tracks);
                // openFileOutput with MODE_PRIVATE replaces the file in the app's files directory,
                // the same place getFileStreamPath reads from in load.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Set only after a successful write; an exception leaves the state unchanged.
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from the tracks it starts with (files, titles, descriptions, trackTypes)
     * and appends, in order, each track given to setTracks whose file it lacks.
     */
    public static class PlaylistExpander {
        public enum State {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * build moves the state forward, and cancel may set CANCELLED from any thread at any time.
         */
        volatile State state = State.PENDING;
        private final String playlistId;
        private final String folder;
        /**
         * The starting tracks. All four arrays must be set before build, which copies them into
         * lists.
         */
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        /**
         * The tracks from setTracks as columns: [0] files, [1] titles, [2] descriptions, [3] track
         * types.
         */
        private String[][] newTracks;

        PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept as given, not copied, until build reads them.
            newTracks = new String[][]{files, titles, descriptions, trackTypes};
            return this;
        }

        /**
         * @return The expanded playlist, or null when cancelled.
         */
        Playlist build() {
            state = State.RUNNING;
            List<List<String>> columns = new ArrayList<List<String>>();
            // Copies go into growable lists, so the expander's own arrays never change.
            for (String[] column : new String[][]{files, titles, descriptions, trackTypes}) {
                columns.add(new ArrayList<String>(Arrays.asList(column)));
            }
            // newTracks[0] sets the count, so the other three new arrays need at least as many
            // entries.
            for (int i = 0; i < newTracks[0].length; i++) {
                if (isCancelled()) {
                    return null;
                }
                // Only the file decides duplicates. With files {a, b} and new files {b, c, c}, b
                // is skipped, c is added, and the second c is skipped because the first is already
                // in the list. contains scans the whole list for each track.
                if (!columns.get(0).contains(newTracks[0][i])) {
                    for (int c = 0; c < 4; c++) {
                        columns.get(c).add(newTracks[c][i]);
                    }
                }
            }
            // A cancel after the loop still sets CANCELLED, but the built playlist is returned
            // anyway.
            state = State.FINISHED;
            String[][] result = new String[4][];
            for (int c = 0; c < 4; c++) {
                result[c] = columns.get(c).toArray(new String[0]);
            }
            return new Playlist(playlistId, folder, result[0], result[1], result[2], result[3]);
        }

        void cancel() {
            // Only sets the flag. A running build sees it at its next track and returns null.
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
