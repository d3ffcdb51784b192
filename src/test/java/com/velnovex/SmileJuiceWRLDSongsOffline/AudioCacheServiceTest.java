/*
 * Exercises AudioCacheService under Robolectric, both through start intents and through the
 * AudioCacheController taken from its binder, with songs served by a local SongServer. Each test
 * gets a fresh host, server and service from the field initializers, while registerCache and
 * findCache are called statically and so act on registrations keyed by file name. Outcomes are
 * read from the broadcasts the host records: statuses() picks the per-key status trail out of
 * them, and host.await picks out named actions. Foreground state comes from the ShadowService, and
 * saved cache files are reopened with a separate AudioCacheMap to prove what reached disk.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import static com.velnovex.SmileJuiceWRLDSongsOffline.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Reuses the FileDownloader extra prefix, so the merge test can build the loader's
     * MERGE_AND_DELETE key the same way the other extras are built.
     */
    private static final String EXTRA = FileDownloaderTest.EXTRA;

    private final AppHost host = new AppHost();
    private final SongServer server = new SongServer();
    private final AudioCacheService service = host.service(AudioCacheService.class);
    /**
     * onBind returns a plain IBinder, so the cast to ServiceBinder is unchecked; the controller it
     * yields is the client used throughout.
     */
    @SuppressWarnings("unchecked")
    private final AudioCacheController client =
            ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    private final ShadowService shadow = shadowOf(service);

    /**
     * Declares throws Exception only because the field initializers run inside the constructor and
     * SongServer's constructor throws IOException.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void stop() {
        // Stops the HTTP server after every test so each test binds its own fresh port.
        server.close();
    }

    /**
     * Only String and Boolean values become extras; any other value type leaves the intent without
     * one. For example, start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "") sends an empty filename.
     */
    private void start(String action, String extra, Object value) {
        Intent intent = new Intent(action, null, host.app, AudioCacheService.class);
        if (value instanceof String) intent.putExtra(extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(extra, (Boolean) value);
        host.start(intent);
    }

    /** Makes filename the current cache; it has no file yet, so loading it ends in ERROR. */
    private void newCurrentCache(String filename) {
        service.setCurrentCache(filename, false);
        // Waiting for that ERROR lets the test go on only after the empty load has finished.
        host.await(BROADCAST_ERROR);
    }

    /**
     * Returns, in broadcast order, the EXTRA_STATUS of each status-change broadcast whose
     * EXTRA_FILE equals key; key.equals means broadcasts lacking the extra are skipped rather than
     * matched.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(BROADCAST_STATUS_CHANGE) && key.equals(intent.getStringExtra(EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(EXTRA_STATUS));
            }
        }
        return statuses;
    }

    /**
     * Queues through the bound client and returns the EXTRA_TO_PATH of the next DOWNLOADED
     * broadcast.
     */
    private String download(String key) {
        client.queueDownload(key);
        return host.await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesAfterTheLastOne() throws Exception {
        newCurrentCache("one.cache");
        String a = server.put("/a.mp3", "song a".getBytes());
        String b = server.put("/b.mp3", "song b".getBytes());
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(ACTION_DOWNLOAD, null, host.app, AudioCacheService.class);
        // The first song arrives as a start intent with autoplay and a PendingIntent; the second
        // is queued through the client.
        host.start(intent.putExtra(EXTRA_FROM_URI, a).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, play));
        client.queueDownload(b);
        // Right after queuing, the service is in the foreground with the download notification.
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isForegroundStopped());

        assertEquals(a, host.await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
        host.await(BROADCAST_DOWNLOADED);
        // One DOWNLOADED per song; SAVED comes only after both, and only then has the foreground
        // ended.
        host.await(BROADCAST_DOWNLOADED);
        assertEquals("one.cache", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(shadow.isForegroundStopped());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(a));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(b));
        for (String key : new String[]{a, b}) {
            assertTrue(client.isItemDownloaded(key));
            // Each item's file lies directly in the cache directory.
            assertEquals(client.getCacheDirectory(), new File(client.getItemPath(key)).getParent());
        }
        assertEquals("song b", new String(Files.readAllBytes(new File(client.getItemPath(b)).toPath())));
        // The autoplay PendingIntent was fired: the first broadcast the app recorded is test.PLAY.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // A separate map reads one.cache back, so the assertion covers what was written to disk,
        // not the service's memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.app.getFileStreamPath("one.cache"));
        assertTrue(saved.isDownloaded(a) && saved.isDownloaded(b));
    }

    @Test
    public void alreadyCachedItemIsNotFetchedUnlessOverwrittenOrItsFileIsGone() throws Exception {
        String a = server.put("/a.mp3", "song a".getBytes());
        // This first fetch is request number 1 on the server.
        String path = download(a);
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, a);
        // A second plain download of a cached key is answered from the cache with the same path,
        // no new request, status READY, and the foreground ended.
        Intent already = host.await(BROADCAST_ALREADY_IN_CACHE);
        assertEquals(path, already.getStringExtra(EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, client.getItem(a).status);
        assertEquals(1, server.requests.size());
        assertTrue(shadow.isForegroundStopped());

        server.put("/a.mp3", "new song a".getBytes());
        // This call fetches again although the file exists: requests rise to 2 and the file holds
        // the new body.
        client.download(a, true, false, null);
        host.await(BROADCAST_DOWNLOADED);
        assertEquals(2, server.requests.size());
        assertEquals("new song a", new String(Files.readAllBytes(new File(path).toPath())));

        // Deleting the file behind the map's back makes isItemDownloaded false, so the next plain
        // download fetches again, request 3.
        new File(path).delete();
        assertFalse(client.isItemDownloaded(a));
        start(ACTION_DOWNLOAD, EXTRA_FROM_URI, a);
        host.await(BROADCAST_DOWNLOADED);
        assertEquals(3, server.requests.size());
        assertTrue(client.isItemDownloaded(a));
    }

    @Test
    public void deletesTheFileOfAnItem() {
        String a = server.put("/a.mp3", "song a".getBytes());
        String path = download(a);
        start(ACTION_DELETE, EXTRA_FROM_URI, a);
        // The DELETED broadcast carries the removed path; afterwards the item stays in the map
        // with status READY but its flag is cleared.
        Intent deleted = host.await(BROADCAST_DELETED);
        assertEquals(path, deleted.getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(client.getItem(a).flag);
        assertEquals(CacheItem.Status.READY, client.getItem(a).status);
    }

    @Test
    public void savesOnRequestAndOnlyIfChangedWhenAsked() throws Exception {
        // Changing an item gives the map something to save; the explicit SAVE_CACHE then writes a
        // file containing the key.
        client.setItemState("song", CacheItem.Status.READY);
        start(ACTION_SAVE_CACHE, EXTRA_FILENAME, "four.cache");
        assertEquals("four.cache", host.await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        File file = host.app.getFileStreamPath("four.cache");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("song"));

        file.delete();
        Intent unchanged = new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class);
        // With ONLY_IF_CHANGED and nothing changed since the last save, no file is written even
        // after settling.
        host.start(unchanged.putExtra(EXTRA_FILENAME, "four.cache").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.settle(300);
        assertFalse(file.exists());
        // A status change makes the very same intent, reused with both extras, write the file
        // again.
        client.setItemState("song", CacheItem.Status.QUEUED);
        host.start(unchanged);
        host.await(BROADCAST_SAVED);
        assertTrue(file.exists());
    }

    @Test
    public void currentCacheLoadsItsFileAndReloads() {
        newCurrentCache("five.cache");
        String a = server.put("/a.mp3", "song a".getBytes());
        String path = download(a);
        // The download also saves five.cache on its own, which is what the reload below reads.
        host.await(BROADCAST_SAVED);
        // As after a restart: nothing is registered under the name.
        AudioCacheService.registerCache("five.cache", null);
        newCurrentCache("other.cache");
        assertFalse(client.isItemCached(a));

        service.setCurrentCache("five.cache", false);
        assertEquals("five.cache", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(client.isItemDownloaded(a));
        assertEquals(path, client.getItemPath(a));
        // An empty filename reloads the current cache: LOADED still names five.cache and the item
        // survives.
        start(ACTION_LOAD_CACHE, EXTRA_FILENAME, "");
        assertEquals("five.cache", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(client.isItemDownloaded(a));
    }

    @Test
    public void boundClientActsOnTheCurrentMap() {
        // Status broadcasts follow changes only: QUEUED, then ERROR from setItemSizeAndState; the
        // repeated ERROR and the size and flag setters add none, giving exactly two.
        client.setItemState("k", CacheItem.Status.QUEUED);
        client.setItemSizeAndState("k", 5, CacheItem.Status.ERROR);
        client.setItemState("k", CacheItem.Status.ERROR);
        client.setItemSize("k", 7);
        client.setItemFlag("k", true);
        host.settle(100);
        assertEquals(Arrays.asList("QUEUED", "ERROR"), statuses("k"));
        assertTrue(client.isItemCached("k"));
        // The later setItemSize call wins, so 7 replaces 5.
        assertEquals(7, client.getItem("k").size);
        assertEquals("k", client.getItemKey("k"));
        // The client hands out the same item object the service's current map holds.
        assertSame(service.cache.getItem("k"), client.getItem("k"));
        // Flagged, but it has no file.
        assertFalse(client.isItemDownloaded("k"));
        assertFalse(client.isItemCached("absent"));
        // For an unknown key the path is an empty string and deleteItem returns false.
        assertEquals("", client.getItemPath("absent"));
        assertFalse(client.deleteItem("absent"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        newCurrentCache("seven-a.cache");
        String a = server.put("/a.mp3", "song a".getBytes());
        client.queueDownload(a);
        // Switching the current cache while a is still queued does not stop it: DOWNLOADED
        // arrives, but a is missing from seven-b's map.
        service.setCurrentCache("seven-b.cache", false);
        Intent downloaded = host.await(BROADCAST_DOWNLOADED);
        assertEquals(a, downloaded.getStringExtra(EXTRA_FROM_URI));
        assertFalse(client.isItemCached(a));
        AudioCacheMap other = new AudioCacheMap(10, null);
        // The item is recorded in seven-a.cache, the cache it was queued for, with the same path
        // the broadcast reported.
        other.load(host.app.getFileStreamPath("seven-a.cache"));
        assertTrue(other.isDownloaded(a));
        assertEquals(downloaded.getStringExtra(EXTRA_TO_PATH), other.getPath(a));
    }

    @Test
    public void mergeLoadsAnotherCacheIntoTheCurrentOneAndDeletesItsFile() throws Exception {
        File otherFile = host.app.getFileStreamPath("eight-b.cache");
        // Writes eight-b.cache from a standalone map holding b, so the merge has a file to read.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("b", CacheItem.Status.READY);
        other.save(otherFile);
        newCurrentCache("eight-a.cache");
        client.setItemState("a", CacheItem.Status.READY);

        Intent merge = new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "eight-b.cache");
        // The merge goes to AudioCacheLoader; LOADED then names the merged file while the current
        // map gains b and keeps a.
        host.start(merge.putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertEquals("eight-b.cache", host.await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(client.isItemCached("a") && client.isItemCached("b"));
        // The current cache stays registered as eight-a.cache and eight-b.cache is no longer
        // registered.
        assertSame(service.cache, findCache("eight-a.cache"));
        assertNull(findCache("eight-b.cache"));
        host.settle(200);
        assertFalse(otherFile.exists());
        // After settling, the merged file is gone and a notfound_ preference for its name is set
        // in the AudioCacheService preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_eight-b.cache", false));
    }

    @Test
    public void failedAndCancelledDownloadsEndTheForeground() {
        String missing = server.url("/missing.mp3");
        server.delayMillis = 20;
        // 6 MiB in 64 KiB pieces is 96 pieces; at 20 ms apart that takes at least 1.92 s, long
        // enough for the cancel to land mid-transfer.
        String slow = server.put("/slow.mp3", new byte[6 * 1024 * 1024]);
        client.queueDownload(missing);
        client.queueDownload(slow);
        // The 404 fails the missing song with ERROR status, yet the foreground stays on for the
        // slow one.
        assertTrue(host.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.Status.ERROR, client.getItem(missing).status);
        host.await(BROADCAST_DOWNLOADING);
        assertFalse(shadow.isForegroundStopped());

        // The cancel goes straight to FileDownloader, not the cache service; the cache still
        // records CANCELLED as the slow item's last status and leaves the foreground.
        Intent cancel = new Intent("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class);
        host.start(cancel.putExtra(EXTRA_FROM_URI, slow));
        // The first CANCELLED carries the cancel request's extras; the second, the download's.
        host.await(FileDownloaderTest.BROADCAST + "CANCELLED");
        host.await(FileDownloaderTest.BROADCAST + "CANCELLED");
        assertEquals("CANCELLED", statuses(slow).get(statuses(slow).size() - 1));
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void fullMapDropsItsLeastRecentlyUsedItemAndFile() {
        // Registers a map built with 2 under tiny.cache, so a third item overflows it.
        registerCache("tiny.cache", new AudioCacheMap(2, null));
        service.setCurrentCache("tiny.cache", false);
        String a = download(server.put("/a.mp3", "song a".getBytes()));
        String b = download(server.put("/b.mp3", "song b".getBytes()));
        // This lookup of a leaves b as the less recently used of the two, so adding c evicts b
        // rather than the older download.
        assertTrue(client.isItemDownloaded(server.url("/a.mp3")));
        client.setItemState("c", CacheItem.Status.READY);
        Intent deleted = host.await(BROADCAST_DELETED);
        assertEquals(server.url("/b.mp3"), deleted.getStringExtra(EXTRA_FROM_URI));
        // Eviction removes b's file and its map entry but keeps a's file.
        assertFalse(new File(b).exists());
        assertTrue(new File(a).exists());
        assertFalse(client.isItemCached(server.url("/b.mp3")));
    }
}
