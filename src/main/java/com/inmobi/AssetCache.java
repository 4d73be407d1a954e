/*
 * Keeps AssetInfo entries in an SQLite table keyed by url, through one lazily created helper bound
 * to the context stored by AssetFiles.init. Every write maps all columns through values(). Every
 * read goes through query(), which rebuilds AssetInfo objects row by row from a cursor that is
 * always closed. The static helpers reach the database through getInstance, so AssetFiles.init
 * must run before any of them. errorCode, downloadDetails, downloadTime and fromCache have no
 * columns, so they come back at their defaults.
 */
package com.inmobi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache's entries, one row per url in an SQLite table of the app, so that pending assets
 * and their retries outlast a restart. An empty filePath marks an asset not yet downloaded.
 */
public final class AssetCache extends SQLiteOpenHelper {
    private static final String TABLE = "asset";
    private static AssetCache instance;

    private AssetCache(Context context) {
        super(context, "asset_cache.db", null, 1);
    }

    /**
     * Synchronized so that threads racing on the first call share one helper; the database itself
     * opens only on the first getWritableDatabase or getReadableDatabase.
     */
    public static synchronized AssetCache getInstance() {
        if (instance == null) {
            instance = new AssetCache(AssetFiles.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so there is one row per url; filePath is NOT NULL, so a pending
        // entry keeps AssetInfo's default path rather than null.
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, filePath TEXT NOT NULL,"
                + " retryCount INTEGER, lastAttemptTime INTEGER, expiryTime INTEGER, creationTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(AssetInfo assetInfo) {
        // CONFLICT_IGNORE keeps the existing row when the url is already stored, so inserting a
        // known url neither replaces its path or retries nor throws; change a row with update.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values(assetInfo), SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void update(AssetInfo assetInfo) {
        // Rewrites every column of the row with this url; update never inserts, so for a url not
        // in the table nothing changes.
        getWritableDatabase().update(TABLE, values(assetInfo), "url = ?", new String[]{assetInfo.url});
    }

    public static void remove(AssetInfo assetInfo) {
        // Deletes only the row; nothing here touches the cached file on disk.
        getInstance().getWritableDatabase().delete(TABLE, "url = ?", new String[]{assetInfo.url});
    }

    public static AssetInfo findByUrl(String url) {
        // The url is the primary key, so at most one row matches.
        List<AssetInfo> found = query("url = ?", new String[]{url}, null, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public AssetInfo getByUrl(String url) {
        // The same lookup as the static findByUrl, reached through an instance.
        return findByUrl(url);
    }

    /** The assets not yet downloaded, oldest first. */
    public List<AssetInfo> getPendingAssets() {
        // Selects on the filePath value a new AssetInfo starts with, so an entry whose file was
        // written but later lost from disk does not count as pending here, even though isReady is
        // false.
        return query("filePath = ?", new String[]{""}, "creationTime", null);
    }

    public List<AssetInfo> getAllAssets() {
        return query(null, null, null, null);
    }

    public AssetInfo getOldestAsset() {
        // Ascending creationTime with limit 1 yields the earliest-created row, or null on an empty
        // table.
        List<AssetInfo> oldest = query(null, null, "creationTime", "1");
        return oldest.isEmpty() ? null : oldest.get(0);
    }

    private static ContentValues values(AssetInfo assetInfo) {
        ContentValues values = new ContentValues();
        values.put("url", assetInfo.url);
        values.put("filePath", assetInfo.filePath);
        values.put("retryCount", assetInfo.retryCount);
        values.put("lastAttemptTime", assetInfo.lastAttemptTime);
        values.put("expiryTime", assetInfo.expiryTime);
        values.put("creationTime", assetInfo.creationTime);
        return values;
    }

    private static List<AssetInfo> query(String selection, String[] args, String orderBy, String limit) {
        List<AssetInfo> assets = new ArrayList<>();
        // try-with-resources closes the cursor even when a column lookup throws;
        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column instead of
        // returning -1.
        try (Cursor cursor = getInstance().getReadableDatabase()
                .query(TABLE, null, selection, args, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                AssetInfo assetInfo = new AssetInfo();
                assetInfo.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                assetInfo.filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                assetInfo.retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("retryCount"));
                assetInfo.lastAttemptTime = cursor.getLong(cursor.getColumnIndexOrThrow("lastAttemptTime"));
                assetInfo.expiryTime = cursor.getLong(cursor.getColumnIndexOrThrow("expiryTime"));
                assetInfo.creationTime = cursor.getLong(cursor.getColumnIndexOrThrow("creationTime"));
                assets.add(assetInfo);
            }
        }
        return assets;
    }
}
