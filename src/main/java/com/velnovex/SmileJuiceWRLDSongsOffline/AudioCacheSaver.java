/*
 * Writes a registered cache map to an app-private file on the IntentService worker thread and
 * reports the outcome by local broadcast. Each start first moves the service to the foreground
 * with a notification, and AudioCacheUpdater uses the same helper. A filename with no registered
 * map is reported as ERROR, and the file is not touched.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This service and AudioCacheUpdater both post their foreground notification under this id,
     * because both go through startForeground here.
     */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground; this puts one in it
     * on the audio cache channel.
     */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
        service.startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start, before the intent is queued for onHandleIntent,
        // so the service is in the foreground before any work begins.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        // Starts as ERROR so that a missing map and a failed save both end in the same broadcast.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
