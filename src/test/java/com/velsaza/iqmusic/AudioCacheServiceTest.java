package com.velsaza.iqmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String KEY = "http://music.example/track.mp3";

    Application app;
    ServiceController<AudioCacheService> controller;
    LocalBroadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcasts.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Binds as a client does and hands back the service from the binder. */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        broadcasts = new LocalBroadcasts("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE",
                "com.example.iqmusic.AudioCache.broadcast.SAVED", "com.example.iqmusic.AudioCache.broadcast.LOADED",
                "com.example.iqmusic.AudioCache.broadcast.DELETED", "com.example.iqmusic.AudioCache.broadcast.ERROR");
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    void start(String action, String extra, String value) {
        controller.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, 1);
    }

    /** A downloaded item whose file is in the cache directory. */
    File downloaded(AudioCacheService service, String keyUri) throws Exception {
        service.cache.setFileName(keyUri, service.cache.makeFileName(keyUri));
        File file = new File(service.getCacheFilePath(keyUri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setItemPinned(keyUri, true);
        return file;
    }

    @Test
    public void startCreatesChannelAndListens() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class, new Intent("com.example.iqmusic.AudioCache.action.START")).create().startCommand(0, 1);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

        broadcasts = new LocalBroadcasts("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.example.iqmusic.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.example.iqmusic.extra.FROM_URI", KEY)
                .putExtra("com.example.iqmusic.extra.AUDIO_CACHE_FILENAME", ""));
        Intent change = broadcasts.await("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra("com.example.iqmusic.extra.STATUS"));
    }

    @Test
    public void boundClientAsksAndSwitchesCache() throws Exception {
        AudioCacheService service = bind();
        service.setItemStatusWithSize(KEY, 10, CacheItem.Status.QUEUED);
        assertTrue(service.isInCache(KEY));
        assertEquals(10, service.getItem(KEY).size);
        assertFalse(service.hasCacheFile(KEY));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), service.getCacheDirectory());

        // a registered cache file takes the current items in when asked to copy them
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        other.setSize("other", 3);
        AudioCacheService.registerCache("switch.cache", other);
        service.switchCache("switch.cache", true);
        assertTrue(service.isInCache("other"));
        assertEquals(10, service.getItem(KEY).size);

        // an unknown one starts empty and is loaded
        service.switchCache("unknown.cache", false);
        assertFalse(service.isInCache(KEY));
        assertEquals("unknown.cache", LocalBroadcasts.runNext(AudioCacheLoader.class).getStringExtra("com.example.iqmusic.extra.FILENAME"));
    }

    @Test
    public void setItemChangesStatus() throws Exception {
        AudioCacheService service = bind();
        controller.withIntent(new Intent("com.example.iqmusic.AudioCache.action.SET_ITEM")
                .putExtra("com.example.iqmusic.extra.FROM_URI", KEY).putExtra("com.example.iqmusic.extra.STATUS", "QUEUED")).startCommand(0, 1);
        Intent change = broadcasts.await("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(KEY, change.getStringExtra("com.example.iqmusic.extra.FILE"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(KEY).status);

        service.setItemSize(KEY, 7);
        service.setItemPinned(KEY, true);
        assertEquals(7, service.getItem(KEY).size);
        assertTrue(service.hasCacheFile(KEY));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        AudioCacheService service = bind();
        File file = downloaded(service, KEY);
        start("com.example.iqmusic.AudioCache.action.DELETE", "com.example.iqmusic.extra.FROM_URI", KEY);
        assertEquals(file.getPath(), broadcasts.await("com.example.iqmusic.AudioCache.broadcast.DELETED").getStringExtra("com.example.iqmusic.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasCacheFile(KEY));

        assertFalse(service.deleteItem(KEY));
        assertFalse(service.deleteItem("never.added"));
    }

    @Test
    public void oldestItemPastMaxSizeIsEvicted() throws Exception {
        AudioCacheService service = bind();
        File file = downloaded(service, KEY);
        for (int i = 0; i < AudioCacheService.getMaxSize(); i++) {
            service.setItemSize("key" + i, i);
        }
        assertEquals(KEY, broadcasts.await("com.example.iqmusic.AudioCache.broadcast.DELETED").getStringExtra("com.example.iqmusic.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(KEY));
        assertTrue(service.isInCache("key0"));
    }

    @Test
    public void saveWritesCacheFile() throws Exception {
        AudioCacheService service = bind();
        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        start("com.example.iqmusic.AudioCache.action.SAVE_CACHE", "com.example.iqmusic.extra.FILENAME", "save.cache");
        LocalBroadcasts.runNext(AudioCacheSaver.class);
        assertEquals("save.cache", broadcasts.await("com.example.iqmusic.AudioCache.broadcast.SAVED").getStringExtra("com.example.iqmusic.extra.FILENAME"));
        assertTrue(app.getFileStreamPath("save.cache").exists());

        // nothing changed since, or no file named: no save
        controller.withIntent(new Intent("com.example.iqmusic.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.iqmusic.extra.FILENAME", "save.cache").putExtra("com.example.iqmusic.extra.ONLY_IF_CHANGED", true)).startCommand(0, 1);
        start("com.example.iqmusic.AudioCache.action.SAVE_CACHE", "com.example.iqmusic.extra.FILENAME", "");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroySavesChanges() throws Exception {
        AudioCacheService service = bind();
        service.switchCache("destroy.cache", false);
        LocalBroadcasts.runNext(AudioCacheLoader.class);
        broadcasts.await("com.example.iqmusic.AudioCache.broadcast.ERROR");
        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        controller.destroy();
        controller = null;
        assertEquals("destroy.cache", LocalBroadcasts.runNext(AudioCacheSaver.class).getStringExtra("com.example.iqmusic.extra.FILENAME"));
    }

    @Test
    public void loadReadsSavedCache() throws Exception {
        AudioCacheService service = bind();
        downloaded(service, KEY);
        service.setItemStatusWithSize(KEY, 5, CacheItem.Status.DOWNLOADED);
        service.save("load.cache");
        LocalBroadcasts.runNext(AudioCacheSaver.class);
        broadcasts.await("com.example.iqmusic.AudioCache.broadcast.SAVED");
        AudioCacheService.registerCache("load.cache", null);

        service.switchCache("load.cache", false);
        assertFalse(service.isInCache(KEY));
        LocalBroadcasts.runNext(AudioCacheLoader.class);
        broadcasts.await("com.example.iqmusic.AudioCache.broadcast.LOADED");
        CacheItem item = service.getItem(KEY);
        assertEquals(5, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        assertEquals(service.cache.makeFileName(KEY), item.fileName);

        start("com.example.iqmusic.AudioCache.action.LOAD_CACHE", "com.example.iqmusic.extra.FILENAME", "");
        assertEquals("load.cache", LocalBroadcasts.runNext(AudioCacheLoader.class).getStringExtra("com.example.iqmusic.extra.FILENAME"));
    }

    @Test
    public void loadOfMissingFileIsError() throws Exception {
        AudioCacheService service = bind();
        service.switchCache("missing.cache", false);
        LocalBroadcasts.runNext(AudioCacheLoader.class);
        broadcasts.await("com.example.iqmusic.AudioCache.broadcast.ERROR");
        assertNull(broadcasts.find("com.example.iqmusic.AudioCache.broadcast.LOADED"));
    }
}
