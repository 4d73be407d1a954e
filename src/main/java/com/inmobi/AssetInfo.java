/*
 * A mutable record for one cached url, with a Builder that sets its times and retry budget.
 * withUrl starts a pending entry. withResponse starts a downloaded one whose lifetime the
 * response's Cache-Control max-age can shorten. build copies maxRetries into retryCount, so
 * retryCount counts retries left, not attempts made. Only url, filePath, retryCount and the three
 * times reach the cache table.
 */
package com.inmobi;

import org.json.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One cached asset: where its file is, its retries left and its times (ms since the epoch).
 */
public final class AssetInfo {
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");
    public String url;
    /** Empty until the asset is downloaded. */
    public String filePath = "";
    public int retryCount;
    public int errorCode;
    public long lastAttemptTime;
    public long expiryTime;
    public long creationTime;
    public JSONObject downloadDetails;
    public long downloadTime;
    public boolean fromCache;

    /** Downloaded, and its file is on disk. */
    public boolean isReady() {
        // A non-empty path is not enough, because the file may have been deleted since; existence
        // is checked again on every call.
        return !this.filePath.isEmpty() && new File(this.filePath).exists();
    }

    public static final class Builder {
        public String url;
        public String filePath = "";
        public int maxRetries;
        public long expiryTime;
        public long creationTime;
        private long lastAttemptTime;

        /** A new entry, never tried, that expires timeToLive seconds from now. */
        public Builder withUrl(String url, int maxRetries, long timeToLive) {
            long now = System.currentTimeMillis();
            this.url = url;
            this.maxRetries = maxRetries;
            this.creationTime = now;
            // Example: timeToLive 60 puts expiryTime 60000 ms after creationTime.
            this.expiryTime = now + 1000L * timeToLive;
            return this;
        }

        /**
         * A downloaded entry, created and tried now, that expires after the shorter of
         * timeToLive and the response's Cache-Control max-age (both in seconds).
         */
        public Builder withResponse(String url, String filePath, ResponseInfo responseInfo, int maxRetries,
                                    long timeToLive) {
            long lifetime = timeToLive;
            // With no headers the lifetime stays timeToLive.
            if (responseInfo.headers != null) {
                for (Map.Entry<String, List<String>> header : responseInfo.headers.entrySet()) {
                    if ("Cache-Control".equalsIgnoreCase(header.getKey())) {
                        for (String value : header.getValue()) {
                            Matcher matcher = MAX_AGE.matcher(value);
                            if (matcher.find()) {
                                // This can only lower the lifetime, and it applies every matching
                                // value of every Cache-Control header, so the smallest wins.
                                // Example: timeToLive 259200 with max-age=0 gives lifetime 0, so
                                // the entry expires at creation. A max-age too large for a long
                                // makes parseLong throw NumberFormatException.
                                lifetime = Math.min(lifetime, Long.parseLong(matcher.group(1)));
                            }
                        }
                    }
                }
            }
            // withUrl resets url, maxRetries and both times, so filePath and lastAttemptTime must
            // be set after it.
            withUrl(url, maxRetries, lifetime);
            this.filePath = filePath;
            // A downloaded entry reads as tried at its creation; withUrl alone leaves
            // lastAttemptTime at 0.
            this.lastAttemptTime = this.creationTime;
            return this;
        }

        public AssetInfo build() {
            AssetInfo assetInfo = new AssetInfo();
            assetInfo.url = this.url;
            assetInfo.filePath = this.filePath;
            assetInfo.retryCount = this.maxRetries;
            assetInfo.expiryTime = this.expiryTime;
            assetInfo.creationTime = this.creationTime;
            assetInfo.lastAttemptTime = this.lastAttemptTime;
            return assetInfo;
        }
    }
}
