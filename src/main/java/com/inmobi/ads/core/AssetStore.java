/*
 * Keeps a disk cache of ad assets and downloads them, either as groups requested by callers or one
 * at a time from the cache's pending list. fetchGroup prefetches image entries through Picasso and
 * waits on a latch, then queues the other entries on a single-thread executor that calls
 * fetchAsset. Every outcome flows into finishAsset, which records loads and failures in each
 * registered group and fires group callbacks. The background path runs on a HandlerThread whose
 * FetchHandler steps through messages 1 to 4, picking the next pending asset, waiting out the
 * retry interval and counting down retries. startFetching, pause, stopFetching and the
 * connectivity listener share the fetching and paused flags and LOCK to start or tear down that
 * thread, and cleanup evicts expired and excess files under the same lock.
 */
package com.inmobi.ads.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.inmobi.AssetCache;
import com.inmobi.AssetEntry;
import com.inmobi.AdConfig;
import com.inmobi.AdConfigBase;
import com.inmobi.AssetFiles;
import com.inmobi.AssetGroup;
import com.inmobi.AssetInfo;
import com.inmobi.ConfigLoader;
import com.inmobi.ConnectivityMonitor;
import com.inmobi.ConnectivityUtils;
import com.inmobi.DownloadTracker;
import com.inmobi.ErrorEvent;
import com.inmobi.ErrorReporter;
import com.inmobi.FetchListener;
import com.inmobi.GroupCallback;
import com.inmobi.ImageLoader;
import com.inmobi.ResponseInfo;
import com.squareup.picasso.Callback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AssetStore handles the creation, deletion and write/read access to the filesystem cache
 * of ad assets.
 */

