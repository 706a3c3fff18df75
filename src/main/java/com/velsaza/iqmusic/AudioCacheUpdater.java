/*
 * Handles SET_DOWNLOADED on the worker thread, so a finished download is recorded even when no map
 * is registered. When a map is registered it is changed in place, so memory and file agree.
 * Otherwise a map is read from the file, changed and written back. Any other action is answered
 * with ERROR.
 */
package com.velsaza.iqmusic;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME
 * (its registered map, or the file as AudioCacheLoader reads it), writes that file as
 * AudioCacheSaver does, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.iqmusic.extra.AUDIO_CACHE_FILENAME");
        String keyUri = intent.getStringExtra("com.example.iqmusic.extra.KEY");
        String filePath = intent.getStringExtra("com.example.iqmusic.extra.PATH");

        Intent localIntent = new Intent("com.example.iqmusic.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied so a receiver can match the answer to its KEY and PATH.
        localIntent.putExtras(intent);

        if ("com.example.iqmusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A missing file raises FileNotFoundException, an IOException, so the request
                    // ends in ERROR.
                    map = AudioCacheLoader.read(this, filename);
                }

                // Only the last path segment is kept. getFilePath later rebuilds the path under
                // the Music directory, so a PATH elsewhere is not found there.
                map.setFileName(keyUri, new File(filePath).getName());
                map.setDownloaded(keyUri, true);
                // Status is set last, so a status listener already sees the file name and the
                // downloaded flag in place.
                map.setStatus(keyUri, CacheItem.Status.DOWNLOADED);

                write(this, filename, map);
                localIntent.setAction("com.example.iqmusic.AudioCacheUpdater.broadcast.SAVED");
            } catch (IOException | IllegalArgumentException ignore) {
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
