/*
 * Mutable state of one group fetch: the requested entries, the urls and AssetInfo objects
 * collected so far, counts of loaded and failed assets, and the callback to tell when the group
 * ends.
 */
package com.inmobi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Assets fetched together; the callback hears when all loaded or one failed.
 */
public final class AssetGroup {
    public final Set<AssetEntry> entries;
    public final Set<String> loadedUrls = new HashSet<>();
    public final List<AssetInfo> assetInfos = new ArrayList<>();
    public int loadedCount;
    public int failedCount;
    private final GroupCallback callback;

    public AssetGroup(Set<AssetEntry> entries, GroupCallback callback) {
        this.entries = entries;
        this.callback = callback;
    }

    public GroupCallback getCallback() {
        return this.callback;
    }
}
