/*
 * A loopback HTTP server for tests: its handler looks up the request path in bodies and answers
 * 404 with no body for unknown paths, or 200 with the stored bytes and a Content-Type from types,
 * audio/mpeg by default. Tests fill it through put and read requests afterwards. The maps and list
 * are concurrent collections because the handler runs on a cached thread pool while the test
 * thread writes and reads them.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Serves the bodies put in it on 127.0.0.1, in 64 KiB pieces delayMillis apart, and records each
 * request's path and Accept header.
 */
class SongServer implements AutoCloseable {
    final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    final Map<String, String> types = new ConcurrentHashMap<String, String>();
    final List<String> requests = new CopyOnWriteArrayList<String>();
    volatile long delayMillis;
    private final HttpServer server;

    SongServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A request without Accept is recorded with the text "null", e.g. "/a.mp3 null".
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", types.getOrDefault(path, "audio/mpeg"));
            // The fixed length lets the client know the total size up front, e.g. 10 for "first
            // song".
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 6 MiB body gives 96 pieces; with delayMillis 20 the transfer takes at least
                // 1.92 s, while the default 0 sends them back to back.
                for (int at = 0; at < body.length; at += 65536) {
                    out.write(body, at, Math.min(65536, body.length - at));
                    out.flush();
                    Thread.sleep(delayMillis);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    /**
     * Replaces any body already at path and returns its full URL.
     */
    String put(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    String url(String path) {
        // Uses the port actually bound, since the server was created on port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
