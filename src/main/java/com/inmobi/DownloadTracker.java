/*
 * Pairs a FetchListener with one download and offers two static helpers: a debug log line with the
 * bytes and elapsed time, and a JSON summary of a finished download.
 */
package com.inmobi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Carries the listener of one download, and logs and describes downloads.
 */
public final class DownloadTracker {
    private static final String TAG = DownloadTracker.class.getSimpleName();
    public final FetchListener listener;

    public DownloadTracker(FetchListener listener) {
        this.listener = listener;
    }

    public static void logDownload(long startTime, long bytes, long endTime) {
        // Elapsed time is endTime minus startTime; for example, start 1000 and end 1250 logs 250
        // ms.
        Log.d(TAG, "Downloaded " + bytes + " bytes in " + (endTime - startTime) + " ms");
    }

    /** The url, the file's size in bytes, and the download's start and end. */
    public static JSONObject createDetails(AssetInfo assetInfo, File file, long startTime, long endTime) {
        JSONObject details = new JSONObject();
        try {
            details.put("url", assetInfo.url);
            // The size is read from disk when the details are built, and is 0 if the file does not
            // exist.
            details.put("size", file.length());
            details.put("start", startTime);
            details.put("end", endTime);
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned.
            ErrorReporter.getInstance().report(new ErrorEvent(e));
        }
        return details;
    }
}
