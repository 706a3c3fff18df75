/*
 * Mutable record of one cached track, read and changed under AudioCacheMap's lock, and written and
 * read field by field by AudioCacheSaver and AudioCacheLoader.
 */
package com.velsaza.iqmusic;

/**
 * One cached track: its key URI, the name of its file in the cache directory, its size, its
 * status and whether its file has been downloaded.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String keyUri;
    /**
     * filePathOf gives no path for an item whose name has length 0.
     */
    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean downloaded;

    public CacheItem(String keyUri) {
        this.keyUri = keyUri;
    }

    /**
     * What AudioCacheMap.getItem returns for a missing key; each call makes a new item.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