public final class AssetStore implements ConfigLoader.ConfigListener {
    static final String TAG = AssetStore.class.getSimpleName();
    /**
     * Class-wide monitor held by startFetching, stopFetching and cleanup, so building or quitting
     * the handler thread never interleaves with a cleanup pass.
     */
    private static final Object LOCK = new Object();
    /**
     * Cached pool, so each fetchGroup call gets its own thread; that thread may block for a long
     * time on the image latch.
     */
    public ExecutorService downloadExecutor;
    /**
     * A single thread, so downloads queued by fetchGroup run one after another rather than in
     * parallel.
     */
    ExecutorService fetchExecutor;
    /**
     * Replaced by onConfigChanged; supplies maxRetries, timeToLive, retryInterval and maxCacheSize
     * to the fetch, refresh and cleanup paths.
     */
    AdConfig.Config config;
    AssetCache cache;
    /**
     * Supplies maxAssetSize and allowedContentTypes to fetchAsset.
     */
    private AdConfig.Settings settings;
    /**
     * Groups added by fetchGroup that have not yet completed or failed; read and changed only
     * inside synchronized methods.
     */
    private List<AssetGroup> groups;
    private FetchHandler handler;
    private HandlerThread handlerThread;
    /**
     * True while the handler loop runs; compareAndSet in startFetching lets only one caller start
     * it, and stopFetching resets it.
     */
    private AtomicBoolean fetching;
    /**
     * Set by pause and cleared by startFetching; fetch callbacks and the connectivity listener
     * check it before restarting the loop.
     */
    private AtomicBoolean paused;
    /**
     * Urls with a download in progress; putIfAbsent in fetchAsset rejects a second concurrent
     * fetch of the same url, and stopFetching clears every claim at once.
     */
    private ConcurrentHashMap<String, AssetInfo> pendingAssets;
    private ConnectivityMonitor.Listener connectivityListener;
    /**
     * Listener for downloads started from fetchGroup; unlike the handler's listener it never
     * decrements retryCount, and after either outcome it restarts the background loop unless
     * paused.
     */
    final FetchListener fetchListener = new FetchListener() {
        @Override
        public final void onFetchSuccess(@NonNull ResponseInfo responseInfo, @NonNull String filePath,
                                         @NonNull AssetInfo assetInfo) {
            // Rebuilds the entry from the response with the current maxRetries and timeToLive,
            // then carries over the timing data fetchAsset stored on the input AssetInfo.
            AssetInfo downloaded = new AssetInfo.Builder()
                    .withResponse(assetInfo.url, filePath, responseInfo, AssetStore.this.config.maxRetries,
                            AssetStore.this.config.timeToLive).build();
            AssetStore.this.cache.update(downloaded);
            downloaded.downloadDetails = assetInfo.downloadDetails;
            downloaded.downloadTime = assetInfo.downloadTime;
            AssetStore.this.finishAsset(downloaded, true);
            try {
                if (!AssetStore.this.paused.get()) {
                    AssetStore.this.startFetching();
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(new ErrorEvent(e));
            }
        }

        @Override
        public final void onFetchFailure(@NonNull AssetInfo assetInfo) {
            AssetStore.this.removePending(assetInfo.url);
            // With no retries left the asset fails its groups and leaves the cache; otherwise only
            // the attempt time is stored, so the handler's retryInterval wait starts from now.
            if (assetInfo.retryCount <= 0) {
                AssetStore.this.finishAsset(assetInfo, false);
                AssetStore.this.cache.remove(assetInfo);
            } else {
                assetInfo.lastAttemptTime = System.currentTimeMillis();
                AssetStore.this.cache.update(assetInfo);
                // Offline failures fail the groups at once, while the entry stays in the cache for
                // a later retry.
                if (!ConnectivityUtils.isConnected()) {
                    AssetStore.this.finishAsset(assetInfo, false);
                }
            }
            // Exceptions from restarting are reported here rather than thrown back into the
            // download thread.
            try {
                if (!AssetStore.this.paused.get()) {
                    AssetStore.this.startFetching();
                }
            } catch (Exception e) {
                ErrorReporter.getInstance().report(new ErrorEvent(e));
            }
        }
    };

    /**
     * Registers this store as config listener, so later changes arrive through onConfigChanged,
     * and starts the handler thread right away; fetching stays false until startFetching posts the
     * first message.
     */
    private AssetStore() {
        this.groups = new ArrayList<>();
        this.fetching = new AtomicBoolean(false);
        this.paused = new AtomicBoolean(false);
        AdConfig adConfig = (AdConfig) ConfigLoader.getConfig("ads", AssetFiles.getAccountId(), this);
        this.config = adConfig.assetCacheConfig;
        this.settings = adConfig.assetFetchSettings;
        this.cache = AssetCache.getInstance();
        this.downloadExecutor = Executors.newCachedThreadPool();
        this.fetchExecutor = Executors.newFixedThreadPool(1);
        this.handlerThread = new HandlerThread("assetFetcher");
        this.handlerThread.start();
        this.handler = new FetchHandler(this.handlerThread.getLooper(), this);
        // Going online restarts fetching unless paused; going offline quits the handler thread
        // through stopFetching.
        this.connectivityListener = new ConnectivityMonitor.Listener() {
            @Override
            public final void onConnectivityChanged(boolean connected) {
                if (connected) {
                    if (!AssetStore.this.paused.get()) {
                        AssetStore.this.startFetching();
                    }
                } else {
                    AssetStore.this.stopFetching();
                }
            }
        };
        this.pendingAssets = new ConcurrentHashMap<>(2, 0.9f, 2);
    }

    /**
     * Holder idiom: the store is built on the first call, and class initialization makes that
     * construction happen once even across threads.
     */
    public static AssetStore getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Later fetches, refreshes and cleanups read the new values; entries already built keep the
     * retries and expiry they were given.
     */
    @Override
    public final void onConfigChanged(AdConfigBase adConfigBase) {
        this.config = ((AdConfig) adConfigBase).assetCacheConfig;
        this.settings = ((AdConfig) adConfigBase).assetFetchSettings;
    }

    /**
     * Adds one to loadedCount in every group that lists the url, only the first time thanks to
     * loadedUrls; completeGroups compares that count with entries.size().
     */
    private synchronized void markLoaded(String url) {
        for (int i = 0; i < this.groups.size(); i++) {
            AssetGroup assetGroup = this.groups.get(i);
            boolean found = false;
            for (AssetEntry entry : assetGroup.entries) {
                if (entry.url.equals(url)) {
                    found = true;
                    break;
                }
            }
            if (found && !assetGroup.loadedUrls.contains(url)) {
                assetGroup.loadedUrls.add(url);
                assetGroup.loadedCount++;
            }
        }
    }

    /**
     * No duplicate check here: each failure adds one, but failGroups needs only a count above zero
     * to fail the group.
     */
    private synchronized void markFailed(String url) {
        for (int i = 0; i < this.groups.size(); i++) {
            AssetGroup assetGroup = this.groups.get(i);
            boolean found = false;
            for (AssetEntry entry : assetGroup.entries) {
                if (entry.url.equals(url)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                assetGroup.failedCount++;
            }
        }
    }

    /**
     * Attaches the final AssetInfo to every group that lists its url, so group callbacks can read
     * its file path; the contains check relies on AssetInfo equality.
     */
    private synchronized void addToGroups(AssetInfo assetInfo) {
        for (int i = 0; i < this.groups.size(); i++) {
            AssetGroup assetGroup = this.groups.get(i);
            boolean found = false;
            for (AssetEntry entry : assetGroup.entries) {
                if (entry.url.equals(assetInfo.url)) {
                    found = true;
                    break;
                }
            }
            if (found && !assetGroup.assetInfos.contains(assetInfo)) {
                assetGroup.assetInfos.add(assetInfo);
            }
        }
    }

    /**
     * A group already registered is not added again, so calling fetchGroup twice with the same
     * group does not register it twice.
     */
    private synchronized void addGroup(AssetGroup assetGroup) {
        if (!this.groups.contains(assetGroup)) {
            this.groups.add(assetGroup);
        }
    }

    private synchronized void removeGroups(List<AssetGroup> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            this.groups.remove(list.get(i));
        }
    }

    /**
     * Fetches an asset based on the AssetInfo url given
     *
     * @param assetInfo the asset to fetch
     * @param listener  Listener for success/failure callback
     * @return false if the asset is already being fetched
     */
    private boolean fetchAsset(AssetInfo assetInfo, FetchListener listener) {
        // Claims the url first; a concurrent call for the same url returns false without touching
        // the listener, and case 2 of the handler then posts a new check.
        if (this.pendingAssets.putIfAbsent(assetInfo.url, assetInfo) != null) {
            return false;
        }
        DownloadTracker tracker = new DownloadTracker(listener);
        long maxSize = this.settings.maxAssetSize;
        List<String> allowedTypes = this.settings.allowedContentTypes;
        // Offline fails at once with error code 8; the listeners' removePending releases the claim
        // made above.
        if (!ConnectivityUtils.isConnected()) {
            assetInfo.errorCode = 8;
            tracker.listener.onFetchFailure(assetInfo);
        } else if (!assetInfo.url.equals("") && URLUtil.isValidUrl(assetInfo.url)) {
            String[] contentTypes = allowedTypes.toArray(new String[allowedTypes.size()]);
            try {
                long startTime = SystemClock.elapsedRealtime();
                HttpURLConnection connection = (HttpURLConnection) new URL(assetInfo.url).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);
                // The content type is checked only for responses below 400, and the match is exact
                // apart from case, so a header such as "image/png; charset=x" does not match an
                // allowed "image/png".
                if (connection.getResponseCode() < 400) {
                    String contentType = connection.getContentType();
                    boolean allowed = false;
                    for (String type : contentTypes) {
                        if (contentType != null
                                && type.toLowerCase(Locale.ENGLISH).equals(contentType.toLowerCase(Locale.ENGLISH))) {
                            allowed = true;
                            break;
                        }
                    }
                    // A rejected type sets retryCount to 0, so neither listener tries this url
                    // again.
                    if (!allowed) {
                        assetInfo.errorCode = 6;
                        assetInfo.retryCount = 0;
                        connection.disconnect();
                        tracker.listener.onFetchFailure(assetInfo);
                        return true;
                    }
                }
                // getContentLength returns -1 when the length is unknown; such bodies are
                // downloaded and limited by the byte count in the loop instead. Example: maxSize
                // 1000 with a declared length of 1500 skips the download and fails with code 7
                // below.
                long contentLength = connection.getContentLength();
                if (contentLength < 0L || contentLength <= maxSize) {
                    connection.connect();
                    // Any earlier file for this url is deleted before the new body is written.
                    File file = AssetFiles.getCacheFile(assetInfo.url);
                    if (file.exists()) {
                        file.delete();
                    }
                    InputStream inputStream = connection.getInputStream();
                    BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[1024];
                    long totalBytes = 0L;
                    int read;
                    // The loop ends when read returns -1 at end of stream; counting bytes catches
                    // bodies that declared no length.
                    while ((read = inputStream.read(buffer)) > 0) {
                        totalBytes += read;
                        // Example: maxSize 2048 and 1024-byte reads give totals 1024, 2048, 3072;
                        // the third chunk is never written and the download fails with code 7.
                        if (totalBytes > maxSize) {
                            // The body turned out larger than allowed: drop the partial file
                            assetInfo.errorCode = 7;
                            assetInfo.retryCount = 0;
                            try {
                                if (file.exists()) {
                                    file.delete();
                                }
                                connection.disconnect();
                                ConnectivityUtils.closeQuietly(stream);
                            } catch (Exception e) {
                                ErrorReporter.getInstance().report(new ErrorEvent(e));
                            }
                            // The download is logged even when it is rejected for size.
                            DownloadTracker.logDownload(startTime, totalBytes, SystemClock.elapsedRealtime());
                            tracker.listener.onFetchFailure(assetInfo);
                            return true;
                        }
                        stream.write(buffer, 0, read);
                    }
                    stream.flush();
                    connection.disconnect();
                    ConnectivityUtils.closeQuietly(stream);
                    long endTime = SystemClock.elapsedRealtime();
                    DownloadTracker.logDownload(startTime, totalBytes, endTime);
                    ResponseInfo responseInfo = new ResponseInfo();
                    responseInfo.headers = connection.getHeaderFields();
                    // Timing is stored on the input AssetInfo; both listeners copy it onto the
                    // entry they rebuild.
                    assetInfo.downloadDetails = DownloadTracker.createDetails(assetInfo, file, startTime, endTime);
                    assetInfo.downloadTime = endTime - startTime;
                    tracker.listener.onFetchSuccess(responseInfo, file.getAbsolutePath(), assetInfo);
                    return true;
                }
                // Reached when the declared length is larger than maxSize; retries are zeroed as
                // for an oversized body.
                assetInfo.errorCode = 7;
                assetInfo.retryCount = 0;
                connection.disconnect();
                tracker.listener.onFetchFailure(assetInfo);
            } catch (SocketTimeoutException | FileNotFoundException e) {
                // Timeouts and missing resources map to 4, bad urls to 3, protocol and other I/O
                // errors to 8, and anything else to 0; none of these touch retryCount, so the
                // handler can try again.
                assetInfo.errorCode = 4;
                tracker.listener.onFetchFailure(assetInfo);
            } catch (MalformedURLException e) {
                assetInfo.errorCode = 3;
                tracker.listener.onFetchFailure(assetInfo);
            } catch (ProtocolException e) {
                assetInfo.errorCode = 8;
                tracker.listener.onFetchFailure(assetInfo);
            } catch (IOException e) {
                assetInfo.errorCode = 8;
                tracker.listener.onFetchFailure(assetInfo);
            } catch (Exception e) {
                assetInfo.errorCode = 0;
                tracker.listener.onFetchFailure(assetInfo);
            }
        } else {
            assetInfo.errorCode = 3;
            tracker.listener.onFetchFailure(assetInfo);
        }
        return true;
    }

