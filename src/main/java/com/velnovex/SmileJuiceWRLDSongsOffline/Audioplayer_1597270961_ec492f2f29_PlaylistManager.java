/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued requests on
 * an IntentService worker thread, keeping one static current playlist that later EXPAND and SAVE
 * requests read. Each request records its progress in a status field and mirrors it to private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * ContextWrapper. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an
 * error that carries the status name. CANCEL is acted on in onStartCommand on the main thread,
 * because a queued request would only reach onHandleIntent after the running one finished.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An <code>IntentService</code> that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audioplayer_1597270961_ec492f2f29_PlaylistManager extends IntentService {
    /**
     * Intent actions that onHandleIntent dispatches on, each built from the prefix that
     * getActionPrefix returns.
     */
    private static final String ACTION_CANCEL =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.action.SAVE";

    /**
     * Local broadcast actions sent with results; they use the same prefix as the ACTION_
     * constants.
     */
    private static final String BROADCAST_ERROR =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velnovex.SmileJuiceWRLDSongsOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Private SharedPreferences file that holds the last status under PREFS_STATUS, so status
     * checks do not need a running service instance.
     */
    private static final String PREFS_FILE =
            "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager";

    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so a playlist loaded by one request stays available to later EXPAND and SAVE
     * requests and to getCurrentPlaylist callers, across service instances in the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark these objects
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a CANCEL intent and not reset for the life of this instance; LOAD and EXPAND check it
     * after their work.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1597270961_ec492f2f29_PlaylistManager() {
        super("Audioplayer_1597270961_ec492f2f29_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1597270961_ec492f2f29_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1597270961_ec492f2f29_PlaylistManager.class);
        intent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the status set to say why. Example with maxAge
     * 86,400,000 ms (one day): a file stamped 90,000,000 ms before start gives age 90,000,000,
     * above maxAge, so the status becomes STALE and null is returned; a stamp later than start
     * gives a negative age and is treated as stale as well.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The store goes into a field before loading so a CANCEL or onDestroy during the load can
        // mark it CANCELLED.
        this.playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            try {
                // start is taken before the load, so time spent loading does not count toward the
                // file's age.
                long start = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // A cancelled store leaves the status at LOADING and returns null; onHandleIntent
                // then reports CANCELLED_LOADING.
                if (!this.playlistStore.isCancelled()
                        && this.playlistStore.state != Playlist.PlaylistStore.State.FAILED) {
                    long age = start - this.playlistStore.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(this.playlistStore, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.state == Playlist.PlaylistStore.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(Audioplayer_1597270961_ec492f2f29_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(Audioplayer_1597270961_ec492f2f29_PlaylistManager.PREFS_STATUS)) {
            String s = pref.getString(Audioplayer_1597270961_ec492f2f29_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.velnovex.SmileJuiceWRLDSongsOffline.Audioplayer_1597270961_ec492f2f29.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty filename,
     * or an IOException instead sets ERROR_SAVING and broadcasts an error with the filename. The
     * store is kept in a field, but onDestroy does not cancel it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean broadcasted = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistStore(playlist);
            if (this.playlistStore == null) return;
            try {
                this.playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                broadcasted = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!broadcasted) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists it with a synchronous commit, so a readStatus call
     * made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus st) {
        this.status = st;
        this.putStatus(Audioplayer_1597270961_ec492f2f29_PlaylistManager.PREFS_STATUS, st);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1597270961_ec492f2f29_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus s) {
        SharedPreferences pref = this.getSharedPreferences(Audioplayer_1597270961_ec492f2f29_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, s.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name as EXTRA_STATUS, so setStatus must be called with the error
     * status first; filename and playlistId are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1597270961_ec492f2f29_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPANDING status makes isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result broadcast goes through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is still pending or running is marked CANCELLED unless the status is
        // SAVING, which leaves a save in progress untouched; an active expander is cancelled
        // through cancel().
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null
                && (this.playlistStore.state == Playlist.PlaylistStore.State.PENDING
                || this.playlistStore.state == Playlist.PlaylistStore.State.RUNNING)) {
            this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
                || this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1597270961_ec492f2f29_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent sets it to 0.
                long maxAge = intent.getLongExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist;
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without touching the store.
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAge);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so any cancel flag reports CANCELLED_LOADING even if a
                // playlist was built, and currentPlaylist is left unchanged. The expander check
                // also sees an expander left over from an earlier EXPAND in this instance.
                if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Audioplayer_1597270961_ec492f2f29_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced here only after a successful, uncancelled load.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                    this.localBroadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audioplayer_1597270961_ec492f2f29_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING; a store that ends
                    // FAILED without throwing gives ERROR_LOADING too.
                    notLoadedIntent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILENAME, filename);
                    this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (Audioplayer_1597270961_ec492f2f29_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist from an earlier LOAD or from setCurrentPlaylist; if
                // there is none, it fails with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.playlistId;
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // The four resource ids select the string arrays that are passed together to
                // setTracks; each defaults to 0 when the extra is missing.
                int filesResId = intent.getIntExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILENAME);
                // A save after expanding needs the flag and a filename that is not empty; a null
                // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.playlistId);
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.folder);
                        if (this.playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // The expander starts from the current playlist's arrays; setTracks
                            // then receives the resource arrays, and build produces the expanded
                            // playlist.
                            expander.files = playlist.files;
                            expander.descriptions = playlist.descriptions;
                            expander.titles = playlist.titles;
                            expander.trackTypes = playlist.trackTypes;
                            expandedPlaylist =
                                    expander
                                            .setTracks(files, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }
                }

                // Cancellation takes precedence over a built playlist: if the expander was
                // cancelled, the result is dropped and CANCELLED_EXPANDING is reported.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it replaces currentPlaylist
                    // and the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audioplayer_1597270961_ec492f2f29_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs on this same worker thread, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if (Audioplayer_1597270961_ec492f2f29_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVE stores currentPlaylist; savePlaylist sets SAVING again and reports
                // ERROR_SAVING when there is no current playlist or no filename.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(Audioplayer_1597270961_ec492f2f29_PlaylistManager.EXTRA_FILENAME));
            } else if (Audioplayer_1597270961_ec492f2f29_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before it is queued, so a CANCEL reaches a
     * LOAD or EXPAND that is still running on the worker thread. The CANCEL intent is still passed
     * to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1597270961_ec492f2f29_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any store or expander
                // that is still active.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
