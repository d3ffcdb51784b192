/*
 * Declares the per-key operations a bound client uses on an audio cache, each item addressed by a
 * string key, plus a listener for status changes. AudioCacheMap.setStatus calls that listener only
 * when the key is new or its status really changes, and always after releasing the map's lock.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.app.PendingIntent;

/**
 * The item methods of an audio cache, as a bound client calls them.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String key);

    void setItemState(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void setItemSize(String key, int size);

    void setItemSizeAndState(String key, int size, CacheItem.Status status);

    boolean isItemDownloaded(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemKey(String key);

    boolean queueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean deleteItem(String key);

    String getCacheDirectory();
}
