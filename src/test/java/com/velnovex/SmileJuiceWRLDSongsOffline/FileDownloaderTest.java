/*
 * Exercises FileDownloader by starting it with intents whose extras use the EXTRA prefix and
 * reading the broadcasts named under BROADCAST. The tests cover downloading to a named file and to
 * a folder, keeping an existing file when OVERWRITE is false, refusing missing parameters, HTTP
 * failures and unacceptable MIME types, and cancelling by URI and timestamp. SongServer's recorded
 * requests show how many fetches reached the network. EXTRA and BROADCAST are package-visible so
 * AudioCacheServiceTest uses the same keys.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String EXTRA = "com.velnovex.SmileJuiceWRLDSongsOffline.extra.";
    static final String BROADCAST = "com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.";

    private final AppHost host = new AppHost();
    private final SongServer server = new SongServer();
    private final File folder = host.app.getDir("songs", Context.MODE_PRIVATE);

    /**
     * Declares throws Exception because the SongServer field initializer throws IOException inside
     * the constructor.
     */
    public FileDownloaderTest() throws Exception {
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * A null argument leaves that extra out, which the refusal test uses to drop one parameter at
     * a time.
     */
    private Intent download(String fromUri, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        if (fromUri != null) intent.putExtra(EXTRA + "FROM_URI", fromUri);
        if (toPath != null) intent.putExtra(EXTRA + "TO_PATH", toPath);
        return intent;
    }

    @Test
    public void downloadsToFileAndFolderAndKeepsExistingFile() throws Exception {
        byte[] song = "first song".getBytes();
        Intent request = download(server.put("/a.mp3", song), new File(folder, "one.mp3").getPath());
        request.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        host.start(request);
        // DOWNLOADING echoes the ACCEPT_HEADER extra it was given.
        Intent downloading = host.await(BROADCAST + "DOWNLOADING");
        assertEquals("audio/*", downloading.getStringExtra(EXTRA + "ACCEPT_HEADER"));
        Intent progress = host.await(BROADCAST + "PROGRESS");
        // The 10-byte body "first song" arrives in one server piece, so a PROGRESS reports 10 of
        // 10 bytes.
        assertEquals(song.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(song.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        host.await(BROADCAST + "DOWNLOADED");
        assertArrayEquals(song, Files.readAllBytes(new File(folder, "one.mp3").toPath()));
        // The server saw exactly one request, recorded as path plus Accept header.
        assertEquals(Collections.singletonList("/a.mp3 audio/*"), server.requests);

        // Emptying the recorded broadcasts lets actions() later list only what the next request
        // sent.
        host.clear();
        // With a folder as TO_PATH, the file is named from the URI's last segment, and both
        // broadcasts report its absolute path.
        host.start(download(server.put("/b.mp3", "second".getBytes()), folder.getPath()));
        String guessed = new File(folder, "b.mp3").getAbsolutePath();
        assertEquals(guessed, host.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(guessed, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("second", new String(Files.readAllBytes(new File(guessed).toPath())));

        host.clear();
        Intent again = download(server.url("/b.mp3"), guessed).putExtra(EXTRA + "OVERWRITE", false);
        host.start(again);
        host.await(BROADCAST + "DOWNLOADED");
        // OVERWRITE false with the file already present yields only DOWNLOADED and no fetch:
        // requests stay at 2, for a and b.
        assertEquals(Arrays.asList("DOWNLOADED"), host.actions());
        assertEquals(2, server.requests.size());
    }

    @Test
    public void refusesMissingParametersFailedAnswersAndUnacceptableTypes() throws Exception {
        String invalid = host.app.getString(R.string.error_invalid_parameters);
        host.start(download(null, folder.getPath()));
        // Lacking FROM_URI and lacking TO_PATH both end in the same invalid-parameters message.
        assertEquals(invalid, host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        host.clear();
        host.start(download(server.url("/a.mp3"), null));
        assertEquals(invalid, host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        host.clear();
        File missing = new File(folder, "missing.mp3");
        host.start(download(server.url("/missing.mp3"), missing.getPath()));
        // The 404 status appears in the error message and no file is left behind.
        assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(missing.exists());

        host.clear();
        server.types.put("/page", "text/html; charset=utf-8");
        File page = new File(folder, "page.mp3");
        Intent request = download(server.put("/page", "<html></html>".getBytes()), page.getPath());
        // The refused type matches although the Content-Type header carries a charset parameter;
        // the error names the type and nothing is saved.
        request.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
        host.start(request);
        assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(page.exists());
        assertFalse(host.actions().contains("DOWNLOADED"));
    }

    /**
     * Builds a CANCEL intent with FROM_URI and TIMESTAMP but no TO_PATH.
     */
    private Intent cancel(String fromUri, long timestamp) {
        Intent intent = download(fromUri, null).setAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.action.CANCEL");
        return intent.putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    @Test
    public void cancelStopsOnlyTheRunningDownload() throws Exception {
        server.delayMillis = 20;
        String url = server.put("/big.mp3", new byte[6 * 1024 * 1024]);
        File big = new File(folder, "big.mp3");
        // The running download is stamped 1000; only a cancel with this URI and this stamp stops
        // it.
        host.start(download(url, big.getPath()).putExtra(EXTRA + "TIMESTAMP", 1000L));
        host.await(BROADCAST + "DOWNLOADING");
        String queued = server.put("/queued.mp3", "queued".getBytes());
        host.start(download(queued, new File(folder, "queued.mp3").getPath()));
        // Cancels for another URI, for an empty URI and for the right URI with stamp 999 all leave
        // it running: a PROGRESS still arrives and no CANCELLED is broadcast.
        host.start(cancel(server.url("/other.mp3"), 0));
        host.start(cancel("", 0));
        host.start(cancel(url, 999));
        host.await(BROADCAST + "PROGRESS");
        assertFalse(host.actions().contains("CANCELLED"));

        host.start(cancel(url, 1000));
        // The service keeps the queued download.
        assertFalse(shadowOf(host.service(FileDownloader.class)).isStoppedBySelf());
        host.await(BROADCAST + "CANCELLED");
        host.await(BROADCAST + "CANCELLED");
        // After the cancel the queued download still runs to DOWNLOADED.
        assertEquals(queued, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        host.settle(200);
        // The partial file of the cancelled download is removed.
        assertFalse(big.exists());
        // Cancels are not handled as downloads.
        assertFalse(host.actions().contains("ERROR"));
    }
}
