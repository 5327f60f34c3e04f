// Part of the Firebase Cloud Storage stand-in: a loopback HTTP server that streams stored objects (no counterpart in the real library).
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/** Serves GET/HEAD /v0/b/BUCKET/o/ENCODED_PATH from the bucket folder on 127.0.0.1; started once, on first use, on daemon threads. */
final class LocalStorageServer {
    private static final String PREFIX = "/v0/b/" + FirebaseStorage.BUCKET + "/o/";
    private static HttpServer server;

    private LocalStorageServer() {}

    static synchronized int port() {
        if (server == null) {
            // Created from a daemon thread so that the server's dispatcher thread is a daemon too.
            Thread starter = new Thread(() -> {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                    s.createContext("/", LocalStorageServer::handle);
                    s.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "storage-http");
                        t.setDaemon(true);
                        return t;
                    }));
                    s.start();
                    server = s;
                } catch (IOException ignored) {
                }
            });
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (server == null) throw new IllegalStateException("Storage server did not start");
        }
        return server.getAddress().getPort();
    }

    /**
     * Real download URLs use this path on firebasestorage.googleapis.com over HTTPS with alt=media
     * and a token; this stub serves the file on loopback HTTP and ignores the query string.
     */
    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String raw = ex.getRequestURI().getRawPath();
            File root = FirebaseStorage.root().getCanonicalFile();
            File file = raw.startsWith(PREFIX)
                    ? new File(root, URLDecoder.decode(raw.substring(PREFIX.length()), StandardCharsets.UTF_8)).getCanonicalFile() : null;
            if (file == null || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", contentType(file));
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(200, head ? -1 : file.length());
            if (head) return;
            try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
                in.transferTo(out);
            }
        }
    }

    /** By extension (.pdf, image types); names without a known one (as taken from content Uris) by their first bytes. */
    private static String contentType(File file) throws IOException {
        // The real service sends the content type saved with the object; this stub guesses it, and
        // anything other than PDF or an image gets application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null || !type.equals("application/pdf") && !type.startsWith("image/")) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                in.mark(8);
                byte[] head = in.readNBytes(5);
                in.reset();
                type = new String(head, StandardCharsets.ISO_8859_1).equals("%PDF-") ? "application/pdf" : URLConnection.guessContentTypeFromStream(in);
            }
        }
        return type != null && (type.equals("application/pdf") || type.startsWith("image/")) ? type : "application/octet-stream";
    }
}
