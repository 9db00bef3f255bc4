package com.valtavio.BibleNIVStudyFree;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the podcasts' web host, which can't be had here. It serves the files under
 * stubs/podcast-host/ (feeds as application/rss+xml, .mp3 as audio/mpeg, .html as text/html,
 * 404 for anything missing) on http://localhost:8765/, the address the R.array.*_track_files
 * resources name. Used by the tests and the start command only; the app itself never starts it.
 */
public final class PodcastHost {
    public static final int PORT = 8765;
    public static final String URL = "http://localhost:" + PORT;

    private static HttpServer server;
    private static volatile boolean offline;

    private PodcastHost() {
    }

    /** Starts serving, unless already started. The folder is stubs/podcast-host or -Dpodcast.host.dir. */
    public static synchronized void start() throws IOException {
        offline = false;
        if (server != null) {
            return;
        }
        final File root = new File(System.getProperty("podcast.host.dir", "stubs/podcast-host")).getAbsoluteFile();
        HttpServer created = bind();
        created.createContext("/", exchange -> serve(root, exchange));
        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "PodcastHost");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    /** Another test run on this machine may hold the port for a while: wait for it (up to 5 minutes). */
    private static HttpServer bind() throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException ex) {
                if (attempt >= 300) {
                    throw ex;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interrupted) {
                    throw ex;
                }
            }
        }
    }

    /**
     * While off line, every request is answered 503 (Service Unavailable), as by a host whose
     * server is down; the port stays held, so that no other run on this machine takes it.
     */
    public static void setOffline(boolean value) {
        offline = value;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        try {
            if (offline) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path).getCanonicalFile();
            if (!file.toPath().startsWith(root.getCanonicalFile().toPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : body.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".xml") || name.endsWith(".rss")) {
            return "application/rss+xml";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
