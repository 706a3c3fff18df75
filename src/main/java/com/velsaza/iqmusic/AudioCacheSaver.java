/*
 * Runs each save request on the IntentService worker thread. getCache finds the map registered
 * under FILENAME, write stores it, and a local broadcast reports the outcome. AudioCacheUpdater
 * extends this class, so it shares write and also enters the foreground in onCreate. The field
 * order in write must match AudioCacheLoader.read exactly.
 */
package com.velsaza.iqmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes the registered AudioCacheMap of FILENAME to that private file and answers SAVED, or
 * ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started with startForegroundService on Android O and later, so it must call
        // startForeground itself. Its notification has an id of its own, so it goes with this
        // service and leaves the download notification up.
        startForeground(R.id.audio_download_notification + 1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /**
     * The saved form: the item count, then each item's key, file name, size, status and
     * downloaded flag, oldest first.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The snapshot means the count written first always matches the items that follow, and
            // the lock is not held during the file writes.
            List<CacheItem> items = map.getItems();
            out.writeInt(items.size());
            for (CacheItem item : items) {
                out.writeUTF(item.keyUri);
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes, and onHandleIntent reports that as ERROR.
                out.writeUTF(item.fileName);
                out.writeInt(item.size);
                // Stored by constant name, which read turns back with valueOf, so renaming a
                // Status constant makes files saved under the old name unreadable.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");

        // The action stays ERROR unless the write completes.
        Intent localIntent = new Intent("com.example.iqmusic.AudioCacheSaver.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.iqmusic.extra.FILENAME", filename);

        // When getCache returns null, nothing is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                write(this, filename, map);
                localIntent.setAction("com.example.iqmusic.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException | IllegalArgumentException ignore) {
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
