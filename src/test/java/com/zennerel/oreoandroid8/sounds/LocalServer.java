/*
 * Runs a loopback HTTP server and points the JVM's HTTP proxy properties at it, so the app's
 * plain-http requests land here whatever host they name. Each request bumps the requests counter
 * and looks up a Reply by URI path alone, with 404 and an empty body as the default. It then sends
 * the headers and writes the body, either in one go or in two halves split by a latch that lets a
 * test hold a download midway. The proxy properties are JVM-wide, so close() clears them before
 * stopping the server. Two live instances would overwrite each other's settings.
 */
package com.zennerel.oreoandroid8.sounds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on this machine, set as the JVM's HTTP proxy, so that the app's placeholder
 * addresses (sounds.example.com, radio.example.com) reach it. Paths answer with the status and
 * content type given; others with 404.
 */
final class LocalServer implements AutoCloseable {

    /**
     * One canned response per path. It is immutable once built, so the handler threads can read it
     * without locking.
     */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        /** When set, the second half of the body waits for it. */
        final CountDownLatch gate;

        Reply(int status, String contentType, byte[] body, CountDownLatch gate) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.gate = gate;
        }
    }

    private final HttpServer server;
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    /**
     * Counts every request, including 404s, so tests can prove a URL was or was not fetched.
     */
    final AtomicInteger requests = new AtomicInteger();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the server's default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Only the path is matched, so a query string never changes which reply is chosen.
            Reply reply = replies.getOrDefault(exchange.getRequestURI().getPath(),
                    new Reply(404, "text/plain", new byte[0], null));
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            // A length of -1 tells HttpServer that no body follows. A positive length fixes
            // Content-Length, so a client holding a gated reply knows that the body is still
            // incomplete.
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // With a gate, a 44-byte body goes out as 22 bytes, a wait, then 22 bytes. An odd
                // 45 bytes splits into 22 and 23.
                int half = reply.gate != null ? reply.body.length / 2 : reply.body.length;
                out.write(reply.body, 0, half);
                // The flush pushes the first half to the client before the handler blocks on the
                // gate.
                out.flush();
                if (reply.gate != null) {
                    reply.gate.await();
                }
                out.write(reply.body, half, reply.body.length - half);
            } catch (InterruptedException e) {
                // When interrupted while waiting, the handler restores the flag and the second
                // half is never written.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port is read back from the bound address because port 0 was requested.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    LocalServer serve(String path, int status, String contentType, byte[] body) {
        return serve(path, status, contentType, body, null);
    }

    /**
     * A later call for the same path replaces the earlier reply. Returning this lets calls be
     * chained.
     */
    LocalServer serve(String path, int status, String contentType, byte[] body, CountDownLatch gate) {
        replies.put(path, new Reply(status, contentType, body, gate));
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
