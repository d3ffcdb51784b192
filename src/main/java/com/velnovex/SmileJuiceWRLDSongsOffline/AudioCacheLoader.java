/*
 * Runs on the IntentService worker thread, one intent at a time. It reads a cache file into a map
 * and reports the outcome over LocalBroadcastManager, so receivers in the same process can react.
 * The MERGE_AND_DELETE flag does nothing here and is only echoed back in the broadcast for the
 * receiver.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into the AudioCacheMap registered under that name, or into a
 * new one that it registers, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.MERGE_AND_DELETE", false);
        // When a map is already registered under this name, loading adds to what is in memory.
        // Entries from the file replace those with the same key, and other entries stay.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
            // A fresh map has no delete listener, so any files it evicts while loading past the
            // default size are deleted without a report.
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        String result = "LOADED";
        try {
            cache.load(getFileStreamPath(filename));
            // Registration happens only after a successful load. A missing or unreadable file
            // leaves a newly created map unregistered, and it is dropped.
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the fixed prefix plus the outcome, e.g.
        // ...AudioCacheLoader.broadcast.FILE_NOT_FOUND when the file is absent. AppHost listens
        // for exactly these names.
        Intent done = new Intent("com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FILENAME", filename);
        done.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
