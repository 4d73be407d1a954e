/*
 * An asset to fetch, identified by url alone: two entries with the same url but different types
 * are equal, so a HashSet keeps whichever was added first.
 */
package com.inmobi;

/**
 * One asset of a group: its url and type (2 is an image). Entries are equal by url.
 */
public final class AssetEntry {
    public final String url;
    public final int type;

    public AssetEntry(String url, int type) {
        this.url = url;
        this.type = type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AssetEntry && ((AssetEntry) other).url.equals(this.url);
    }

    @Override
    public int hashCode() {
        // A null url makes this throw NullPointerException, so every entry needs a url.
        return this.url.hashCode();
    }
}
