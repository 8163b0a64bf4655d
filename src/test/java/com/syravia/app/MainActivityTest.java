/*
 * Drives MainActivity under Robolectric against a local TestSite. The tests check that the
 * activity loads site_url with JavaScript on, and that URLs its cache missed are prefetched once,
 * carrying the WebView's user agent, the page as Referer and the CookieManager cookie. They also
 * check that a recreated activity answers from disk. Each test builds the activity, finds its
 * WebView and calls the installed WebViewClient directly, so missing, finishing a page and serving
 * are each triggered by hand. The site starts before each test and closes after it.
 */
package com.syravia.app;

import static com.syravia.app.TestSite.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Served as text/css with a charset, so the test can check the served mime type, encoding and
     * bytes.
     */
    private static final byte[] CSS = "body { color: red }".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    private TestSite site;

    @Before public void startSite() throws IOException {
        // The CORS header on the stylesheet lets the test check that the cache keeps response
        // headers other than Content-Type.
        site = new TestSite()
                .serve("/app.css", 200, CSS, "Content-Type", "text/css; charset=utf-8",
                        "Access-Control-Allow-Origin", "https://example.org")
                .serve("/logo.png", 200, PNG, "Content-Type", "image/png");
    }

    @After public void stopSite() {
        site.close();
    }

    private static WebView webViewOf(MainActivity activity) {
        // setContentView makes the WebView the only child of the content view, so child 0 is it.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Lets the cache miss the urls, finishes the page and waits until the cache serves them. */
    private static void prefetch(WebView webView, String page, String... urls) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each first call must return null so the activity records the URL as missed; otherwise
        // onPageFinished would have nothing to hand to prefetching.
        for (String url : urls) assertNull(client.shouldInterceptRequest(webView, get(url)));
        // Hands the recorded misses, the user agent and this page URL to prefetchResources.
        client.onPageFinished(webView, page);
        for (String url : urls) {
            // Prefetching finishes later than onPageFinished returns, so this polls; each null
            // poll records the URL again, but no further onPageFinished runs here.
            TestSite.await(() -> client.shouldInterceptRequest(webView, get(url)) != null);
        }
    }

    @Test public void opensTheSiteInAWebViewJoinedToTheCache() {
        // setup() runs the lifecycle through onCreate, so loadUrl has already been called.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webViewOf(activity);
        assertEquals(activity.getString(R.string.site_url), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test public void prefetchesWhatThePageMissedAndServesItFromTheCache() throws Exception {
        // Internet and unmetered, since the cache test shows that nothing is prefetched on a
        // metered network.
        TestSite.network(true, true);
        // The cookie is set for the resource URL, and the test expects the prefetch request to
        // carry it.
        CookieManager.getInstance().setCookie(site.url("/app.css"), "session=abc");
        WebView webView = webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        String page = site.url("/index.html");

        prefetch(webView, page, site.url("/app.css"), site.url("/logo.png"));
        // One request per resource: the polls that follow a miss consult only the cache and never
        // reach the site.
        assertEquals(1, site.hits("/app.css"));
        assertEquals(1, site.hits("/logo.png"));
        assertEquals(webView.getSettings().getUserAgentString(),
                site.requestHeaders("/app.css").getFirst("User-Agent"));
        assertEquals(page, site.requestHeaders("/app.css").getFirst("Referer"));
        assertEquals("session=abc", site.requestHeaders("/app.css").getFirst("Cookie"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse css = client.shouldInterceptRequest(webView, get(site.url("/app.css")));
        assertEquals(200, css.getStatusCode());
        // "text/css; charset=utf-8" is expected to split into mime type "text/css" and encoding
        // "utf-8".
        assertEquals("text/css", css.getMimeType());
        assertEquals("utf-8", css.getEncoding());
        assertArrayEquals(CSS, css.getData().readAllBytes());
        // Looked up by its lower-case name, although the site sent it in mixed case.
        assertEquals("https://example.org", css.getResponseHeaders().get("access-control-allow-origin"));
        assertEquals("HIT", css.getResponseHeaders().get("X-SyraVia-Cache"));
        WebResourceResponse png = client.shouldInterceptRequest(webView, get(site.url("/logo.png")));
        assertEquals("image/png", png.getMimeType());
        assertArrayEquals(PNG, png.getData().readAllBytes());
        // Two requests in all: serving both resources from the cache added none.
        assertEquals(2, site.totalHits());
    }

    @Test public void afterARestartServesFromDiskAndTheClosedCacheKeepsNothingInMemory()
            throws Exception {
        TestSite.network(true, true);
        // The controller is kept so this first activity can be destroyed later while its objects
        // are still reachable.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        WebView firstWebView = webViewOf(first.get());
        // The client is kept so the cache closed by onDestroy can still be queried.
        WebViewClient firstClient = shadowOf(firstWebView).getWebViewClient();
        prefetch(firstWebView, site.url("/index.html"), site.url("/logo.png"));
        // onDestroy closes this activity's cache and destroys its WebView.
        first.destroy();

        WebView webView = webViewOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebResourceResponse png = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, get(site.url("/logo.png")));
        assertArrayEquals(PNG, png.getData().readAllBytes());
        // Still one request: the new activity's cache answered from the files the first one wrote.
        assertEquals(1, site.totalHits());

        // With the files gone, only memory could answer: the closed cache has emptied its own.
        File dir = new File(first.get().getCacheDir(), "site-resource-cache-v1");
        for (File file : dir.listFiles()) assertTrue(file.delete());
        // Null here shows the closed first cache answers nothing without the files.
        assertNull(firstClient.shouldInterceptRequest(firstWebView, get(site.url("/logo.png"))));
    }
}
