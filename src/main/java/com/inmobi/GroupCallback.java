/*
 * Callbacks that end a group fetch, each given the same AssetGroup that was fetched.
 */
package com.inmobi;

/**
 * Implemented by the caller of a group fetch.
 */
public interface GroupCallback {
    void onGroupLoaded(AssetGroup group);

    void onGroupFailed(AssetGroup group);
}
