/*
 * Holds the live cache state, keyed by URI. Every setter goes through obtain, so writing any field
 * of an unknown key creates the item and may evict the oldest one. getItem returns the live item
 * for a present key and a fresh empty item otherwise. getItems returns copies, which the saver can
 * write without holding the lock. Status changes go to statusListener, and the results of deleting
 * evicted files go to deleteListener once each deletion finishes.
 */
package com.velsaza.iqmusic;

import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by key URI in least-recently-used order. Past maxSize the oldest item is dropped and
 * its file deleted, the result going to deleteListener. Every method locks the map, as the saver
 * and the updater read it on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String keyUri, String filePath, boolean success);
    }

    /**
     * With a maximum of 0, any item put is evicted at once, since a size of 1 already exceeds it,
     * so this map always stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener set on one thread is seen by callbacks on another without taking
     * the lock.
     */
    public volatile AudioCacheApi.StatusChangeListener statusListener;
    public volatile DeleteResultListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true argument selects access order: get and put move an entry to the end, so
        // iteration runs from least to most recently used. getItem and the readers built on it
        // count as a use; contains does not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after a put: with maxSize 2, putting a third key makes the size 3, and
                // the eldest entry is evicted and removed.
                if (size() <= maxSize) {
                    return false;
                }

                evict(eldest.getValue());
                return true;
            }
        };
    }

    /**
     * The item's file in the cache directory, or "" when it has no file name.
     */
    private String filePathOf(CacheItem item) {
        return item.fileName.length() > 0 ? getDirectory() + File.separator + item.fileName : "";
    }

    /**
     * The entry leaves the map whatever happens to its file. A file is deleted only when the item
     * has a name and the file exists, so an evicted item without a file reports nothing.
     */
    private void evict(final CacheItem item) {
        final String filePath = filePathOf(item);
        if (filePath.length() > 0 && new File(filePath).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleted(boolean success) {
                    // The listener is read when the deletion ends, so a listener set after the
                    // eviction still receives the result.
                    DeleteResultListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(item.keyUri, filePath, success);
                    }
                }
            }).execute(filePath);
        }
    }

    /**
     * Callers hold the lock, and the put of a new item can evict another.
     */
    private CacheItem obtain(String keyUri) {
        CacheItem item = items.get(keyUri);
        if (item == null) {
            item = new CacheItem(keyUri);
            items.put(keyUri, item);
        }

        return item;
    }

    public synchronized void setStatus(String keyUri, CacheItem.Status status) {
        CacheItem item = obtain(keyUri);
        // Setting the same status again is silent, and the listener runs while the map is locked.
        if (item.status != status) {
            item.status = status;

            AudioCacheApi.StatusChangeListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(keyUri, status);
            }
        }
    }

    public synchronized void setSize(String keyUri, int size) {
        obtain(keyUri).size = size;
    }

    /**
     * Both changes happen under one hold of the lock, so synchronized readers see both or neither.
     */
    public synchronized void setSizeAndStatus(String keyUri, int size, CacheItem.Status status) {
        setSize(keyUri, size);
        setStatus(keyUri, status);
    }

    public synchronized void setFileName(String keyUri, String fileName) {
        obtain(keyUri).fileName = fileName;
    }

    public synchronized void setDownloaded(String keyUri, boolean downloaded) {
        obtain(keyUri).downloaded = downloaded;
    }

    public synchronized CacheItem getItem(String keyUri) {
        CacheItem item = items.get(keyUri);
        // Changes made to the returned empty item are not stored.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String keyUri) {
        return items.containsKey(keyUri);
    }

    public synchronized boolean isDownloaded(String keyUri) {
        return getItem(keyUri).downloaded;
    }

    public synchronized String getFileName(String keyUri) {
        return getItem(keyUri).fileName;
    }

    public synchronized String getFilePath(String keyUri) {
        return filePathOf(getItem(keyUri));
    }

    /**
     * A file name made from the key: the name-based (MD5) UUID of its bytes.
     */
    public String makeFileName(String keyUri) {
        // The same key always gives the same name, so a track maps to one file however often it is
        // downloaded.
        return UUID.nameUUIDFromBytes(keyUri.getBytes(Charset.forName("UTF-8"))).toString();
    }

    /**
     * Not stored: the public Music directory is looked up on every call, and filePathOf builds
     * every path from it.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * Copies of the items, oldest first.
     */
    public synchronized List<CacheItem> getItems() {
        // Iterating the values does not change the access order, so taking this snapshot counts as
        // no use.
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.keyUri);
            copy.fileName = item.fileName;
            copy.size = item.size;
            copy.status = item.status;
            copy.downloaded = item.downloaded;
            copies.add(copy);
        }

        return copies;
    }

    public synchronized void putItem(CacheItem item) {
        items.put(item.keyUri, item);
    }

    /**
     * Takes in the other map's items, which replace any of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (CacheItem item : other.getItems()) {
            putItem(item);
        }
    }
}
