/*
 * Tests SiteResourceCache directly against a TestSite: which requests and URLs it takes, which
 * responses it refuses to store, how it sets each entry's expiry, when it serves an expired entry,
 * that one URL is fetched once at a time, that metered networks are skipped, and how the disk is
 * pruned. Tests read the cache directory to see what was written. Each .meta file holds an int,
 * then the URL as UTF, then the expiry as epoch milliseconds. The cache is closed and the site
 * stopped after every test.
 */
package com.syravia.app;

import static com.syravia.app.TestSite.get;
import static com.syravia.app.TestSite.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteResourceCacheTest {
    /**
     * A non-empty body, because an empty one is expected not to be stored.
     */
    private static final byte[] BODY = {1, 2, 3};
    /**
     * One byte more than this is refused; eight files of this size exceed the 32 MiB disk bound.
     */
    private static final byte[] FIVE_MIB = new byte[5 * 1024 * 1024];
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long DAY = 24L * HOUR;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Must match the cache's own directory name, because the tests count and read its files.
     */
    private final File dir = new File(context.getCacheDir(), "site-resource-cache-v1");
    private final SiteResourceCache cache = new SiteResourceCache(context);
    private TestSite site;

    @Before public void startSite() throws IOException {
        site = new TestSite();
    }

    @After public void tearDown() {
        cache.close();
        site.close();
    }

    /** Prefetches the paths and waits until the site has answered each and the cache is done with it. */
    private void prefetch(String... paths) {
        String[] urls = Arrays.stream(paths).map(site::url).toArray(String[]::new);
        // "agent" stands as the user agent and the site's index page as the referrer.
        cache.prefetchResources(Arrays.asList(urls), "agent", site.url("/index.html"));
        // A hit only shows that the request arrived, not that the cache has stored the answer,
        // hence the next step.
        for (String path : paths) TestSite.await(() -> site.hits(path) > 0);
        // getCached waits on the lock that a prefetch of the same URL holds until it has finished.
        for (String url : urls) cache.getCached(get(url));
    }

    /** The URL and expiry that each .meta file on disk stores. */
    private Map<String, Long> storedExpiries() throws IOException {
        Map<String, Long> expiries = new HashMap<>();
        // Only .meta files are read; the data files beside them are skipped.
        for (File meta : dir.listFiles((ignored, name) -> name.endsWith(".meta"))) {
            try (DataInputStream input = new DataInputStream(new FileInputStream(meta))) {
                // The leading int is skipped; only the URL and the expiry are kept.
                input.readInt();
                expiries.put(input.readUTF(), input.readLong());
            }
        }
        return expiries;
    }

    @Test public void interceptsOnlyCacheableGetRequests() {
        TestSite.network(true, true);
        site.serve("/a.css", 200, BODY, "Content-Type", "text/css");
        // Each of these is expected to be refused before any request: a non-HTTP scheme, a path
        // with no extension, a .txt file, and query strings carrying a token or a Signature.
        cache.prefetchResources(Arrays.asList("ftp://127.0.0.1/a.css", site.url("/page"),
                site.url("/notes.txt"), site.url("/b.css?token=1"), site.url("/c.css?Signature=2")),
                "agent", null);
        prefetch("/a.css");
        // Only /a.css reached the site, so none of the URLs listed above was fetched.
        assertEquals(1, site.totalHits());

        String css = site.url("/a.css");
        assertNotNull(cache.getCached(get(css)));
        // A POST for a cached URL, and below it a Range request, are both left to the network.
        assertNull(cache.getCached(request("POST", css, Collections.emptyMap())));
        assertNull(cache.getCached(request("GET", css, Collections.singletonMap("Range", "bytes=0-1"))));
    }

    @Test public void storesNothingThatMustNotBeKept() {
        TestSite.network(true, true);
        // Each response carries one reason not to be kept: an error status, no-store, no-cache,
        // Vary *, Set-Cookie, an empty body, or a body over the limit.
        site.serve("/missing.css", 404, BODY)
                .serve("/no-store.css", 200, BODY, "Cache-Control", "public, no-store")
                .serve("/no-cache.css", 200, BODY, "Cache-Control", "no-cache")
                .serve("/vary.css", 200, BODY, "Vary", "*")
                .serve("/cookie.css", 200, BODY, "Set-Cookie", "id=1")
                .serve("/empty.css", 200, new byte[0])
                .serve("/large.css", 200, Arrays.copyOf(FIVE_MIB, FIVE_MIB.length + 1))
                .serveChunked("/large-chunked.css", Arrays.copyOf(FIVE_MIB, FIVE_MIB.length + 1));
        String[] paths = {"/missing.css", "/no-store.css", "/no-cache.css", "/vary.css",
                "/cookie.css", "/empty.css", "/large.css", "/large-chunked.css"};
        prefetch(paths);
        for (String path : paths) assertNull(path, cache.getCached(get(site.url(path))));
        // Not even a partial file is left behind.
        assertEquals(0, dir.listFiles().length);
    }

    @Test public void freshnessFollowsMaxAgeElseTheKindOfFile() throws IOException {
        TestSite.network(true, true);
        // With max-age repeated, the first value, 600 s, is expected to win, giving 600000 ms.
        site.serve("/max-age.css", 200, BODY, "Cache-Control", "max-age=600, max-age=60")
                .serve("/clamped.css", 200, BODY, "Cache-Control", "max-age=99999999")
                .serve("/app.3f9a1c2e.js", 200, BODY)
                .serve("/photo.jpg", 200, BODY, "Content-Type", "application/octet-stream")
                .serve("/font.woff2", 200, BODY)
                .serve("/main.js", 200, BODY, "Cache-Control", "max-age=soon");
        // Expiries are set between these two clock reads, so each must fall within before +
        // duration and after + duration.
        long before = System.currentTimeMillis();
        prefetch("/max-age.css", "/clamped.css", "/app.3f9a1c2e.js", "/photo.jpg", "/font.woff2", "/main.js");
        long after = System.currentTimeMillis();

        Map<String, Long> expiries = storedExpiries();
        Map<String, Long> expected = new HashMap<>();
        expected.put("/max-age.css", 600_000L);
        expected.put("/clamped.css", 90 * DAY);
        expected.put("/app.3f9a1c2e.js", 14 * DAY);
        expected.put("/photo.jpg", 7 * DAY);
        expected.put("/font.woff2", 7 * DAY);
        expected.put("/main.js", 12 * HOUR);
        for (Map.Entry<String, Long> entry : expected.entrySet()) {
            long expiresAt = expiries.get(site.url(entry.getKey()));
            assertTrue(entry.getKey(), expiresAt >= before + entry.getValue()
                    && expiresAt <= after + entry.getValue());
        }
        assertEquals("image/jpeg", cache.getCached(get(site.url("/photo.jpg"))).getMimeType());
        assertEquals("font/woff2", cache.getCached(get(site.url("/font.woff2"))).getMimeType());
    }

    @Test public void servesAnExpiredEntryOnlyWithoutInternet() {
        TestSite.network(true, true);
        // max-age=0 stores the entry already expired.
        site.serve("/stale.css", 200, BODY, "Cache-Control", "max-age=0");
        prefetch("/stale.css");
        // With internet, the expired entry yields null so the request goes to the network.
        assertNull(cache.getCached(get(site.url("/stale.css"))));
        TestSite.network(false, false);
        // Without internet, the same expired entry is served.
        assertNotNull(cache.getCached(get(site.url("/stale.css"))));
    }

    @Test public void fetchesOneUrlOnlyOnceAtATime() throws IOException {
        TestSite.network(true, true);
        AtomicInteger inFlight = new AtomicInteger();
        AtomicInteger mostInFlight = new AtomicInteger();
        // Counts the requests running at once and sleeps 200 ms in each, so any overlap would show
        // in mostInFlight.
        site.handle("/same.css", exchange -> {
            mostInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            inFlight.decrementAndGet();
            // max-age=0 leaves each stored copy expired, and the test waits for all three
            // prefetches to reach the site.
            exchange.getResponseHeaders().add("Cache-Control", "max-age=0");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
        });
        String url = site.url("/same.css");
        cache.prefetchResources(Arrays.asList(url, url, url), "agent", null);
        TestSite.await(() -> site.hits("/same.css") == 3);
        // Waits for any prefetch still holding this URL's lock before the count is read.
        cache.getCached(get(url));
        // At most one request was ever in flight, although the URL was listed three times.
        assertEquals(1, mostInFlight.get());
    }

    @Test public void prefetchesNothingOnAMeteredNetwork() {
        // Internet is present but the network is metered.
        TestSite.network(true, false);
        site.serve("/a.css", 200, BODY);
        cache.prefetchResources(Collections.singletonList(site.url("/a.css")), "agent", null);
        assertNull(cache.getCached(get(site.url("/a.css"))));
        // The site saw no request at all.
        assertEquals(0, site.totalHits());
    }

    @Test public void prunesTheDiskOldestFirstOnceItPassesItsBound() throws IOException {
        TestSite.network(true, true);
        // Eight files of 5 MiB make 40 MiB of bodies, above the 32 MiB bound.
        for (int i = 0; i < 8; i++) {
            site.serve("/" + i + ".png", 200, FIVE_MIB);
            // Prefetched one after another, so file 0 is the oldest and file 7 the newest.
            prefetch("/" + i + ".png");
        }
        long total = 0;
        for (File file : dir.listFiles()) total += file.length();
        // The sum covers data and .meta files alike.
        assertTrue(total <= 32L * 1024 * 1024);
        Map<String, Long> stored = storedExpiries();
        // Six entries make 30 MiB plus metadata; a seventh would reach 35 MiB.
        assertEquals(6, stored.size());
        // Files 2 to 7 survive, so the two oldest, 0 and 1, were pruned.
        for (int i = 2; i < 8; i++) assertTrue(stored.containsKey(site.url("/" + i + ".png")));
    }
}
