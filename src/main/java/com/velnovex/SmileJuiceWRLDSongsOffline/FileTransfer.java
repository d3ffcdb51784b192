/*
 * Streams one HTTP response body to disk in a single blocking call, so it must run off the main
 * thread. The listener is asked for the buffer size and told the total length once, then called
 * after each filled buffer. Returning true from onProgress ends the copy and deletes the file. The
 * status and media-type checks run before any file or directory is created.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies the body of an HTTP GET to a file, reporting progress to a listener that can stop it.
 */
public class FileTransfer {

    public interface TransferListener {
        void setTotalBytes(long fileSize);

        int getBufferSize();

        /**
         * @return true to stop the transfer; the partial file is then deleted.
         */
        boolean onProgress(long bytesDownloaded);
    }

    /**
     * Downloads fromUri to toFile. An answer that is not 2xx, or whose media type is one of
     * unacceptableMimeTypes, throws an IOException and writes no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // getResponseCode sends the request. Only codes 200 to 299 go on, so a 304 or 404
            // stops here.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and the case is folded, so "Text/HTML; charset=utf-8"
                // becomes "text/html". The collection must therefore hold lowercase bare types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0L));
            File parent = toFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked. If the folder cannot be made, the
                // FileOutputStream below throws.
                parent.mkdirs();
            }
            // The listener's size sets the chunk size. A size of 0 ends the loop on its first pass
            // and leaves an empty file.
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                long bytesDownloaded = 0;
                while (!stopped) {
                    // A chunk is filled before progress is reported, so each report covers up to
                    // one buffer of bytes.
                    int filled = 0;
                    int count;
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += count;
                    }
                    // Nothing filled means end of stream. A short last chunk is still written and
                    // reported before the next pass stops here. Example: 10000 bytes with a 4096
                    // buffer report 4096, 8192 and 10000.
                    if (filled == 0) {
                        break;
                    }
                    out.write(buffer, 0, filled);
                    bytesDownloaded += filled;
                    stopped = listener.onProgress(bytesDownloaded);
                }
            }
            // Runs after try-with-resources has closed both streams. An IOException during the
            // copy skips this step, and the bytes already written stay on disk.
            if (stopped) {
                toFile.delete();
            }
        } finally {
            // Runs on every path, including the status and media-type rejections.
            connection.disconnect();
        }
    }
}
