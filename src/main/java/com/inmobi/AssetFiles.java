/*
 * Static holder of the application context and account id set by init, plus the folder and file
 * names of cached assets. init must run first, or getCacheFile and every caller of getContext get
 * null.
 */
package com.inmobi;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The app's context and account, and the folder where asset files are cached.
 */
public final class AssetFiles {
    private static Context context;
    private static String accountId;

    /** Called once by the app before the asset store is used. */
    public static void init(Context appContext, String account) {
        // The application context is kept rather than the caller's, so holding it statically keeps
        // no activity alive.
        context = appContext.getApplicationContext();
        accountId = account;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAccountId() {
        return accountId;
    }

    public static File getCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "assets");
        dir.mkdirs();
        return dir;
    }

    /** The cache file of a url, named by a UUID derived from the url. */
    public static File getCacheFile(String url) {
        // nameUUIDFromBytes is deterministic, so the same url maps to the same file on every run.
        return new File(getCacheDir(context),
                UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
