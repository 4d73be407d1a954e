/*
 * Callbacks for one asset fetch: success gets the response headers, the written file's path and
 * the entry; failure gets only the entry.
 */
package com.inmobi;

/**
 * Hears the outcome of one asset fetch.
 */
public interface FetchListener {
    void onFetchSuccess(ResponseInfo responseInfo, String filePath, AssetInfo assetInfo);

    void onFetchFailure(AssetInfo assetInfo);
}
