/*
 * Declares the cache operations a client calls, each addressed by a track's key URI. A client can
 * look up an item, its file name and path, and the cache directory. It can change an item's size,
 * status and pinned flag. It can also start a download, download an item or delete one.
 * StatusChangeListener is the callback that reports an item's new status.
 */
package com.velsaza.iqmusic;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this only when the status really changes, and it does so while
     * holding the map's lock, so a slow implementation blocks other map calls.
     */
    interface StatusChangeListener {
        void onStatusChanged(String keyUri, CacheItem.Status status);
    }

    CacheItem getItem(String keyUri);

    boolean isInCache(String keyUri);

    boolean hasCacheFile(String keyUri);

    String getCacheFilePath(String keyUri);

    String getItemFileName(String keyUri);

    String getCacheDirectory();

    void setItemSize(String keyUri, int itemSize);

    void setItemStatus(String keyUri, CacheItem.Status status);

    void setItemStatusWithSize(String keyUri, int itemSize, CacheItem.Status status);

    void setItemPinned(String keyUri, boolean pinned);

    boolean startDownload(String keyUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    boolean downloadItem(String keyUri);

    boolean deleteItem(String keyUri);
}
