/*
 * Runs a JDK HttpServer on a free loopback port. It answers each path with the handler registered
 * for it, or with 404, and counts the requests and keeps each path's last request headers for the
 * tests to check. serve, serveChunked and handle register replies and return the site for
 * chaining, and url builds absolute URLs from the bound port. Static helpers set Robolectric's
 * active network capabilities, poll a condition, and build WebResourceRequest objects for calling
 * the cache and the WebViewClient directly.
 */
package com.syravia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** A site on 127.0.0.1 for the tests: it counts each path's requests and keeps their last headers. */
final class TestSite implements AutoCloseable {
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /**
     * Concurrent maps, because handlers write from pool threads while tests read from their own.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Only the latest request's headers per path are kept; each request overwrites them.
     */
    private final Map<String, Headers> requestHeaders = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> replies = new ConcurrentHashMap<>();

    TestSite() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before the handler runs, so 404s and failing handlers are counted too.
            requestHeaders.put(path, exchange.getRequestHeaders());
            hits.merge(path, 1, Integer::sum);
            try {
                // Unregistered paths get 404 with length -1, meaning no body.
                replies.getOrDefault(path, unknown -> unknown.sendResponseHeaders(404, -1)).handle(exchange);
            } catch (IOException ignored) {
                // The cache may stop reading a body that is over its limit.
            } finally {
                // Closes the exchange even when the handler threw.
                exchange.close();
            }
        });
        // Requests are answered at once, each on its own thread, as a real site would.
        server.setExecutor(threads);
        server.start();
    }

    /** Answers path with status and body, and the given header names and values in turn. */
    TestSite serve(String path, int status, byte[] body, String... headers) {
        // HttpServer treats length 0 as chunked, so an empty body is sent as -1, no body, instead.
        return reply(path, status, body, body.length == 0 ? -1 : body.length, headers);
    }

    /** As serve, but chunked, with no Content-Length. */
    TestSite serveChunked(String path, byte[] body) {
        // Length 0 selects chunked encoding.
        return reply(path, 200, body, 0);
    }

    /** Answers path with the handler. */
    TestSite handle(String path, HttpHandler handler) {
        replies.put(path, handler);
        return this;
    }

    private TestSite reply(String path, int status, byte[] body, long length, String... headers) {
        return handle(path, exchange -> {
            // Headers alternate name and value; an odd count would fail at headers[i + 1].
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            exchange.sendResponseHeaders(status, length);
            exchange.getResponseBody().write(body);
        });
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    int totalHits() {
        return hits.values().stream().mapToInt(Integer::intValue).sum();
    }

    Headers requestHeaders(String path) {
        // Null for a path that was never requested.
        return requestHeaders.get(path);
    }

    @Override public void close() {
        server.stop(0);
        // shutdownNow interrupts handlers still running, such as one still sleeping.
        threads.shutdownNow();
    }

    /** Sets what the active network offers. */
    static void network(boolean internet, boolean unmetered) {
        ConnectivityManager manager =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Built fresh on each call, so a flag left false is absent rather than kept from an
        // earlier call.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (unmetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Polls the condition for up to 20 seconds. */
    static void await(BooleanSupplier condition) {
        // Checks every 20 ms until the condition holds or the 20-second limit passes.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure.
                throw new AssertionError(e);
            }
        }
    }

    static WebResourceRequest get(String url) {
        return request("GET", url, Collections.emptyMap());
    }

    static WebResourceRequest request(String method, String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Fixed answers: not the main frame, not a redirect, no gesture.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
