/*
 * Robolectric tests of AssetStore against a local HttpServer on a free port of 127.0.0.1. Each
 * test serves paths through serve, which counts hits per path, and configures the store through
 * ConfigLoader.setConfig. It then starts group fetches and idles the main looper with idleUntil
 * until a GroupCallback outcome is recorded. setUp clears the shared cache and restarts the loop;
 * tearDown pauses it and stops the server. The assertions tie each failure to the errorCode left
 * on the group's AssetInfo and check files, cache rows and hit counts.
 */
package com.inmobi.ads.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.inmobi.AdConfig;
import com.inmobi.AssetCache;
import com.inmobi.AssetEntry;
import com.inmobi.AssetFiles;
import com.inmobi.AssetGroup;
import com.inmobi.AssetInfo;
import com.inmobi.ConfigLoader;
import com.inmobi.GroupCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import javax.imageio.ImageIO;

/**
 * Drives the asset store as an app does, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetStoreTest {
    /**
     * Path to request count; concurrent because server handler threads write it while the test
     * thread reads it.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private AssetStore store;

    /** Records the outcome of a group. */
    static final class Outcome implements GroupCallback {
        /**
         * Null until the group ends; volatile so the polling loop sees a write from any thread.
         */
        volatile Boolean loaded;

        public void onGroupLoaded(AssetGroup group) {
            this.loaded = true;
        }

        public void onGroupFailed(AssetGroup group) {
            this.loaded = false;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        AssetFiles.init(RuntimeEnvironment.getApplication(), "account");
        // Resets the shared config to its defaults, undoing changes an earlier test made.
        configure(config -> { });
        store = AssetStore.getInstance();
        // The store outlives each test: earlier tests' entries go, and the loop is reset.
        for (AssetInfo assetInfo : AssetCache.getInstance().getAllAssets()) {
            AssetCache.remove(assetInfo);
        }
        // Restarts the loop that an earlier test's tearDown paused.
        store.startFetching();
    }

    @After
    public void tearDown() {
        store.pause();
        server.stop(0);
    }

    private String serve(String path, IntUnaryOperator statusOfHit, String type, byte[] body, boolean chunked) {
        server.createContext(path, exchange -> {
            // The first request is hit 1, so hit < 3 ? 500 : 200 fails twice and then succeeds.
            int status = statusOfHit.applyAsInt(hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet());
            exchange.getResponseHeaders().set("Content-Type", type);
            // Served with max-age=0, a file is expired as soon as it is cached.
            if (path.contains("expired")) {
                exchange.getResponseHeaders().set("Cache-Control", "max-age=0");
            }
            // A length of 0 makes HttpServer send the body chunked with no Content-Length, so only
            // the bytes read reveal the size.
            exchange.sendResponseHeaders(status, chunked ? 0 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String serve(String path, String type, byte[] body) {
        return serve(path, hit -> 200, type, body, false);
    }

    private int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private static byte[] bytes(int size) {
        byte[] body = new byte[size];
        // Seeded with the size, so the same size always yields the same bytes.
        new Random(size).nextBytes(body);
        return body;
    }

    /** Idles the main looper, and so Robolectric's clock, in steps until done holds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 3000 steps of 100 ms on the looper's clock, about 300 s, before the assertion
        // fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the server and download threads time to run between looper
            // steps.
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Hands the store the default config with the given changes, as an app does. */
    private static void configure(Consumer<AdConfig> changes) {
        AdConfig config = new AdConfig();
        changes.accept(config);
        ConfigLoader.setConfig("ads", config);
    }

    private static boolean tried(String url) {
        // A pending entry keeps lastAttemptTime 0 until it has been attempted.
        AssetInfo assetInfo = AssetCache.findByUrl(url);
        return assetInfo != null && assetInfo.lastAttemptTime > 0;
    }

    private AssetGroup fetch(Outcome outcome, String... urls) throws InterruptedException {
        Set<AssetEntry> entries = new HashSet<>();
        for (String url : urls) {
            // Urls ending in .png become type 2 image entries; all others become type 1.
            entries.add(new AssetEntry(url, url.endsWith(".png") ? 2 : 1));
        }
        AssetGroup group = new AssetGroup(entries, outcome);
        store.fetchGroup(group);
        // Returns only after the callback has run, so the group's assetInfos are filled.
        idleUntil(() -> outcome.loaded != null);
        return group;
    }

    private AssetGroup fetch(String... urls) throws InterruptedException {
        return fetch(new Outcome(), urls);
    }

    @Test
    public void fetchGroupLoadsImagesThroughPicassoAndOtherFilesIntoTheCache() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2x2 PNG, so that Picasso can decode it.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] video = bytes(3000);
        byte[] html = "<p>ad</p>".getBytes();
        String image = serve("/ad.png", "image/png", png.toByteArray());
        String videoUrl = serve("/ad.mp4", "video/mp4", video);
        String htmlUrl = serve("/ad.html", "text/html", html);
        Outcome outcome = new Outcome();
        AssetGroup group = fetch(outcome, image, videoUrl, htmlUrl);

        assertTrue(outcome.loaded);
        // The image was requested once, through Picasso.
        assertEquals(1, hits("/ad.png"));
        // Three entries but two AssetInfos: only the video and the HTML are collected, not the
        // image.
        assertEquals(2, group.assetInfos.size());
        for (AssetInfo assetInfo : group.assetInfos) {
            byte[] served = assetInfo.url.equals(videoUrl) ? video : html;
            // Each file on disk holds exactly the served bytes, its recorded size matches, and its
            // row is ready.
            assertArrayEquals(served, Files.readAllBytes(new File(assetInfo.filePath).toPath()));
            assertEquals(served.length, assetInfo.downloadDetails.getLong("size"));
            assertTrue(AssetCache.findByUrl(assetInfo.url).isReady());
        }
    }

    @Test
    public void aDownloadedUrlIsRefreshedFromTheCacheWithoutASecondRequest() throws Exception {
        String url = serve("/again.mp4", "video/mp4", bytes(500));
        AssetInfo first = fetch(url).assetInfos.get(0);
        Outcome outcome = new Outcome();
        // A second fetch of the same url.
        AssetInfo again = fetch(outcome, url).assetInfos.get(0);

        assertTrue(outcome.loaded);
        // It comes from the cache, points to the same file, and the server saw only one request.
        assertTrue(again.fromCache);
        assertEquals(first.filePath, again.filePath);
        assertEquals(1, hits("/again.mp4"));
    }

    @Test
    public void eachRejectionFailsItsGroupWithItsErrorCode() throws Exception {
        // With no retries, each rejection is final at its first attempt. Paused, the loop does
        // not take up a new entry first: with no retries left it would end it with code 11.
        store.pause();
        configure(config -> {
            config.assetCacheConfig.maxRetries = 0;
            config.assetFetchSettings.maxAssetSize = 1000;
        });
        // Sent chunked, so 3000 bytes exceed the 1000-byte limit with no declared length to show
        // it.
        String streamed = serve("/streamed.mp4", hit -> 200, "video/mp4", bytes(3000), true);
        // Expected errorCode per url: 6 for a content type outside allowedContentTypes, 7 for a
        // body over maxAssetSize whether declared or streamed, 4 for a 404, and 3 for an empty
        // url.
        Map<String, Integer> codes = Map.of(
                serve("/page.txt", "text/plain", bytes(10)), 6,
                serve("/declared.mp4", "video/mp4", bytes(3000)), 7,
                streamed, 7,
                serve("/missing.mp4", hit -> 404, "text/html", bytes(10), false), 4,
                "", 3);
        // Map.of has no fixed iteration order; each case stands alone because the loop waits for
        // its row to go before starting the next.
        for (Map.Entry<String, Integer> expected : codes.entrySet()) {
            Outcome outcome = new Outcome();
            AssetGroup group = fetch(outcome, expected.getKey());
            assertFalse(expected.getKey(), outcome.loaded);
            assertEquals(expected.getKey(), expected.getValue().intValue(), group.assetInfos.get(0).errorCode);
            // The entry is removed just after the group hears of the failure.
            idleUntil(() -> AssetCache.findByUrl(expected.getKey()) == null);
        }
        // The oversized streamed body leaves no file behind.
        assertFalse(AssetFiles.getCacheFile(streamed).exists());
    }

    @Test
    public void startFetchingRetriesPendingAssetsUntilTheirRetriesAreSpent() throws Exception {
        configure(config -> {
            // A 1 s interval and two retries allow three attempts in all per url.
            config.assetCacheConfig.retryInterval = 1;
            config.assetCacheConfig.maxRetries = 2;
        });
        byte[] body = bytes(800);
        // flaky fails on hits 1 and 2 and succeeds on hit 3, so it needs both retries; broken
        // fails every time.
        String flaky = serve("/flaky.mp4", hit -> hit < 3 ? 500 : 200, "video/mp4", body, false);
        String broken = serve("/broken.mp4", hit -> 500, "video/mp4", body, false);
        // Paused, a failed first attempt leaves the asset pending with its retries.
        store.pause();
        Outcome flakyOutcome = new Outcome();
        Outcome brokenOutcome = new Outcome();
        store.fetchGroup(new AssetGroup(Collections.singleton(new AssetEntry(flaky, 1)), flakyOutcome));
        AssetGroup brokenGroup = new AssetGroup(Collections.singleton(new AssetEntry(broken, 1)), brokenOutcome);
        store.fetchGroup(brokenGroup);
        idleUntil(() -> tried(flaky) && tried(broken));
        // After one attempt each, flaky has one hit and still has both retries, and both rows are
        // still pending.
        assertEquals(1, hits("/flaky.mp4"));
        assertEquals(2, AssetCache.findByUrl(flaky).retryCount);
        assertEquals(2, store.cache.getPendingAssets().size());

        // Restarting the loop takes up the pending rows.
        store.startFetching();
        idleUntil(() -> flakyOutcome.loaded != null && brokenOutcome.loaded != null);
        assertTrue(flakyOutcome.loaded);
        assertArrayEquals(body, Files.readAllBytes(new File(AssetCache.findByUrl(flaky).filePath).toPath()));
        assertFalse(brokenOutcome.loaded);
        // broken ends with code 11 after three hits: the first attempt plus two retries.
        assertEquals(11, brokenGroup.assetInfos.get(0).errorCode);
        assertEquals(3, hits("/broken.mp4"));
        idleUntil(() -> AssetCache.findByUrl(broken) == null);
    }

    @Test
    public void pauseStopsTheLoopUntilStartFetching() throws Exception {
        configure(config -> {
            config.assetCacheConfig.retryInterval = 1;
            // 100 retries, so the url does not run out of retries during the test.
            config.assetCacheConfig.maxRetries = 100;
        });
        String url = serve("/down.mp4", hit -> 500, "video/mp4", bytes(10), false);
        store.fetchGroup(new AssetGroup(Collections.singleton(new AssetEntry(url, 1)), new Outcome()));
        // Two hits show that the loop is retrying.
        idleUntil(() -> hits("/down.mp4") >= 2);
        store.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The count taken after pausing must stay the same while paused.
        int seen = hits("/down.mp4");
        // Attempts are spaced by retryInterval in wall-clock time: wait out more than two.
        long until = System.currentTimeMillis() + 2500;
        idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals(seen, hits("/down.mp4"));

        store.startFetching();
        // Resuming brings new hits.
        idleUntil(() -> hits("/down.mp4") > seen);
    }

    @Test
    public void offlineTheGroupFailsAndTheAssetDownloadsWhenTheNetworkReturns() throws Exception {
        configure(config -> config.assetCacheConfig.retryInterval = 1);
        ConnectivityManager manager = (ConnectivityManager) AssetFiles.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, ConnectivityUtils.isConnected reports offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        String url = serve("/later.mp4", "video/mp4", bytes(600));
        Outcome outcome = new Outcome();
        // Offline, the group fails with code 8 and no request is made, but the url stays pending.
        AssetGroup group = fetch(outcome, url);

        assertFalse(outcome.loaded);
        assertEquals(8, group.assetInfos.get(0).errorCode);
        assertEquals(url, store.cache.getPendingAssets().get(0).url);
        assertEquals(0, hits("/later.mp4"));
        // Waits until a network callback is registered, so something is listening for the network
        // to return.
        idleUntil(() -> !shadowOf(manager).getNetworkCallbacks().isEmpty());

        // Restores the network and sends the connectivity broadcast; the pending asset then
        // downloads.
        shadowOf(manager).setActiveNetworkInfo(online);
        AssetFiles.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> AssetCache.findByUrl(url).isReady());
    }

    @Test
    public void cleanupRemovesExpiredThenOldestAssetsThenStrayFiles() throws Exception {
        // A 250-byte cap with four 100-byte files: dropping the expired one leaves 300, still over
        // the cap, so the oldest goes too, leaving 200.
        configure(config -> config.assetCacheConfig.maxCacheSize = 250);
        // Its path contains expired, so serve marks it max-age=0.
        String expired = serve("/expired.mp4", "video/mp4", bytes(100));
        String oldest = serve("/oldest.mp4", "video/mp4", bytes(100));
        String older = serve("/older.mp4", "video/mp4", bytes(100));
        String newest = serve("/newest.mp4", "video/mp4", bytes(100));
        for (String url : new String[]{expired, oldest, older, newest}) {
            fetch(url);
            // Spaced 5 ms apart so that creationTimes differ and oldest, older, newest keep that
            // order.
            Thread.sleep(5);
        }
        // A file in the cache folder with no row behind it.
        File stray = new File(AssetFiles.getCacheDir(AssetFiles.getContext()), "stray");
        assertTrue(stray.createNewFile());
        File expiredFile = new File(AssetCache.findByUrl(expired).filePath);
        File oldestFile = new File(AssetCache.findByUrl(oldest).filePath);

        // The expired and oldest rows and files go, the stray file goes too, and the two newer
        // assets stay ready.
        store.cleanup();
        assertNull(AssetCache.findByUrl(expired));
        assertNull(AssetCache.findByUrl(oldest));
        assertFalse(expiredFile.exists() || oldestFile.exists() || stray.exists());
        assertTrue(AssetCache.findByUrl(older).isReady());
        assertTrue(AssetCache.findByUrl(newest).isReady());
    }

    @Test
    public void aNewConfigLimitsLaterFetches() throws Exception {
        String before = serve("/before.mp4", "video/mp4", bytes(2000));
        String after = serve("/after.mp4", "video/mp4", bytes(2000));
        Outcome loaded = new Outcome();
        // Under the default 10 MiB limit the 2000-byte file loads.
        fetch(loaded, before);
        assertTrue(loaded.loaded);

        // The new config reaches the store through setConfig; 2000 bytes now exceeds the 1000-byte
        // limit.
        configure(config -> config.assetFetchSettings.maxAssetSize = 1000);
        Outcome rejected = new Outcome();
        AssetGroup group = fetch(rejected, after);
        assertFalse(rejected.loaded);
        // Code 7, the same as for a declared oversized body above.
        assertEquals(7, group.assetInfos.get(0).errorCode);
    }
}