    private void removePending(String url) {
        this.pendingAssets.remove(url);
    }

    /**
     * Records the outcome of an asset fetch in the groups containing the asset and notifies
     * the groups that are complete or failed.
     *
     * @param assetInfo AssetInfo object
     * @param success   if asset is downloaded successfully
     */
    private synchronized void finishAsset(AssetInfo assetInfo, boolean success) {
        // addToGroups runs first so each group holds the AssetInfo before any callback fires; the
        // url claim is released for both outcomes.
        addToGroups(assetInfo);
        removePending(assetInfo.url);
        if (success) {
            markLoaded(assetInfo.url);
            completeGroups();
            return;
        }
        markFailed(assetInfo.url);
        failGroups();
    }

    /**
     * Completes the asset group if all the members have been downloaded.
     */
    private synchronized void completeGroups() {
        // Runs after every success, so any group whose loadedCount equals its entry count
        // completes, not only those listing this url; a group with zero entries completes on the
        // first call.
        List<AssetGroup> completed = new ArrayList<>();
        for (int i = 0; i < this.groups.size(); i++) {
            AssetGroup assetGroup = this.groups.get(i);
            // Groups are collected and removed after the loop so the list is not changed while
            // indexed; a group whose callback throws stays registered and is tried again on the
            // next call.
            if (assetGroup.loadedCount == assetGroup.entries.size()) {
                try {
                    GroupCallback callback = assetGroup.getCallback();
                    if (callback != null) {
                        callback.onGroupLoaded(assetGroup);
                    }
                    completed.add(assetGroup);
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(new ErrorEvent(e));
                }
            }
        }
        removeGroups(completed);
    }

