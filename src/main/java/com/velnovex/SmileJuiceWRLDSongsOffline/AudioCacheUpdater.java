/*
 * Marks one key as downloaded on the worker thread. It sets the item's path, flag and DOWNLOADED
 * status in the named cache, then writes the whole cache back to its file. With no registered map,
 * it loads a temporary map from the file, so the file is still updated; that map is not
 * registered. Like AudioCacheSaver, it enters the foreground on each start.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache named AUDIO_CACHE_FILENAME (the registered map, else its
 * file) and writes that file, then broadcasts SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped, and no broadcast is sent.
        if (!"com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.KEY");
        Intent done = new Intent("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.broadcast.ERROR");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                // A missing file leaves the temporary map empty; only an unreadable file ends in
                // ERROR.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            // Path, then flag, then status. setStatus fires the status listener last, so a
            // listener already sees the path and flag set.
            cache.setPath(key, intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(file);
            done.setAction("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheUpdater.broadcast.SAVED");
            // SAVED carries a copy of every request extra, PATH included. ERROR carries only KEY,
            // which is added below in both cases.
            done.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
