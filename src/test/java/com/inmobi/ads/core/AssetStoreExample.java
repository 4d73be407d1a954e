/*
 * A manual runner that builds one AssetGroup from comma-separated urls given as system properties.
 * It hands the group to the shared AssetStore and prints each collected AssetInfo when the group
 * ends. Urls under images become type 2 entries and the rest type 1. Empty pieces are skipped, so
 * with neither property set the group is empty. The test thread pumps Robolectric's main looper
 * until the callback counts down the latch.
 */
package com.inmobi.ads.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.inmobi.AssetEntry;
import com.inmobi.AssetFiles;
import com.inmobi.AssetGroup;
import com.inmobi.AssetInfo;
import com.inmobi.GroupCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fetches one group of assets as an app does, with Robolectric as the Android host:
 * mvn -q test -Dtest=AssetStoreExample -Dimages=URL,... -Dassets=URL,...
 */
@RunWith(RobolectricTestRunner.class)
public class AssetStoreExample {

    @Test
    public void fetchGroup() throws InterruptedException {
        // This must come first, because the cache, the file folder and the connectivity code all
        // read the context stored here.
        AssetFiles.init(RuntimeEnvironment.getApplication(), "example");
        Set<AssetEntry> entries = new HashSet<>();
        for (String url : System.getProperty("images", "").split(",")) {
            if (!url.isEmpty()) {
                // Entries are equal by url, so a url listed under both properties keeps type 2,
                // since images are added first.
                entries.add(new AssetEntry(url, 2));
            }
        }
        for (String url : System.getProperty("assets", "").split(",")) {
            if (!url.isEmpty()) {
                entries.add(new AssetEntry(url, 1));
            }
        }
        final CountDownLatch done = new CountDownLatch(1);
        AssetGroup group = new AssetGroup(entries, new GroupCallback() {
            @Override
            public void onGroupLoaded(AssetGroup group) {
                print("loaded", group);
            }

            @Override
            public void onGroupFailed(AssetGroup group) {
                print("failed", group);
            }

            private void print(String outcome, AssetGroup group) {
                System.out.println(outcome);
                for (AssetInfo assetInfo : group.assetInfos) {
                    System.out.println(assetInfo.url + " filePath=" + assetInfo.filePath + " errorCode="
                            + assetInfo.errorCode + " fromCache=" + assetInfo.fromCache
                            + " downloadDetails=" + assetInfo.downloadDetails);
                }
                // Counted down on either outcome, so the wait below ends whether the group loads
                // or fails.
                done.countDown();
            }
        });
        AssetStore.getInstance().fetchGroup(group);
        // Picasso's callbacks and the retry loop's delays wait for the main looper's clock.
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            // Each pass waits 5 ms of real time for the latch, then moves the main looper's clock
            // 100 ms; there is no overall timeout, so a group that never ends keeps this loop
            // running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
