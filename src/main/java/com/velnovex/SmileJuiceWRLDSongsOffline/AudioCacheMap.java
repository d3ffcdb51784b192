/*
 * Keeps cache items in an access-ordered LinkedHashMap capped at maxItems. Any put that pushes the
 * count past the cap evicts the entry touched longest ago and hands its file to FileDeleter on a
 * background thread. The setters create a READY item on first use through item(), so writing to an
 * unknown key adds it and may evict another. save and load move the items to and from a JSON array
 * in iteration order, and merge copies in only the keys this map lacks. Status changes go to
 * statusListener outside the lock; file deletions go to deleteListener on the main thread.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by key, at most size of them: adding one more drops the least recently used item and
 * deletes its file. The service, the loader and the updater use a map from different threads, so
 * its methods are synchronized.
 */
public class AudioCacheMap {
    /**
     * A cap of zero means every item put into this map is evicted by that same put. The map
     * therefore stays empty as long as callers only add through its methods.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Both listeners are volatile and are read once into a local before use. They can be swapped
     * from another thread without taking the map's lock.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * maxItems is captured by the anonymous subclass below and fixed for the map's life.
     */
    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order makes the first entry the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With maxItems 2, putting a third key makes size 3, so the
                // eldest entry is dropped. Because the map is in access order, a get also counts
                // as a touch, but containsKey does not.
                if (size() <= maxItems) {
                    return false;
                }
                // The file is handed off before the entry leaves the map. deleteFile only
                // schedules the deletion and returns at once.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        // No task is started, and no listener is called, for an item with an empty path (as item()
        // and CacheItem.empty() create) or for a path whose file is already gone.
        if (item.path.length() > 0 && new File(item.path).exists()) {
            new FileDeleter(new FileDeleter.Listener() {
                @Override
                public void onDeleted(boolean deleted) {
                    // The listener is read when the deletion finishes, so the one set at that
                    // moment is notified, not the one set at eviction.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(item.key, item.path, deleted);
                    }
                }
            }).execute(item.path);
        }
    }

    /**
     * @return The item under key, added with status READY when absent.
     */
    private CacheItem item(String key) {
        // Callers must hold the lock: every caller is synchronized or calls this from inside
        // synchronized (this).
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, "", 0, false, CacheItem.Status.READY);
            // This put can evict another entry when the map is full.
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a new empty item, not null, and adds nothing to the map. Callers can
        // read path and key without a null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * @return true when the item is flagged downloaded and its file exists.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        // The flag alone is not enough. A file removed outside the cache makes this false even
        // though the item still says downloaded.
        return item != null && item.flag && new File(item.path).exists();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getKey(String key) {
        return getItem(key).key;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // The change test runs before item() creates the entry. A key seen for the first time
            // therefore counts as changed, even when the new status is READY.
            changed = item == null || item.status != status;
            item(key).status = status;
        }
        // The listener is called without holding the map's lock, so it may call back into the map.
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * Not atomic: each setter takes the lock on its own, so another thread can act between them.
     * The listener is always notified after the size is stored.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * @return A path in the cache directory named from the key's SHA-1, so distinct keys get
     * distinct files.
     */
    public String createPath(String key) {
        try {
            // Only hashes the key: it neither records the path with setPath nor creates the
            // directory. %040x pads the 160-bit digest to 40 hex digits, so a digest with leading
            // zero bytes still gives a 40-character name.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(getDirectory(), String.format("%040x", new BigInteger(1, digest))).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return The app's audio cache folder on external storage.
     */
    public String getDirectory() {
        // Rebuilt on every call from the current external storage root, so changing that root (as
        // AppHost.run does) moves where new paths point.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    private synchronized List<CacheItem> items() {
        // A copy taken under the lock, so save and merge can walk it while other threads keep
        // changing the map.
        return new ArrayList<CacheItem>(items.values());
    }

    /**
     * Adds copies of the other map's items whose keys this map lacks.
     */
    public void merge(AudioCacheMap other) {
        // other.items() locks the other map only while copying. Each put below then locks this map
        // alone, so the two maps' locks are never held together.
        for (CacheItem item : other.items()) {
            synchronized (this) {
                if (!items.containsKey(item.key)) {
                    // New CacheItem objects keep the two maps independent afterwards. These puts
                    // can also evict this map's own least recently used items and delete their
                    // files.
                    items.put(item.key, new CacheItem(item.key, item.path, item.size, item.flag, item.status));
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, to file as a JSON array.
     */
    public void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The copy is in access order, so least recently used items are written first. load
            // puts them back in the same order, which rebuilds that order in a fresh map.
            for (CacheItem item : items()) {
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("size", item.size)
                        .put("flag", item.flag).put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads items that save wrote, replacing those under the same keys.
     *
     * @throws java.io.FileNotFoundException when the file is missing.
     */
    public void load(File file) throws IOException {
        // A missing file gives length 0 here, and the FileInputStream constructor then throws
        // FileNotFoundException, which callers treat as a separate outcome. Otherwise readFully
        // takes exactly file.length() bytes.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("key"), o.getString("path"), o.getInt("size"),
                        o.getBoolean("flag"), CacheItem.Status.valueOf(o.getString("status")));
                synchronized (this) {
                    // Puts go in file order and can evict. With maxItems 3 and five saved items,
                    // the first two are evicted as the fourth and fifth arrive.
                    items.put(item.key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed file, or an unknown status name (valueOf throws
            // IllegalArgumentException), becomes an IOException. Items put before the bad entry
            // stay in the map.
            throw new IOException(e);
        }
    }
}
