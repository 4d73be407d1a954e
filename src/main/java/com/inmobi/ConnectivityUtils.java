/*
 * Helpers over the system ConnectivityManager, reached through the context stored by
 * AssetFiles.init, plus a close that swallows IOException.
 */
package com.inmobi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.IOException;

/**
 * Network state and stream helpers.
 */
public final class ConnectivityUtils {

    static ConnectivityManager connectivityManager() {
        // Looked up on each call rather than kept.
        return (ConnectivityManager) AssetFiles.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager().getActiveNetworkInfo();
        // With no active network getActiveNetworkInfo returns null, which counts as offline; the
        // tests set it to null to simulate that.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            // A null argument throws NullPointerException; only IOException is swallowed.
            closeable.close();
        } catch (IOException e) {
        }
    }
}
