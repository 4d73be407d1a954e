/*
 * Plain public fields with defaults for the asset store: cache limits (retries, retry spacing,
 * lifetime, total size) and per-fetch limits (asset size, content types). A new instance carries
 * these defaults, and ConfigLoader.getConfig creates one for the "ads" type when none has been
 * set.
 */
package com.inmobi;

import java.util.Arrays;
import java.util.List;

/**
 * The "ads" config: limits of the asset cache and of each asset fetch.
 */
public class AdConfig extends AdConfigBase {
    public Config assetCacheConfig = new Config();
    public Settings assetFetchSettings = new Settings();

    public static class Config {
        public int maxRetries = 3;
        /** Seconds between two attempts on one asset. */
        public int retryInterval = 60;
        /** Seconds an asset stays in the cache. */
        public long timeToLive = 3 * 24 * 3600L;
        /** Bytes. */
        public long maxCacheSize = 100L * 1024 * 1024;
    }

    public static class Settings {
        /** Bytes. */
        public long maxAssetSize = 10L * 1024 * 1024;
        /**
         * Arrays.asList gives a fixed-size list: elements can be replaced, but add and remove
         * throw UnsupportedOperationException.
         */
        public List<String> allowedContentTypes = Arrays.asList(
                "image/jpeg", "image/png", "image/gif", "image/webp",
                "video/mp4", "video/webm", "audio/mpeg", "audio/mp4",
                "text/html", "text/css", "text/javascript", "application/javascript");
    }
}
