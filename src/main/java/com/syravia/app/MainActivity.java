package com.syravia.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows site_url in a WebView whose static subresources are served from
 * SiteResourceCache, and hands what the cache missed to prefetching once a page has finished.
 */
public final class MainActivity extends Activity {
    /** URLs the cache answered with null since the last finished page; guarded by itself. */
    private final List<String> missedUrls = new ArrayList<>();
    private SiteResourceCache cache;
    private WebView webView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cache = new SiteResourceCache(this);
        webView = new WebView(this);
        // The cache serves scripts, so the page must be able to run them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Runs off the UI thread.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                                                                        WebResourceRequest request) {
                WebResourceResponse response = cache.getCached(request);
                if (response == null) {
                    synchronized (missedUrls) {
                        missedUrls.add(request.getUrl().toString());
                    }
                }
                return response;
            }

            @Override public void onPageFinished(WebView view, String url) {
                List<String> urls;
                synchronized (missedUrls) {
                    urls = new ArrayList<>(missedUrls);
                    missedUrls.clear();
                }
                cache.prefetchResources(urls, view.getSettings().getUserAgentString(), url);
            }
        });
        setContentView(webView);
        webView.loadUrl(getString(R.string.site_url));
    }

    @Override protected void onDestroy() {
        cache.close();
        webView.destroy();
        super.onDestroy();
    }
}
