/*
 * Serves static web resources (scripts, styles, images and fonts) to an Android WebView from two
 * cache levels. The first is an in-memory LRU bounded by total body bytes, and the second is a
 * disk directory of body and metadata file pairs named by the SHA-256 of the URL. getCached
 * answers intercepted GET requests from memory, then from disk, then with an expired disk entry
 * when no network is available, and returns null otherwise. Entries are filled only by
 * prefetchResources, which downloads on a two-thread pool when the network is unmetered and writes
 * both levels. Both paths serialize work per URL through a reference-counted lock map, and close
 * stops the pool and empties memory.
 */
package com.syravia.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

final class SiteResourceCache {
    private static final String TAG = "WebResourceCache";
    /**
     * Because sizeOf measures each entry by its body length, this caps the summed body bytes in
     * memory; for example, two 4 MB bodies fill it.
     */
    private static final int MAX_MEMORY_BYTES = 8 * 1024 * 1024;
    /**
     * The per-resource cap is checked three times: against the declared Content-Length, while
     * streaming in readBounded, and on the body file length when reading from disk.
     */
    private static final int MAX_ENTRY_BYTES = 5 * 1024 * 1024;
    /**
     * Pruning starts when body plus metadata bytes exceed this limit and deletes pairs until the
     * total is at or below TARGET_DISK_BYTES. The 8 MB gap means the next few writes do not
     * trigger pruning again.
     */
    private static final long MAX_DISK_BYTES = 40L * 1024 * 1024;
    private static final long TARGET_DISK_BYTES = 32L * 1024 * 1024;
    /**
     * These are fallback lifetimes for resolveMaxAge when no usable max-age is present: 12 hours
     * for scripts, styles and anything else, 7 days for images and fonts, and 14 days for hashed
     * file names.
     */
    private static final long DEFAULT_SCRIPT_MAX_AGE_SECONDS = 12L * 60L * 60L;
    private static final long DEFAULT_IMAGE_MAX_AGE_SECONDS = 7L * 24L * 60L * 60L;
    private static final long DEFAULT_HASHED_MAX_AGE_SECONDS = 14L * 24L * 60L * 60L;