    /**
     * Fails the asset group if any member could not be downloaded.
     */
    private synchronized void failGroups() {
        // A single failure fails the group even while its other entries are still downloading;
        // later results for its urls then find no group to update.
        List<AssetGroup> failed = new ArrayList<>();
        for (int i = 0; i < this.groups.size(); i++) {
            AssetGroup assetGroup = this.groups.get(i);
            if (assetGroup.failedCount > 0) {
                try {
                    GroupCallback callback = assetGroup.getCallback();
                    if (callback != null) {
                        callback.onGroupFailed(assetGroup);
                    }
                    failed.add(assetGroup);
                } catch (Exception e) {
                    ErrorReporter.getInstance().report(new ErrorEvent(e));
                }
            }
        }
        removeGroups(failed);
    }

    /**
     * Starts downloading the pending assets of the disk cache, one asset at a time. If fetching
     * is already in progress then the method returns immediately.
     *
     * Clears a previous pause; without connectivity only the connectivity listener is set up.
     */
    public final void startFetching() {
        // Clearing paused first lets fetch callbacks and the connectivity listener resume the loop
        // even when this call returns early while offline.
        this.paused.set(false);
        // Offline, only the connectivity listener is registered; its onConnectivityChanged(true)
        // calls back into this method.
        if (!ConnectivityUtils.isConnected()) {
            registerConnectivity();
            return;
        }
        synchronized (LOCK) {
            // Only the caller that flips fetching from false to true builds the thread and posts
            // the first message; other callers return at once.
            if (this.fetching.compareAndSet(false, true)) {
                // stopFetching nulls both the thread and the handler, so a restart builds them
                // again here.
                if (this.handlerThread == null) {
                    this.handlerThread = new HandlerThread("assetFetcher");
                    this.handlerThread.start();
                }
                if (this.handler == null) {
                    this.handler = new FetchHandler(this.handlerThread.getLooper(), this);
                }
                // With nothing pending, stopFetching resets the flag and quits the thread that was
                // just ensured.
                if (this.cache.getPendingAssets().isEmpty()) {
                    stopFetching();
                    return;
                }
                registerConnectivity();
                unregisterConnectivity();
                // Message 1 picks the next pending asset and starts the self-posting loop.
                this.handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * This method is used to pause the pending asset fetches until it is resumed via a
     * {@link #startFetching()} call
     */
    public final void pause() {
        // Setting paused before stopping keeps in-flight fetch callbacks from restarting the loop;
        // downloads already running on the executors are not cancelled.
        this.paused.set(true);
        stopFetching();
    }

    /**
     * Cleans up:
     * 1. Expired assets.
     * 2. The oldest assets while the cache is larger than its maximum size.
     * 3. Files in the cache directory that belong to none of the assets listed at the start.
     */
    public final void cleanup() {
        // Holding LOCK keeps startFetching and stopFetching out while files are deleted.
        synchronized (LOCK) {
            List<AssetInfo> assets = this.cache.getAllAssets();
            if (assets.isEmpty()) {
                return;
            }
            // Expiry compares wall-clock milliseconds with each entry's expiryTime.
            for (AssetInfo assetInfo : assets) {
                if (System.currentTimeMillis() > assetInfo.expiryTime) {
                    deleteAsset(assetInfo);
                }
            }
            // Each pass sums the current file sizes and deletes one oldest asset until the total
            // fits. Example: files of 400, 300 and 500 bytes with maxCacheSize 1000 total 1200, so
            // the oldest goes; if it was the 400-byte file the total drops to 800 and the loop
            // ends.
            while (true) {
                List<AssetInfo> currentAssets = this.cache.getAllAssets();
                long totalSize = 0;
                for (AssetInfo assetInfo : currentAssets) {
                    totalSize += new File(assetInfo.filePath).length();
                }
                if (totalSize <= this.config.maxCacheSize) {
                    break;
                }
                AssetInfo oldest = this.cache.getOldestAsset();
                // Stopping when no oldest asset is returned keeps the loop from spinning when the
                // total cannot shrink further.
                if (oldest == null) {
                    break;
                }
                deleteAsset(oldest);
            }
            // Deletes every file in the cache directory whose path matches none of the entries
            // read at the start of cleanup.
            File cacheDir = AssetFiles.getCacheDir(AssetFiles.getContext());
            if (cacheDir.exists()) {
                File[] listFiles = cacheDir.listFiles();
                if (listFiles != null) {
                    for (File file : listFiles) {
                        boolean found = false;
                        for (AssetInfo assetInfo : assets) {
                            if (file.getAbsolutePath().equals(assetInfo.filePath)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the cache record, then the file if it still exists on disk.
     */
    private static void deleteAsset(AssetInfo assetInfo) {
        AssetCache.remove(assetInfo);
        File file = new File(assetInfo.filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Uses an ExecutorService to asynchronously fetch all the assets belonging to
     * the same group.
     *
     * @param assetGroup Group to be fetched together
     */
    public final void fetchGroup(final AssetGroup assetGroup) {
        // Runs on downloadExecutor, so the caller returns at once and the group's callback fires
        // later from a worker thread.
        this.downloadExecutor.execute(new Runnable() {
            public final void run() {
                AssetStore.this.addGroup(assetGroup);
                final List<String> imageUrls = new ArrayList<>();
                final List<String> otherUrls = new ArrayList<>();
                // Images (type 2) are prefetched through Picasso, everything else through the cache
                for (AssetEntry entry : assetGroup.entries) {
                    // Blank urls go with the non-image entries, where fetchAsset rejects them as
                    // invalid.
                    if (entry.url.trim().length() <= 0 || entry.type != 2) {
                        otherUrls.add(entry.url);
                    } else {
                        imageUrls.add(entry.url);
                    }
                }
                // The latch is sized to the image count and each image counts it down once,
                // through PicassoCallback or, if starting the load throws, through the catch
                // below.
                CountDownLatch countDownLatch = new CountDownLatch(imageUrls.size());
                for (final String imageUrl : imageUrls) {
                    try {
                        ImageLoader.getPicasso(AssetFiles.getContext()).load(imageUrl)
                                .fetch(new PicassoCallback(countDownLatch, imageUrl));
                    } catch (Exception e) {
                        countDownLatch.countDown();
                    }
                }
                try {
                    // Blocks this pool thread until every image has reported; an interrupt ends
                    // the wait early and the method carries on.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                }
                // Groups holding only images complete or fail here; with no images the latch
                // starts at zero and this runs immediately.
                AssetStore.this.completeGroups();
                AssetStore.this.failGroups();
                for (final String url : otherUrls) {
                    // Entries that are missing or not ready are inserted if absent and queued on
                    // fetchExecutor; ready ones are refreshed directly and count as loaded.
                    AssetInfo cached = AssetCache.findByUrl(url);
                    if (cached == null || !cached.isReady()) {
                        AssetInfo created = new AssetInfo.Builder()
                                .withUrl(url, AssetStore.this.config.maxRetries, AssetStore.this.config.timeToLive)
                                .build();
                        // Checks again so an entry added since the first lookup is not inserted
                        // twice.
                        if (AssetCache.findByUrl(url) == null) {
                            AssetStore.this.cache.insert(created);
                        }
                        AssetStore.this.fetchExecutor.execute(new Runnable() {
                            @Override
                            public final void run() {
                                // Reads the cache again on the fetch thread, since the asset may
                                // have finished downloading while this task waited in the queue.
                                AssetInfo stored = AssetStore.this.cache.findByUrl(url);
                                if (stored != null) {
                                    if (stored.isReady()) {
                                        AssetStore.this.refreshAsset(stored);
                                    } else {
                                        AssetStore.this.fetchAsset(stored, AssetStore.this.fetchListener);
                                    }
                                }
                            }
                        });
                    } else {
                        AssetStore.this.refreshAsset(cached);
                    }
                }
            }
        });
    }

    /**
     * Refreshes an asset that is already available in the cache.
     *
     * @param assetInfo assetInfo to refresh
     */
    private void refreshAsset(AssetInfo assetInfo) {
        // The new expiry keeps the old lifetime window, now plus the gap between expiryTime and
        // lastAttemptTime, capped at now plus timeToLive seconds. Example: a 5000 ms window with
        // timeToLive 3 gives now plus 3000 ms.
        File file = new File(assetInfo.filePath);
        long expiryTime = Math.min(System.currentTimeMillis() + (assetInfo.expiryTime - assetInfo.lastAttemptTime),
                System.currentTimeMillis() + 1000L * this.config.timeToLive);
        AssetInfo.Builder builder = new AssetInfo.Builder();
        builder.url = assetInfo.url;
        builder.filePath = assetInfo.filePath;
        builder.maxRetries = this.config.maxRetries;
        builder.expiryTime = expiryTime;
        builder.creationTime = assetInfo.creationTime;
        AssetInfo refreshed = builder.build();
        // Stamped after build so the next refresh measures its window from this moment.
        refreshed.lastAttemptTime = System.currentTimeMillis();
        this.cache.update(refreshed);
        refreshed.downloadDetails = DownloadTracker.createDetails(assetInfo, file,
                assetInfo.lastAttemptTime, assetInfo.lastAttemptTime);
        // Marks the entry as served from disk rather than downloaded before the groups are
        // notified.
        refreshed.fromCache = true;
        finishAsset(refreshed, true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void registerConnectivity() {
        // Listens for the connectivity broadcast and, on API 23 and above, for a network callback
        // as well.
        ConnectivityMonitor.getInstance().register(this.connectivityListener, "android.net.conn.CONNECTIVITY_CHANGE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityMonitor.getInstance().registerNetworkCallback(this.connectivityListener);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void unregisterConnectivity() {
        ConnectivityMonitor.getInstance()
                .unregister("android.net.conn.CONNECTIVITY_CHANGE", this.connectivityListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityMonitor.getInstance().unregisterNetworkCallback(this.connectivityListener);
        }
    }

    /**
     * Clears all url claims, so a download still in flight can be claimed again by a new loop;
     * quitting the looper drops any queued and delayed messages, and the next startFetching builds
     * a fresh thread.
     */
    private void stopFetching() {
        synchronized (LOCK) {
            this.fetching.set(false);
            this.pendingAssets.clear();
            if (this.handlerThread != null) {
                this.handlerThread.getLooper().quit();
                this.handlerThread.interrupt();
                this.handlerThread = null;
                this.handler = null;
            }
        }
    }

    /**
     * Singleton
     */
    private static final class SingletonHolder {
        static final AssetStore instance = new AssetStore();
    }

    /**
     * Reports Picasso's outcome to the groups, marking the url loaded or failed, then releases one
     * count of the latch that fetchGroup waits on.
     */
    class PicassoCallback implements Callback {
        private CountDownLatch latch;
        private String url;

        PicassoCallback(CountDownLatch countDownLatch, String url) {
            this.latch = countDownLatch;
            this.url = url;
        }

        public void onSuccess() {
            AssetStore.this.markLoaded(this.url);
            this.latch.countDown();
        }

        public void onError() {
            AssetStore.this.markFailed(this.url);
            this.latch.countDown();
        }
    }

    /**
     * Fetches the pending assets of the cache one at a time.
     * Messages: 1 checks for the next asset, 2 fetches the asset with the given url,
     * 3 schedules a check, 4 removes the given asset from the cache.
     */
    static final class FetchHandler extends Handler {
        /**
         * Listener for downloads the handler starts; each outcome posts the next message so the
         * loop keeps running.
         */
        private final FetchListener listener;
        /**
         * Weak reference: once the store is collected, messages and callbacks do nothing.
         */
        private WeakReference<AssetStore> storeRef;

        FetchHandler(@NonNull Looper looper, @NonNull AssetStore assetStore) {
            super(looper);
            this.storeRef = new WeakReference<>(assetStore);
            this.listener = new FetchListener() {

                /**
                 * Completes the fetch lifecycle of the asset.
                 *
                 * @param assetInfo the {@link AssetInfo} that was successfully
                 *                  downloaded
                 */
                @Override
                public final void onFetchSuccess(ResponseInfo responseInfo, String filePath, AssetInfo assetInfo) {
                    AssetStore assetStore = FetchHandler.this.storeRef.get();
                    if (assetStore != null) {
                        AssetInfo downloaded = new AssetInfo.Builder()
                                .withResponse(assetInfo.url, filePath, responseInfo, assetStore.config.maxRetries,
                                        assetStore.config.timeToLive).build();
                        assetStore.cache.update(downloaded);
                        downloaded.downloadDetails = assetInfo.downloadDetails;
                        downloaded.downloadTime = assetInfo.downloadTime;
                        assetStore.finishAsset(downloaded, true);
                        FetchHandler.this.scheduleNext();
                        return;
                    }
                }

                /**
                 * Schedules another attempt while retries are left.
                 *
                 * Otherwise marks the asset as failed and deletes the entry
                 *
                 * @param assetInfo the {@link AssetInfo} that could not
                 * be downloaded
                 */
                @Override
                public final void onFetchFailure(AssetInfo assetInfo) {
                    AssetStore assetStore = FetchHandler.this.storeRef.get();
                    if (assetStore != null) {
                        assetStore.removePending(assetInfo.url);
                        // Each failure with retries left decrements retryCount and stamps the
                        // attempt time, and message 1 then waits retryInterval before the next
                        // try. Example: retryCount 2 fails twice down to 0, and case 2 then fails
                        // the asset with code 11 without downloading.
                        if (assetInfo.retryCount > 0) {
                            assetInfo.retryCount--;
                            assetInfo.lastAttemptTime = System.currentTimeMillis();
                            assetStore.cache.update(assetInfo);
                            FetchHandler.this.scheduleCheck();
                            return;
                        }
                        // No retries left: the groups fail and message 4 removes the entry from
                        // the cache.
                        assetStore.finishAsset(assetInfo, false);
                        FetchHandler.this.scheduleDelete(assetInfo);
                        return;
                    }
                }
            };
        }

        /**
         * Each message does one step and posts the next one, so one asset is handled at a time.
         */
        public final void handleMessage(Message message) {
            try {
                AssetStore assetStore = this.storeRef.get();
                switch (message.what) {
                    case 1:
                        if (assetStore != null) {
                            // Falls back to loading the ads config when the store has none set.
                            AdConfig.Config config = assetStore.config;
                            if (config == null) {
                                config = ((AdConfig) ConfigLoader
                                        .getConfig("ads", AssetFiles.getAccountId(), null)).assetCacheConfig;
                            }
                            List<AssetInfo> pending = assetStore.cache.getPendingAssets();
                            if (pending.size() <= 0) {
                                assetStore.stopFetching();
                                return;
                            }
                            // Picks the first pending asset that is not already downloading; if
                            // all of them are, the first one is kept and the checks below wait.
                            AssetInfo selected = pending.get(0);
                            Iterator<AssetInfo> it = pending.iterator();
                            while (it.hasNext()) {
                                AssetInfo candidate = it.next();
                                if (!assetStore.pendingAssets.containsKey(candidate.url)) {
                                    selected = candidate;
                                    break;
                                }
                            }
                            Message retry = Message.obtain();
                            retry.what = 1;
                            long elapsed = System.currentTimeMillis() - selected.lastAttemptTime;
                            try {
                                // retryInterval is in seconds. Example: an interval of 60 with the
                                // last attempt 20 s ago posts the check again after 40000 ms.
                                if (elapsed < config.retryInterval * 1000) {
                                    sendMessageDelayed(retry, config.retryInterval * 1000 - elapsed);
                                    return;
                                } else if (assetStore.pendingAssets.containsKey(selected.url)) {
                                    sendMessageDelayed(retry, config.retryInterval * 1000);
                                    return;
                                } else {
                                    Message fetch = Message.obtain();
                                    fetch.what = 2;
                                    fetch.obj = selected.url;
                                    sendMessage(fetch);
                                    return;
                                }
                            } catch (Exception e) {
                                return;
                            }
                        } else {
                            return;
                        }
                    case 2:
                        if (assetStore != null) {
                            String url = (String) message.obj;
                            // Looks the url up again because the asset may have been removed or
                            // finished since message 1 chose it.
                            AssetInfo assetInfo = assetStore.cache.getByUrl(url);
                            if (assetInfo == null) {
                                scheduleCheck();
                                return;
                            } else if (!assetInfo.isReady()) {
                                AdConfig.Config currentConfig = assetStore.config;
                                // A not-ready asset with no retries left fails with code 11 and is
                                // removed through message 4.
                                if (assetInfo.retryCount == 0) {
                                    assetInfo.errorCode = 11;
                                    assetStore.finishAsset(assetInfo, false);
                                    scheduleDelete(assetInfo);
                                    return;
                                } else if (!ConnectivityUtils.isConnected()) {
                                    assetStore.finishAsset(assetInfo, false);
                                    assetStore.stopFetching();
                                    return;
                                } else if (assetStore.fetchAsset(assetInfo, this.listener)) {
                                    return;
                                } else {
                                    scheduleCheck();
                                    return;
                                }
                            } else {
                                // Already on disk, so it counts as loaded for any waiting group.
                                scheduleNext();
                                assetStore.finishAsset(assetInfo, true);
                                return;
                            }
                        } else {
                            return;
                        }
                    // Message 3 only turns into a check, giving other queued messages a turn
                    // first.
                    case 3:
                        scheduleCheck();
                        return;
                    // Removes the failed asset, then falls through to post a check.
                    case 4:
                        if (assetStore != null) {
                            AssetInfo expired = (AssetInfo) message.obj;
                            assetStore.cache.remove(expired);
                            break;
                        }
                        break;
                    default:
                        return;
                }
                scheduleCheck();
                return;
            } catch (Exception e) {
                ErrorReporter.getInstance().report(new ErrorEvent(e));
            }
        }

        /**
         * Posts message 4 carrying the AssetInfo itself, so removal happens on the handler thread
         * after the current step.
         */
        private void scheduleDelete(AssetInfo assetInfo) {
            try {
                Message delete = Message.obtain();
                delete.what = 4;
                delete.obj = assetInfo;
                sendMessage(delete);
            } catch (Exception e) {
            }
        }

        /**
         * Schedules the next asset to be downloaded from cache
         */
        private void scheduleNext() {
            try {
                sendEmptyMessage(3);
            } catch (Exception e) {
            }
        }

        /**
         * Schedules an asset check
         */
        private void scheduleCheck() {
            try {
                sendEmptyMessage(1);
            } catch (Exception e) {
            }
        }
    }
}
