/*
 * A mutable record whose package-private fields AudioCacheMap reads and writes directly under its
 * own lock. status follows a download through its steps, and flag is what isDownloaded checks
 * together with the file's existence.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

/**
 * An item of an AudioCacheMap: the key it is downloaded from, the path of its file, its size, its
 * flag (downloaded) and its status.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String key;
    String path;
    int size;
    boolean flag;
    Status status;

    CacheItem(String key, String path, int size, boolean flag, Status status) {
        this.key = key;
        this.path = path;
        this.size = size;
        this.flag = flag;
        this.status = status;
    }

    /**
     * @return A new item with no key or path, standing for an item that is not in a cache.
     */
    public static CacheItem empty() {
        // A fresh object on every call, so a caller that changes it alters nothing shared.
        return new CacheItem("", "", 0, false, Status.READY);
    }
}