    /**
     * Only paths whose last dot-suffix is in this set are intercepted or prefetched;
     * shouldIntercept lowercases the suffix first, so "APP.JS" qualifies.
     */
    private static final Set<String> CACHEABLE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "js", "mjs", "css",
            "png", "jpg", "jpeg", "webp", "gif", "svg", "ico", "avif",
            "woff", "woff2", "ttf", "otf"));
    /**
     * Only these response headers are stored with an entry and replayed on hits; all others are
     * dropped.
     */
    private static final Set<String> PRESERVED_HEADERS = new HashSet<>(Arrays.asList(
            "access-control-allow-origin",
            "access-control-allow-credentials",
            "cross-origin-resource-policy",
            "timing-allow-origin"));
    /**
     * fetchAndCache never forwards these request headers. Only a 200 response is stored, and
     * conditional or range headers can make a server answer 304 or 206 instead.
     */
    private static final Set<String> SKIPPED_REQUEST_HEADERS = new HashSet<>(Arrays.asList(
            "accept-encoding",
            "connection",
            "content-length",
            "host",
            "if-modified-since",
            "if-none-match",
            "range"));

    private final Context context;
    private final File cacheDir;
    private final LruCache<String, CacheEntry> memoryCache;
    // Each URL's lock counts the threads that hold or wait for it, and is removed by the last one.
    private final ConcurrentHashMap<String, AtomicInteger> urlLocks = new ConcurrentHashMap<>();
    private final ExecutorService prefetchExecutor = Executors.newFixedThreadPool(2);

    SiteResourceCache(Context context) {
        // Storing the application context keeps this cache from referencing whichever component
        // created it.
        this.context = context.getApplicationContext();
        cacheDir = new File(this.context.getCacheDir(), "site-resource-cache-v1");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.w(TAG, "Unable to create resource cache directory");
        }
        // LruCache evicts least-recently-used entries once the summed sizeOf values pass
        // MAX_MEMORY_BYTES.
        memoryCache = new LruCache<String, CacheEntry>(MAX_MEMORY_BYTES) {
            @Override protected int sizeOf(String key, CacheEntry entry) {
                return entry.data.length;
            }
        };
    }

    /**
     * Nothing here downloads. A miss, or an expired entry while online, returns null so the
     * WebView loads the resource itself.
     */
    WebResourceResponse getCached(WebResourceRequest request) {
        if (!"GET".equalsIgnoreCase(request.getMethod())) return null;
        String url = request.getUrl().toString();
        if (!shouldIntercept(url, request.getRequestHeaders())) return null;

        // This unlocked fast path serves fresh memory hits without touching the lock map.
        CacheEntry memory = getFreshFromMemory(url);
        if (memory != null) {
            Log.i(TAG, "HIT memory " + url);
            return toResponse(memory, true);
        }

        // compute runs atomically per key, so concurrent callers for one URL share a single
        // AtomicInteger. That counter also serves as the monitor object.
        Object lock = urlLocks.compute(url, (ignored, users) -> {
            if (users == null) users = new AtomicInteger();
            users.incrementAndGet();
            return users;
        });
        try {
            synchronized (lock) {
                // The check is repeated under the lock because a prefetch holding it may have just
                // stored this URL.
                memory = getFreshFromMemory(url);
                if (memory != null) {
                    Log.i(TAG, "HIT memory " + url);
                    return toResponse(memory, true);
                }
                CacheEntry disk = readDiskEntry(url);
                long now = System.currentTimeMillis();
                if (disk != null && disk.expiresAt > now) {
                    // A disk hit is promoted to memory so the next request takes the unlocked
                    // path.
                    memoryCache.put(url, disk);
                    Log.i(TAG, "HIT disk " + url);
                    return toResponse(disk, true);
                }
                // An expired disk entry is still returned when no internet-capable network is
                // active, so assets of already-visited pages keep loading offline.
                if (disk != null && !isNetworkAvailable()) {
                    Log.i(TAG, "HIT stale offline " + url);
                    return toResponse(disk, true);
                }
            }
        } finally {
            // This runs on every exit, including the returns inside the lock. Returning null
            // removes the mapping, so with one getCached and one prefetch on a URL the count goes
            // 2→1 and keeps the entry, then 1→0 and drops it.
            urlLocks.computeIfPresent(url, (ignored, users) -> users.decrementAndGet() == 0 ? null : users);
        }
        return null;
    }

    /**
     * Nothing is queued on a metered or absent network, or when the list is empty. Each URL that
     * passes shouldIntercept is queued as its own task, so a duplicate URL usually finds the entry
     * its first copy stored.
     */
    void prefetchResources(List<String> urls, String userAgent, String referer) {
        if (!isUnmeteredNetwork() || urls.isEmpty()) {
            Log.i(TAG, "Prefetch skipped: " + (urls.isEmpty() ? "no resources" : "metered network"));
            return;
        }
        for (String url : urls) {
            if (!shouldIntercept(url, Collections.emptyMap())) continue;
            prefetchExecutor.execute(() -> prefetchOne(url, userAgent, referer));
        }
    }

    /**
     * This follows the same lock protocol as getCached. A fresh disk entry is only promoted to
     * memory; otherwise the download runs while holding the lock, so a concurrent getCached for
     * the URL waits and then sees the stored result.
     */
    private void prefetchOne(String url, String userAgent, String referer) {
        Object lock = urlLocks.compute(url, (ignored, users) -> {
            if (users == null) users = new AtomicInteger();
            users.incrementAndGet();
            return users;
        });
        try {
            synchronized (lock) {
                CacheEntry disk = readDiskEntry(url);
                if (disk != null && disk.expiresAt > System.currentTimeMillis()) {
                    memoryCache.put(url, disk);
                    return;
                }
                fetchAndCache(url, Collections.emptyMap(), userAgent, referer);
            }
        } finally {
            urlLocks.computeIfPresent(url, (ignored, users) -> users.decrementAndGet() == 0 ? null : users);
        }
    }

    /**
     * Queued and running prefetches are interrupted and memory is cleared; disk files remain for
     * the next instance.
     */
    void close() {
        prefetchExecutor.shutdownNow();
        memoryCache.evictAll();
    }

    /**
     * For example, the path "/static/app.min.JS" gives extension "js" and is accepted. "/api/data"
     * has no dot and "/file." ends in one, so both are rejected. The query string is not part of
     * the path.
     */
    private boolean shouldIntercept(String url, Map<String, String> requestHeaders) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        String path = uri.getPath();
        if (path == null) return false;
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot == path.length() - 1) return false;
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!CACHEABLE_EXTENSIONS.contains(extension)) return false;
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        // The substring test runs over the whole lowercased URL, query included.
        if (lowerUrl.contains("token=") || lowerUrl.contains("signature=")) return false;
        // Range requests are left to the network because entries hold only whole bodies.
        if (requestHeaders != null) {
            for (String key : requestHeaders.keySet()) {
                if ("range".equalsIgnoreCase(key)) return false;
            }
        }
        return true;
    }

    private CacheEntry getFreshFromMemory(String url) {
        CacheEntry entry = memoryCache.get(url);
        // Expired entries are ignored but not removed here; the LruCache drops them later by size.
        if (entry != null && entry.expiresAt > System.currentTimeMillis()) return entry;
        return null;
    }

    /**
     * This returns the stored entry, or null on a non-200, uncacheable, oversized, empty or failed
     * response. Every exception is caught and logged by class name only.
     */
    private CacheEntry fetchAndCache(String url, Map<String, String> requestHeaders,
                                     String userAgent, String referer) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setUseCaches(true);
            // With identity encoding the stored bytes stay uncompressed, which matches that no
            // Content-Encoding header is replayed on hits.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (requestHeaders != null) {
                for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                    if (SKIPPED_REQUEST_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT))) continue;
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Forwarded request headers take precedence; the user agent and referer arguments only
            // fill gaps.
            if (connection.getRequestProperty("User-Agent") == null && userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (connection.getRequestProperty("Referer") == null && referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            if (connection.getRequestProperty("Cookie") == null) {
                // Cookies come from the WebView's CookieManager, so the download carries the same
                // cookies the page would send for this URL.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            }

            // Redirects are followed, so this tests the final response; 304, 206 and error
            // statuses are not stored.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            String cacheControl = valueOrEmpty(connection.getHeaderField("Cache-Control"));
            String vary = valueOrEmpty(connection.getHeaderField("Vary"));
            // These are plain substring tests, so a directive such as "no-cache=..." also blocks
            // storage, and so does any Set-Cookie header.
            if (cacheControl.toLowerCase(Locale.ROOT).contains("no-store")
                    || cacheControl.toLowerCase(Locale.ROOT).contains("no-cache")
                    || vary.trim().equals("*")
                    || connection.getHeaderField("Set-Cookie") != null) {
                return null;
            }
            // An unknown length (-1) passes this check, leaving readBounded to enforce the cap
            // while streaming.
            if (connection.getContentLengthLong() > MAX_ENTRY_BYTES) return null;

            byte[] data;
            try (InputStream input = connection.getInputStream()) {
                data = readBounded(input, MAX_ENTRY_BYTES);
            }
            // Empty bodies are rejected here, and readDiskEntry rejects zero-length body files as
            // well.
            if (data.length == 0) return null;

            String contentType = connection.getContentType();
            String mimeType = parseMimeType(contentType, url);
            String encoding = parseEncoding(contentType);
            long maxAge = resolveMaxAge(url, cacheControl);
            Map<String, String> headers = preservedHeaders(connection);
            // Expiry is in epoch milliseconds; for example, max-age=3600 gives now plus 3,600,000.
            // With max-age=0 the entry is written already expired, which makes it useful only as
            // offline fallback.
            CacheEntry entry = new CacheEntry(url, mimeType, encoding, data, headers,
                    System.currentTimeMillis() + maxAge * 1000L);
            // The disk write comes first, then the entry is placed in memory.
            writeDiskEntry(entry);
            memoryCache.put(url, entry);
            Log.i(TAG, "STORE " + data.length + " bytes, " + maxAge + "s " + url);
            return entry;
        } catch (Exception e) {
            Log.w(TAG, "FETCH failed " + url + ": " + e.getClass().getSimpleName());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * This throws as soon as the running total passes maxBytes, so a body exactly at the cap is
     * accepted but one byte more fails on the chunk that crosses it. fetchAndCache catches that
     * exception.
     */
    private byte[] readBounded(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maxBytes) throw new IOException("Resource exceeds cache size limit");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * For example, "text/css; charset=utf-8" yields "text/css". A missing, empty or octet-stream
     * type falls back to guessing from the URL, then to the extension table.
     */
    private String parseMimeType(String contentType, String url) {
        if (contentType != null) {
            String mimeType = contentType.split(";", 2)[0].trim();
            if (!mimeType.isEmpty() && !"application/octet-stream".equalsIgnoreCase(mimeType)) return mimeType;
        }
        String guessed = URLConnection.guessContentTypeFromName(url);
        if (guessed != null) return guessed;
        String path = Uri.parse(url).getPath();
        String extension = path != null && path.contains(".")
                ? path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (extension) {
            case "js":
            case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "otf": return "font/otf";
            case "svg": return "image/svg+xml";
            default: return "application/octet-stream";
        }
    }

    /**
     * The charset prefix is matched case-insensitively and surrounding quotes are stripped, so a
     * charset="UTF-8" parameter yields UTF-8. The default is UTF-8.
     */
    private String parseEncoding(String contentType) {
        if (contentType == null) return "UTF-8";
        for (String part : contentType.split(";")) {
            String value = part.trim();
            if (value.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                return value.substring("charset=".length()).replace("\"", "");
            }
        }
        return "UTF-8";
    }

    /**
     * The first max-age directive wins and is clamped to 0 through 90 days; for example,
     * max-age=31536000 becomes 7776000. A non-numeric value stops the scan and falls through to
     * the defaults.
     */
    private long resolveMaxAge(String url, String cacheControl) {
        for (String directive : cacheControl.toLowerCase(Locale.ROOT).split(",")) {
            String value = directive.trim();
            if (value.startsWith("max-age=")) {
                try {
                    long requested = Long.parseLong(value.substring("max-age=".length()).trim());
                    return Math.max(0L, Math.min(requested, 90L * 24L * 60L * 60L));
                } catch (NumberFormatException ignored) {
                    break;
                }
            }
        }
        // File names carrying a long hex hash are treated as content-addressed and cached longest.
        String lastSegment = Uri.parse(url).getPath();
        lastSegment = lastSegment == null ? "" : lastSegment.substring(lastSegment.lastIndexOf('/') + 1);
        // For example, "app.3f9a1c2b.js" contains ".3f9a1c2b", which is eight hex digits after a
        // separator, so it gets 14 days.
        if (lastSegment.matches(".*[._-][a-fA-F0-9]{8,}.*")) return DEFAULT_HASHED_MAX_AGE_SECONDS;
        String path = Uri.parse(url).getPath();
        String lowerPath = path != null ? path.toLowerCase(Locale.ROOT) : "";
        // Images and fonts get 7 days, while js, mjs and css fall through to 12 hours.
        if (lowerPath.matches(".*\\.(png|jpg|jpeg|webp|gif|svg|ico|avif|woff2?|ttf|otf)$")) {
            return DEFAULT_IMAGE_MAX_AGE_SECONDS;
        }
        return DEFAULT_SCRIPT_MAX_AGE_SECONDS;
    }

    /**
     * Only headers actually present in the response are stored.
     */
    private Map<String, String> preservedHeaders(HttpURLConnection connection) {
        Map<String, String> headers = new HashMap<>();
        for (String name : PRESERVED_HEADERS) {
            String value = connection.getHeaderField(name);
            if (value != null) headers.put(name, value);
        }
        return headers;
    }

    private String valueOrEmpty(String value) { return value == null ? "" : value; }

    /**
     * The status is always 200 OK. The header map is copied so the hit marker never enters the
     * shared entry, and each response gets a new stream over the same byte array.
     */
    private WebResourceResponse toResponse(CacheEntry entry, boolean markHit) {
        Map<String, String> headers = new HashMap<>(entry.headers);
        if (markHit) headers.put("X-SyraVia-Cache", "HIT");
        return new WebResourceResponse(entry.mimeType, entry.encoding, HttpURLConnection.HTTP_OK,
                "OK", headers, new ByteArrayInputStream(entry.data));
    }

    /**
     * Both files must exist, and the version and stored URL must match, so a file-name collision
     * reads as a miss. A truncated or unreadable file also gives null through the caught
     * IOException.
     */
    private CacheEntry readDiskEntry(String url) {
        File body = cacheBodyFile(url);
        File metadata = cacheMetadataFile(url);
        if (!body.isFile() || !metadata.isFile()) return null;
        try (DataInputStream input = new DataInputStream(new FileInputStream(metadata))) {
            if (input.readInt() != 1 || !url.equals(input.readUTF())) return null;
            long expiresAt = input.readLong();
            String mimeType = input.readUTF();
            String encoding = input.readUTF();
            int headerCount = input.readInt();
            Map<String, String> headers = new HashMap<>();
            for (int i = 0; i < headerCount; i++) headers.put(input.readUTF(), input.readUTF());
            long bodyLength = body.length();
            // The length bounds also keep the int cast and array allocation in range.
            if (bodyLength <= 0 || bodyLength > MAX_ENTRY_BYTES) return null;
            byte[] data = new byte[(int) bodyLength];
            try (DataInputStream bodyInput = new DataInputStream(new FileInputStream(body))) {
                bodyInput.readFully(data);
            }
            return new CacheEntry(url, mimeType, encoding, data, headers, expiresAt);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Both files are written to .tmp names and synced before renaming, so partly written data
     * exists only under a .tmp name.
     */
    private void writeDiskEntry(CacheEntry entry) {
        File bodyFile = cacheBodyFile(entry.url);
        File metaFile = cacheMetadataFile(entry.url);
        File tempBody = new File(cacheDir, bodyFile.getName() + ".tmp");
        File tempMeta = new File(cacheDir, metaFile.getName() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(tempBody)) {
                output.write(entry.data);
                output.getFD().sync();
            }
            try (FileOutputStream metadataOutput = new FileOutputStream(tempMeta);
                 DataOutputStream output = new DataOutputStream(metadataOutput)) {
                // readDiskEntry rejects any other version, and the field order written here must
                // match the order it reads.
                output.writeInt(1);
                output.writeUTF(entry.url);
                output.writeLong(entry.expiresAt);
                output.writeUTF(entry.mimeType);
                output.writeUTF(entry.encoding);
                output.writeInt(entry.headers.size());
                for (Map.Entry<String, String> header : entry.headers.entrySet()) {
                    output.writeUTF(header.getKey());
                    output.writeUTF(header.getValue());
                }
                output.flush();
                metadataOutput.getFD().sync();
            }
            if (!tempBody.renameTo(bodyFile) || !tempMeta.renameTo(metaFile)) {
                Log.w(TAG, "Unable to commit cache entry " + entry.url);
                return;
            }
            // Pruning runs after each successful commit.
            pruneDiskCache();
        } catch (IOException e) {
            tempBody.delete();
            tempMeta.delete();
            Log.w(TAG, "Unable to write cache entry " + entry.url);
        }
    }

    /**
     * Each .meta file and its matching .body are summed; ".meta.tmp" files fail the suffix filter
     * and are not counted. Pairs are deleted oldest first by metadata write time, since reads do
     * not update it. For example, 41 MB with two 5 MB oldest pairs drops both to reach 31 MB.
     */
    private void pruneDiskCache() {
        File[] metaFiles = cacheDir.listFiles((ignored, name) -> name.endsWith(".meta"));
        if (metaFiles == null) return;
        List<File> files = new ArrayList<>(Arrays.asList(metaFiles));
        long totalBytes = 0;
        for (File meta : files) {
            File body = new File(cacheDir, meta.getName().replace(".meta", ".body"));
            totalBytes += meta.length() + body.length();
        }
        if (totalBytes <= MAX_DISK_BYTES) return;
        Collections.sort(files, Comparator.comparingLong(File::lastModified));
        for (File meta : files) {
            if (totalBytes <= TARGET_DISK_BYTES) break;
            File body = new File(cacheDir, meta.getName().replace(".meta", ".body"));
            totalBytes -= meta.length() + body.length();
            body.delete();
            meta.delete();
        }
    }

    /**
     * Hashing turns any URL into a fixed-length file name.
     */
    private File cacheBodyFile(String url) {
        return new File(cacheDir, sha256(url) + ".body");
    }

    private File cacheMetadataFile(String url) {
        return new File(cacheDir, sha256(url) + ".meta");
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. If the
     * digest fails, the hex hashCode is used, and the URL check in readDiskEntry rejects any entry
     * whose stored URL differs.
     */
    private String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(digest.length * 2);
            for (byte b : digest) output.append(String.format(Locale.ROOT, "%02x", b));
            return output.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * A missing manager, network or capabilities object counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * The not-metered capability is required in addition to internet, and this gates every
     * prefetch.
     */
    private boolean isUnmeteredNetwork() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * One instance is shared by the memory cache and every response built from it. The data array
     * is wrapped in new streams, not copied, and expiresAt is in epoch milliseconds.
     */
    private static final class CacheEntry {
        final String url;
        final String mimeType;
        final String encoding;
        final byte[] data;
        final Map<String, String> headers;
        final long expiresAt;

        CacheEntry(String url, String mimeType, String encoding, byte[] data,
                   Map<String, String> headers, long expiresAt) {
            this.url = url;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.data = data;
            this.headers = headers;
            this.expiresAt = expiresAt;
        }
    }
}
