/*
 * Runs each load request on the IntentService worker thread. read turns the saved file into a map
 * sized by AudioCacheService.getMaxSize, registerCache hands that map over, and a local broadcast
 * reports the outcome. AudioCacheUpdater also calls read directly when no map is registered.
 * Reading must mirror AudioCacheSaver.write field for field, or every later item is misread.
 */
package com.velsaza.iqmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME, as AudioCacheSaver writes it, into a new AudioCacheMap that it
 * registers under that name, and answers LOADED, FILE_NOT_FOUND or ERROR with the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Items come back in saved order, oldest first, and putItem appends each one as most recent,
     * so the LRU order survives a round trip. If the file holds more items than the current
     * maximum, the oldest are evicted while loading and their existing files are deleted. No
     * delete listener is set here.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
            // A count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.size = in.readInt();
                // An unknown status name makes valueOf throw IllegalArgumentException, and a
                // truncated file ends in EOFException; onHandleIntent reports both as ERROR.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                map.putItem(item);
            }

            return map;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");

        // The action starts as ERROR and is replaced only on success or a missing file, so any
        // other failure still produces an answer.
        Intent localIntent = new Intent("com.example.iqmusic.AudioCacheLoader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.iqmusic.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back, and is false when absent; this service does not
        // act on it.
        localIntent.putExtra("com.example.iqmusic.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.iqmusic.extra.MERGE_AND_DELETE", false));

        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            localIntent.setAction("com.example.iqmusic.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            localIntent.setAction("com.example.iqmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | IllegalArgumentException ignore) {
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
