/*
 * Keeps a map of cached audio items (the field cache) and runs its downloads, deletions, saves and
 * loads by starting helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. It then reacts to their local broadcasts through four inner receivers.
 * Clients reach it either with start intents handled in onStartCommand or through the binder and
 * the AudioCacheController methods. Each outcome is reported back as a local broadcast. The
 * receivers and the public methods share mutable state: currentFilename, the saving, loading and
 * pending filenames, and the pendingDownloads and activeDownloads pair that keeps the download
 * notification in the foreground. The lastChangeTime and lastSaveTime stamps decide when the map
 * is written out. onCreate must run first, because it sets broadcastManager and registers the
 * receivers that every later step depends on.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to cache and manage an AudioCacheMap on the device.
 *
 */


public class AudioCacheService extends Service
        implements AudioCacheController {

    /**
     * Actions read by onStartCommand. ACTION_START and ACTION_SET_ITEM are accepted there but lead
     * to no work.
     */
    public static final String ACTION_START                 = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD              = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE                = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE            = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE            = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM              = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.action.SET_ITEM";
    /**
     * Extra keys that onStartCommand reads from start intents and that the broadcast helpers below
     * write into outgoing intents. The FileDownloader, loader, saver and updater intents use
     * separate literal keys, some of which happen to share the same text.
     */
    public static final String EXTRA_FROM_URI               = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH                = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH";
    public static final String EXTRA_FILENAME               = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED        = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_OVERWRITE              = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY               = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT        = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_STATUS                 = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.STATUS";
    public static final String EXTRA_FILE                   = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE          = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.ERROR_MESSAGE";
    /**
     * Actions sent through LocalBroadcastManager, so only receivers registered in this process see
     * them. Every one of them carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_DOWNLOADING        = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED         = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED            = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE      = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR              = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED              = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED             = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE   = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED          = "com.velnovex.SmileJuiceWRLDSongsOffline.AudioCache.broadcast.CANCELLED";

    /**
     * Tracks FileDownloader broadcasts for this service. An event is applied to the current map
     * when its AUDIO_CACHE_FILENAME extra equals currentFilename, or when the map already reports
     * the key as downloaded. Otherwise only the hand-off to AudioCacheUpdater in the DOWNLOADED
     * branch can run.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUDIO_CACHE_FILENAME");
            // Is false when the extra is missing, so untagged events fall back to the
            // cache.isDownloaded check in each branch.
            final boolean currentCache = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI");
                // An empty or missing key is ignored. This test also stops setStatus from being
                // called with such a key.
                if (from_uri != null && from_uri.length() > 0 && (currentCache || cache.isDownloaded(from_uri))) {
                    String to_path = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH");
                    // The key is added to pendingDownloads even though download() already added it
                    // when it queued the request. ArraySet keeps one copy, so a repeated
                    // DOWNLOADING event changes nothing.
                    cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from_uri);
                    broadcastDownloading(from_uri, to_path);
                }
            }
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // downloaded
                String from_uri = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (currentCache || cache.isDownloaded(from_uri)) {
                        final String to_path = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH");
                        // The flag is set to true here, and deleteItem sets it back to false when
                        // it removes the file.
                        cache.setFlag(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);
                        // The autoplay PendingIntent is sent before the bookkeeping below. A
                        // CanceledException is swallowed so that the DOWNLOADED broadcast and the
                        // counter release still happen.
                        boolean autoplay = intent.getBooleanExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads, since
                        // isPendingDownload would return false once it is gone.
                        boolean hasActiveDownload = currentCache || isPendingDownload(from_uri);
                        // pendingDownloads returns to null when it empties. isPendingDownload
                        // treats null as "nothing pending", and addPendingDownload recreates the
                        // set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from_uri, to_path);
                        // Releases the count taken by showForeground. Example: two queued
                        // downloads give activeDownloads 2; the first DOWNLOADED leaves 1 with the
                        // notification kept; the second reaches 0, starts a save if anything
                        // changed and removes the notification. The clamp to 0 covers events that
                        // arrive without a matching increment.
                        if (hasActiveDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for any event not tagged with currentFilename, including one the branch
                    // above already applied because cache.isDownloaded was true.
                    if (!currentCache) {
                        // if not for current cache then update the file
                        final String to_path = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH");
                        // All three values are required, because the updater receives the target
                        // cache file, the key and the stored path.
                        if (filename != null && !filename.isEmpty() && from_uri != null && !from_uri.isEmpty()
                                && to_path != null && !to_path.isEmpty()) {
                            // update cache with location of file downloaded from another cache
                            Context appContext = getApplicationContext();
                            Intent updateIntent = new Intent("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext, AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // among them, before the three explicit puts below overwrite the
                                // ones they share.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.KEY", from_uri);
                            updateIntent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.PATH", to_path);
                            // Started as a foreground service. On Android 8.0 and later the
                            // started service must itself call startForeground soon after it
                            // starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Progress only redraws the notification. The status and the counters are left as they
            // are.
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // progress
                String from_uri = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0 && (currentCache || cache.isDownloaded(from_uri))) {
                    long progress = intent.getLongExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TOTAL_BYTES", 0L);
                    String to_path = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH");
                    // Reduces the target path to its last segment for the notification text. For
                    // example, "/music/a.mp3" gives "a.mp3", "dir\b.mp3" with no '/' gives
                    // "b.mp3", "c.mp3" stays whole, and a null path shows "".
                    String file = "";
                    if (to_path != null) {
                        int index = to_path.lastIndexOf('/');
                        if (index < 0) {
                            index = to_path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            file = to_path.substring(index + 1);
                        } else {
                            file = to_path;
                        }
                    }
                    // Reuses the shared builder, so the text and progress set here stay on it for
                    // the next build() by any caller.
                    Notification progressNotification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            // A cancel marks the item CANCELLED and, unlike DOWNLOADED, sends no broadcast of its
            // own. Clients see the change only through the status listener.
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String from_uri = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (currentCache || cache.isDownloaded(from_uri)) {
                        cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                        // Pending and count are released only when this service owns the download,
                        // either through the tag or through pendingDownloads, so a cancel that
                        // arrives twice for the same key decrements at most once.
                        boolean hasActiveDownload = currentCache || isPendingDownload(from_uri);
                        if (hasActiveDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A downloader error marks the item ERROR and reports it to clients. It then releases
            // pendingDownloads and the counter in the same way as a cancel.
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                // error
                String from_uri = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (currentCache || cache.isDownloaded(from_uri)) {
                        cache.setStatus(from_uri, CacheItem.Status.ERROR);
                        String error_message = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.ERROR_MESSAGE");
                        if (error_message != null && error_message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's message goes in EXTRA_ERROR_MESSAGE and the key in
                            // EXTRA_FILE, as broadcastErrorMessage sends them. The generic
                            // broadcastError below sends an empty EXTRA_FILE instead.
                            errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error_message);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, from_uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // With no message from the downloader, the generic error is sent with
                            // an empty EXTRA_FILE, so clients cannot tell which key failed.
                            broadcastError();
                        }
                        boolean hasActiveDownload = currentCache || isPendingDownload(from_uri);
                        if (hasActiveDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from_uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheUpdater, started above for downloads that belonged to
     * another cache file. Each result releases the active count only when the key is still pending
     * in this service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // saved
                String key = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.PATH");
                    // Autoplay for downloads handed to the updater is fired here, after the
                    // updater reports SAVED, and not in the downloader receiver.
                    boolean autoplay = intent.getBooleanExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Clients get BROADCAST_DOWNLOADED in both branches. Only a key still in
                    // pendingDownloads also lowers activeDownloads and can end the foreground.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update only releases the bookkeeping. No broadcast reaches clients.
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String key = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed update is handled like a cancel: the bookkeeping is released and clients
            // receive nothing.
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // error
                String key = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. A load with MERGE_AND_DELETE folds another cache file
     * into the current map and removes that file. A plain load only completes the load that
     * loadCache is tracking.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // loaded
                String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge_and_delete = intent.getBooleanExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        boolean deleted = false;
                        // Merging a file into itself is skipped, since the merge below would
                        // delete the current cache file.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // merge from other cache
                            AudioCacheMap theCache = findCache(filename);
                            if (theCache != null) {
                                // The loaded map is pointed at this service's listeners before it
                                // becomes current, so its deletes and status changes are reported
                                // from here.
                                theCache.deleteListener = cacheListener;
                                theCache.statusListener = itemListener;
                                if (theCache != cache && cache != null) {
                                    // The current map's entries go into the loaded map, matching
                                    // the merge direction described on setCurrentCache.
                                    theCache.merge(cache);
                                }
                                cache = theCache;
                                // The merged map is registered under currentFilename, which is the
                                // name saveIfChanged later writes, so the other file's contents
                                // end up in the current cache file.
                                registerCache(currentFilename, cache);
                                // delete the merged cache file
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFileName = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // Deletes the file on a FileDeleter and ignores the result, so
                                    // a failed delete leaves the file in place with no report.
                                    new FileDeleter(
                                                    new FileDeleter.Listener() {
                                                        @Override
                                                        public void onDeleted(boolean deleted) {
                                                            // ignored
                                                        }
                                                    })
                                            .execute(cacheFileName);
                                }
                                // Stores "notfound_" plus the filename as true in the service's
                                // private preferences, even though the file was found and merged.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    // Drops only the old name from the static registry. The same
                                    // map object stays registered under currentFilename.
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Moving lastChangeTime past lastSaveTime makes hasUnsavedChanges
                            // true, so the merged map is written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is only adopted when it is for the current filename. Loads
                        // of other files finish silently here, and only end the tracked load.
                        if (filename.equals(currentFilename)) {
                            // Trace: the loaded map is normally registered under filename, so
                            // findCache finds it and the current map is merged into it. If it is
                            // not registered, a new empty map is made, and its loadCache call does
                            // nothing while loadingFilename still equals filename, because
                            // loadingFilename is cleared only afterwards.
                            setCurrentCache(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            // Only the load that loadCache is tracking reports a cancel. Any other filename is
            // ignored.
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found
                String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.MERGE_AND_DELETE", false);
                // For a merge load whose file is missing, only the not-found flag is written and
                // clients hear nothing. For the tracked plain load, a generic error is sent.
                if (merge_and_delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error
                String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.MERGE_AND_DELETE", false);
                // An error during a merge load has no effect. An error on the tracked plain load
                // is reported and clears loadingFilename.
                if (merge_and_delete) {
                    // ignored
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results and acts only on the save named by savingFilename. Each
     * outcome clears savingFilename and then starts any load that was waiting in pendingFilename,
     * so a load never overlaps the save it waited for.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // saved
                String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on SAVED. After a cancelled or failed save,
                    // hasUnsavedChanges stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // load a cache that was waiting for the save
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        // Cleared here as well as inside loadCache, which skips clearing when the
                        // same file is already loading.
                        pendingFilename = "";
                    }
                }
            }
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // cancelled
                String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // load a cache that was waiting for the save
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // error
                String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // load a cache that was waiting for the save
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The four receivers are non-null from onCreate to onDestroy. The null checks in both methods
     * keep registration and unregistration to once each.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    //
    String currentFilename = "";
    /**
     * Filename of the save in progress, or "" when none. startSaver skips a second save of the
     * same name, but a save of a different name replaces this value.
     */
    private String savingFilename;
    /**
     * Filename of the load in progress, or "". loadCache skips a repeat request for the same name,
     * and the loader receiver reports cancels and errors only for this name.
     */
    private String loadingFilename;
    /**
     * A load that waits for the running save. The saver receiver starts it once the save ends, and
     * loadCache clears it once it begins.
     */
    private String pendingFilename = "";

    /**
     * Times from System.currentTimeMillis(). A save is due whenever lastChangeTime is later than
     * lastSaveTime, and both start at 0, so nothing is saved before the first change.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Keys with a download in flight that this service started or adopted. The set is null instead
     * of empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests still holding the foreground notification. It is raised in
     * showForeground, lowered by the receivers or by download() itself, and clamped at 0 when the
     * notification is removed.
     */
    private int activeDownloads;

    //
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built lazily because getApplicationContext() and getString() need the service to be
     * attached. The one builder is shared, so each build() carries whatever text and progress were
     * last set on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null or empty name, or a null map, starts nothing. The map is registered under the
     * filename first, because the saver intent carries only the filename and the map is reachable
     * from the static registry through findCache.
     */
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (audioCache != null) {
                if (!filename.equals(savingFilename)) {
                    // start saver
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, audioCache);
                    saveIntent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Writes the flag with apply(), which commits asynchronously. A null or empty filename writes
     * nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Given to each map this service adopts. It turns the map's file-deletion results into
     * BROADCAST_DELETED, or into an error carrying the unable_to_delete_file text.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Declared after cacheListener because field initializers run in source order, and declared
     * earlier it would receive a null listener. Its statusListener is attached in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheListener);
    /**
     * Attached to the current map. Each status change stamps lastChangeTime so the next
     * saveIfChanged writes the map, rebroadcasts the change, and forwards it to serviceListener
     * when one is set.
     */
    private AudioCacheController.StatusListener itemListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (serviceListener != null) {
                serviceListener.onStatusChanged(key, status);
            }
        }
    };
    private AudioCacheController.StatusListener serviceListener;

    // map of audio caches by filename
    private static Map<String, AudioCacheMap> caches;

    /**
     * Register an AudioCache by filename.
     *
     * @param filename   The unique name of the file holding the AudioCacheMap
     * @param audioCache The AudioCacheMap, or null to unregister
     */
    public static void registerCache(String filename, AudioCacheMap audioCache) {
        // A null or empty filename is ignored. The static map is created on first use and is a
        // ConcurrentHashMap, which cannot hold null values, so passing a null cache removes the
        // entry instead of storing null.
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null ) {
                if (audioCache != null) {
                    caches.put(filename, audioCache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Find an AudioCache by filename.
     *
     * @param filename The unique name of the file holding the AudioCacheMap
     * @return The AudioCacheMap or null if not found.
     */
    public static AudioCacheMap findCache(String filename) {
        // Returns null for a null or empty filename, or before anything has been registered.
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                result = caches.get(filename);
            }
        }
        return result;
    }

    /**
     * Sent by download() when the stored file already exists on disk. Clients receive the key and
     * its existing path.
     */
    private void broadcastAlreadyInCache(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports DOWNLOADING for a key this service tracks.
     */
    private void broadcastDownloading(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Package-private so the inner receivers can share it. It is sent from both the downloader and
     * the updater paths.
     */
    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by the cache's deleteListener and by deleteItem's FileDeleter callback.
     */
    final void broadcastDeleted(String from_uri, String to_path) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from_uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to_path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after a SAVED result for the tracked save.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for the adopted current file and for a finished merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both load and save cancels. Clients tell them apart only by the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is sent as an empty string, not left out, so receivers that read it get "" rather
     * than null.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename parameter carries an item key in the shown callers.
     */
    final void broadcastErrorMessage(String filename, String error_message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error_message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, so receivers rebuild it with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    public static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Get an item by key.
     *
     * @param key The unique key of the item.
     * @return The CacheItem or an empty CacheItem if not found.
     */
    public final CacheItem getItem(String key) {
        // After onDestroy sets cache to null, this returns CacheItem.empty() instead of failing.
        CacheItem result;
        if (cache != null) {
            result = this.cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Set an item's status by key.
     *
     * @param key    The unique key of the item.
     * @param status The item's status.
     */
    public final void setItemState(String key, CacheItem.Status status) {
        // Does nothing when there is no current map. The same null guard holds for the setters
        // below.
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Set an item's flag by key.
     *
     * @param key  The unique key of the item.
     * @param flag The item's flag.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (this.cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Set an item's size by key.
     *
     * @param key  The unique key of the item.
     * @param size The item's size in bytes.
     */
    public final void setItemSize(String key, int size) {
        if (this.cache != null) {
            cache.setSize(key, size);
        }
    }

    /**
     * Set items status and size by key.
     *
     * @param key    The unique key of the item.
     * @param size   The item's size in bytes.
     * @param status The item's status.
     */
    public final void setItemSizeAndState(String key, int size, CacheItem.Status status) {
        if (this.cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * Test if the item has been downloaded and exists in the cache folder.
     *
     * @param key The unique key of the item.
     * @return true if downloaded and exists in the cache folder, otherwise false.
     */
    public final boolean isItemDownloaded(String key) {
        // Returns false when there is no current map. Otherwise the result comes from
        // AudioCacheMap.isDownloaded.
        boolean result = false;
        if (this.cache != null) {
            result = cache.isDownloaded(key);
        }
        return result;
    }

    /**
     * Test if the item exists in the cache.
     *
     * @param key The unique key of the item.
     * @return true if the item exists in the cache, otherwise false.
     */
    public final boolean isItemCached(String key) {
        // Returns false when there is no current map, and otherwise reports whether the map
        // contains the key.
        boolean result = false;
        if (this.cache != null) {
            result = cache.contains(key);
        }
        return result;
    }

    /**
     * Get the path to the item's cached file by key.
     *
     * @param key The unique key of the item.
     * @return The path to the file.
     */
    public final String getItemPath(String key) {
        // Returns "" when there is no current map.
        String result = "";
        if (this.cache != null) {
            result = this.cache.getPath(key);
        }
        return result;
    }

    /**
     * Delegates to AudioCacheMap.getKey and returns "" when there is no current map.
     */
    public final String getItemKey(String key) {
        String result = "";
        if (this.cache != null) {
            result = this.cache.getKey(key);
        }
        return result;
    }

    /**
     * Add a pending download task for the key.
     *
     * @param key The key of the task to be added.
     */
    private void addPendingDownload(String key) {
        // Creates the set on demand after it was dropped to null. Adding a key already present
        // changes nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Test if a pending download task exists for the key.
     *
     * @param key The key of the task.
     * @return true if a download task is pending for the key, otherwise false.
     */
    final boolean isPendingDownload(String key) {
        // A null key returns false, so no set lookup is made with null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Queues the item to be downloaded but only if not already in the cache.
     *
     * @param key The unique key of the item.
     * @return True if downloading item, otherwise false.
     */
    public final boolean queueDownload(String key) {
        // Queues the item with no overwrite and no autoplay intent.
        return download(key, false, false, null);
    }

    private void showForeground(Notification progressNotification) {
        // Every download call that is not already pending counts one active download and enters
        // the foreground. This happens before the key, the cache or the storage is checked, so
        // each such call is matched by a decrement in one of the receivers, or at the end of
        // download when it queued nothing.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, progressNotification);
    }

    /**
     * Download the item if not already in the cache or if overwrite specified.
     *
     * @param key       The unique key of the item.
     * @param overwrite If true, overwrites any existing file.
     * @param autoplay  If true, automatically play the item when downloaded.
     * @param intent    The intent to send that will play the item when downloaded.
     * @return true if the item already exists, is pending or was queued, otherwise false.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // result starts as true, so a key already in pendingDownloads returns true without
        // touching the counter, the notification or the cache.
        boolean result = true;
        if (!isPendingDownload(key)) {
            // start foreground to download
            showForeground(getNotificationBuilder()
                    .setContentText("")
                    .build());
            // From here the method returns true only when the file exists or a download was
            // started.
            result = false;
            if (cache != null) {
                if (key != null && key.length() > 0) {
                    boolean queue_download = false;
                    String path = "";
                    // With overwrite false, an entry whose file is still on disk is reused. If the
                    // entry exists but its file is gone, or overwrite is true, the item is
                    // downloaded again.
                    if (!overwrite && cache.contains(key)) {
                        // already created
                        path = cache.getPath(key);
                        File path_file = new File(path);
                        if (path_file.exists()) {
                            // A reused file is reported as READY and through
                            // BROADCAST_ALREADY_IN_CACHE. No download starts, and the counter is
                            // released at the end.
                            cache.setStatus(key, CacheItem.Status.READY);
                            broadcastAlreadyInCache(key, path);
                            result = true;
                        } else {
                            queue_download = true;
                        }
                    } else {
                        queue_download = true;
                    }
                    if (queue_download) {
                        // When storage is unavailable, nothing is queued and false is returned.
                        if (StorageHelper.isAvailable()) {
                            // queue file to be downloaded by the cache
                            cache.setStatus(key, CacheItem.Status.QUEUED);
                            // The directory is created before the path is built. The result of
                            // mkdirs is ignored, so a directory that already exists does not stop
                            // the download.
                            new File(cache.getDirectory()).mkdirs();
                            // The new path is stored in the map before the intent is built, and
                            // the intent then reads it back through getPath.
                            String to_path = cache.createPath(key);
                            cache.setPath(key, to_path);
                            Intent download_intent = new Intent(this, FileDownloader.class);
                            download_intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI", key);
                            download_intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH", cache.getPath(key));
                            download_intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.ACCEPT_HEADER", "audio/*");
                            download_intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUTOPLAY", autoplay);
                            // Tags the request with the current cache file, so the downloader
                            // receiver can decide whether the result belongs to this map or should
                            // go to AudioCacheUpdater.
                            download_intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            download_intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TIMESTAMP", System.currentTimeMillis());
                            if (intent != null) {
                                download_intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUTOPLAY_INTENT", intent);
                            }
                            download_intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.OVERWRITE", overwrite);
                            ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                            unacceptable_mime_types.add("text/html");
                            download_intent.putStringArrayListExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                            //
                            startService(download_intent);
                            // Marked pending only after the start, so the check below releases the
                            // counter whenever any earlier guard stopped the download.
                            addPendingDownload(key);
                            result = true;
                        }
                    }
                }
            }
            // Nothing was queued: the foreground and the counter raised above are released.
            if (!isPendingDownload(key)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Delete the cached file of an item.
     *
     * @param key The unique key of the item.
     * @return True if the item is in the cache and its deletion was handled, otherwise false.
     */
    public final boolean deleteItem(String key) {
        // Returns false when there is no map, the key is empty, storage is unavailable, or the key
        // is not cached. A cached key returns true even when its stored path is empty and nothing
        // is done.
        boolean result = false;
        if (cache != null) {
            if (key != null && key.length() > 0) {
                if (StorageHelper.isAvailable()) {
                    if (cache.contains(key)) {
                        final String path = cache.getPath(key);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            // An existing file is deleted asynchronously. The callback later
                            // clears the flag, sets READY and broadcasts, or reports failure, so
                            // the true return does not mean the file is gone yet.
                            if (file.exists()) {
                                FileDeleter deleter =
                                        new FileDeleter(new FileDeleter.Listener() {
                                            @Override
                                            public void onDeleted(boolean deleted) {
                                                if (deleted) {
                                                    cache.setFlag(key, false);
                                                    cache.setStatus(key, CacheItem.Status.READY);
                                                    broadcastDeleted(key, path);
                                                } else {
                                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        });
                                deleter.execute(path);
                            } else {
                                // The file is already missing, so the entry is reset at once. No
                                // broadcast is sent on this path.
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gets item's cache directory path.
     *
     * @return The path to the cache directory.
     */
    public final String getCacheDirectory() {
        // Returns "" when there is no current map.
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    /**
     * Save the current cache if it has changed since last saved.
     */
    private void saveIfChanged() {
        // Saves under currentFilename. Before setCurrentCache has run that name is "", so
        // startSaver starts nothing.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Is there unsaved changes to the cache?
     *
     * @return true if the cache changed after it was last saved, otherwise false.
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at time 2000 after a save at 1500 gives true. After a successful save
        // at 2500, the result is false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Save the cache to disk immediately.
     *
     * @param filename The unique name of the cache to save to disk.
     */
    final void saveCache(String filename) {
        // start saver
        startSaver(filename, cache);
    }

    /**
     * Load the cache from disk. Overwrites any file map entry with the same key.
     *
     * @param filename The unique name of the cache to load.
     */
    final void loadCache(String filename) {
        // A repeated request for the file already loading is dropped. A request for another file
        // replaces loadingFilename, and from then on the loader receiver reports only on the new
        // name.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Create and set the cache if not found by filename.
     *
     * @param filename   The unique name of the file holding the AudioCacheMap
     * @param mergeCache If true, merges the current cache map into the found one.
     */
    final void setCurrentCache(String filename, boolean mergeCache) {
        // Reuses a registered map, or creates, registers and loads a new empty one. The new one is
        // registered before loadCache, so the LOADED handler's setCurrentCache call finds it in
        // the registry. With mergeCache set, the old map's entries are merged into the reused one.
        AudioCacheMap theCache = findCache(filename);
        if (theCache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheListener);
            cache.statusListener = itemListener;
            registerCache(filename, cache);
            // load file
            loadCache(filename);
        } else {
            theCache.deleteListener = cacheListener;
            theCache.statusListener = itemListener;
            if (mergeCache && cache != null) {
                if (theCache != cache) {
                    theCache.merge(cache);
                }
            }
            cache = theCache;
        }
        // Set last, so during the load started above, currentFilename still names the previous
        // file.
        currentFilename = filename;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on every bind, and it holds a reference to this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Prepares the broadcaster, the notification channel, the default map and the four receivers
     * before any start command or bind is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        //
        notificationManager = ((NotificationManager)
                getSystemService(NOTIFICATION_SERVICE));
        //
        NotificationChannel notificationChannel;

        // Notification channels exist only from Android 8.0. The channel is quiet and hidden on
        // the lock screen, and NotificationCompat ignores the channel id on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel =
                    new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create default cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheListener);
        }
        cache.statusListener = itemListener;

        // register receiver
        if (downloaderReceiver == null) {
            // Each filter lists the helper's actions plus CATEGORY_DEFAULT. An intent matches only
            // if every category it carries is in the filter, so intents with no category still
            // match.
            IntentFilter filter = new IntentFilter("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The saving and loading names are reset when their receivers are registered, so a
                // save or load reported to an earlier instance is not awaited here.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers and then starts a final save. That save's SAVED broadcast can no
     * longer reach this instance. Finally the listeners are detached and cache is set to null.
     */
    @Override
    public void onDestroy() {
        // unregister receiver
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // break circular references
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, the controller methods fall back to their defaults through their null
        // checks.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getAction is called directly on intent, which is safe with START_NOT_STICKY because the
        // system does not restart the service with a null intent unless start requests are still
        // pending.
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to currentFilename. If both are empty,
            // saveCache and loadCache receive no usable name and start nothing.
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED true, the save starts only when lastChangeTime is later
            // than lastSaveTime. Otherwise the map is saved unconditionally.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // intent not used
        } else if (ACTION_DOWNLOAD.equals(action)) {
            // download item or if exists then return
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result is dropped here. Clients learn the outcome only through the
            // broadcasts.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (ACTION_DELETE.equals(action)) {
            // delete item
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

}
