/*
 * Robolectric tests drive AudioCacheService both as a bound client, through the binder from
 * bind(), and through start intents sent with start() or controller.withIntent. Results are
 * observed through LocalBroadcasts listeners and through the intents of helper services the
 * service queues, which LocalBroadcasts.runNext hands back and runs. Download tests fetch from a
 * loopback HttpServer built by serve(). The fields controller, broadcasts and server are shared by
 * the helpers and tests, so bind() must run before start(), downloaded() or anything using
 * broadcasts. tearDown destroys whatever a test left running.
 */
package com.velsaza.iqmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /**
     * Cache key for tests that never fetch it; it only has to be a distinct URI string.
     */
    static final String KEY = "http://music.example/track.mp3";

    Application app;
    ServiceController<AudioCacheService> controller;
    LocalBroadcasts broadcasts;
    HttpServer server;

    /**
     * Body served for every path, so download tests can compare file bytes and progress against
     * its length.
     */
    static final byte[] AUDIO = "ID3 audio bytes".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Resets LocalBroadcasts' static state so intents or queued services from an earlier test
        // cannot satisfy this one.
        LocalBroadcasts.reset();
    }

    @After
    public void tearDown() {
        // Null when no service was built, or when a test destroyed it itself and cleared the
        // field, so it is never destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
        // Only set once serve() has run; stopping with no delay releases the port for the next
        // test.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Binds as a client does and hands back the service from the binder. */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // Only create() runs here, so the service exists without any start command until a test
        // sends one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Listening starts here, before any action, so no broadcast the service sends later is
        // missed.
        broadcasts = new LocalBroadcasts("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE",
                "com.example.iqmusic.AudioCache.broadcast.SAVED", "com.example.iqmusic.AudioCache.broadcast.LOADED",
                "com.example.iqmusic.AudioCache.broadcast.DELETED", "com.example.iqmusic.AudioCache.broadcast.ERROR",
                "com.example.iqmusic.AudioCache.broadcast.DOWNLOADED", "com.example.iqmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        // onBind is called directly with an empty intent, and the binder is cast to reach the
        // service instance.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    void start(String action, String extra, String value) {
        // Reuses the controller from bind() to deliver one start command with a single string
        // extra.
        controller.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, 1);
    }

    /** A downloaded item whose file is in the cache directory. */
    File downloaded(AudioCacheService service, String keyUri) throws Exception {
        // The file name has to be recorded before getCacheFilePath is asked, so the path points at
        // the name makeFileName derives.
        service.cache.setFileName(keyUri, service.cache.makeFileName(keyUri));
        File file = new File(service.getCacheFilePath(keyUri));
        // The parent directory may not exist in the test sandbox; the assertion on createNewFile
        // proves the file is new.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Pinning is what makes hasCacheFile report true, as setItemChangesStatus shows.
        service.setItemPinned(keyUri, true);
        return file;
    }

    @Test
    public void startCreatesChannelAndListens() throws Exception {
        // A START intent with a start command must create the "audio_cache" notification channel.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent("com.example.iqmusic.AudioCache.action.START")).create().startCommand(0, 1);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));

        broadcasts = new LocalBroadcasts("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE");
        // Imitates a FileDownloader DOWNLOADING broadcast; the service should relay it as a
        // STATUS_CHANGE whose status is "DOWNLOADING".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.example.iqmusic.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.example.iqmusic.extra.FROM_URI", KEY)
                .putExtra("com.example.iqmusic.extra.AUDIO_CACHE_FILENAME", ""));
        Intent change = broadcasts.await("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra("com.example.iqmusic.extra.STATUS"));
    }

    @Test
    public void boundClientAsksAndSwitchesCache() throws Exception {
        AudioCacheService service = bind();
        // Being in the cache with a size does not mean a file exists: hasCacheFile stays false.
        service.setItemStatusWithSize(KEY, 10, CacheItem.Status.QUEUED);
        assertTrue(service.isInCache(KEY));
        assertEquals(10, service.getItem(KEY).size);
        assertFalse(service.hasCacheFile(KEY));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), service.getCacheDirectory());

        // a registered cache file takes the current items in when asked to copy them
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        // This map is registered under a file name, so switching to that name uses it instead of
        // loading.
        other.setSize("other", 3);
        AudioCacheService.registerCache("switch.cache", other);
        // Passing true copies the current items into the registered map, so both "other" and KEY
        // (size 10) are present afterwards.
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
        // The status extra is the name of a CacheItem.Status constant.
        controller.withIntent(new Intent("com.example.iqmusic.AudioCache.action.SET_ITEM")
                .putExtra("com.example.iqmusic.extra.FROM_URI", KEY).putExtra("com.example.iqmusic.extra.STATUS", "QUEUED")).startCommand(0, 1);
        Intent change = broadcasts.await("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(KEY, change.getStringExtra("com.example.iqmusic.extra.FILE"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(KEY).status);

        service.setItemSize(KEY, 7);
        // Pinning alone turns hasCacheFile true, with no file actually written.
        service.setItemPinned(KEY, true);
        assertEquals(7, service.getItem(KEY).size);
        assertTrue(service.hasCacheFile(KEY));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        AudioCacheService service = bind();
        File file = downloaded(service, KEY);
        // DELETE should report the file path in TO_PATH, remove the file and clear hasCacheFile.
        start("com.example.iqmusic.AudioCache.action.DELETE", "com.example.iqmusic.extra.FROM_URI", KEY);
        assertEquals(file.getPath(), broadcasts.await("com.example.iqmusic.AudioCache.broadcast.DELETED").getStringExtra("com.example.iqmusic.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasCacheFile(KEY));

        // Deleting again, or deleting a key never added, returns false.
        assertFalse(service.deleteItem(KEY));
        assertFalse(service.deleteItem("never.added"));
    }

    @Test
    public void leastRecentlyUsedItemPastMaxSizeIsEvicted() throws Exception {
        AudioCacheService service = bind();
        // key0 goes in first, then KEY with a file, and reading key0 afterwards leaves KEY as the
        // least recently used entry.
        service.setItemSize("key0", 0);
        File file = downloaded(service, KEY);
        service.getItem("key0");
        // Keys 1 to getMaxSize()-1 bring the count, with key0 and KEY, to one past getMaxSize(),
        // so exactly the least recently used entry, KEY, must go, taking its file with it.
        for (int i = 1; i < AudioCacheService.getMaxSize(); i++) {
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
        // The SAVE_CACHE command queues an AudioCacheSaver, which only writes once it is run here;
        // the file lands in the app's private files.
        LocalBroadcasts.runNext(AudioCacheSaver.class);
        assertEquals("save.cache", broadcasts.await("com.example.iqmusic.AudioCache.broadcast.SAVED").getStringExtra("com.example.iqmusic.extra.FILENAME"));
        assertTrue(app.getFileStreamPath("save.cache").exists());

        // a change made while the saver runs is still to be saved; after that, nothing changed: no save
        Intent onlyIfChanged = new Intent("com.example.iqmusic.AudioCache.action.SAVE_CACHE")
                .putExtra("com.example.iqmusic.extra.FILENAME", "save.cache").putExtra("com.example.iqmusic.extra.ONLY_IF_CHANGED", true);
        // The pause places the status change after the moment the save began, so that save does
        // not count it as saved.
        service.save("save.cache");
        Thread.sleep(5);
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADING);
        // Pass one runs the saver from save(), and its ONLY_IF_CHANGED start must queue another
        // saver because of the later change. Pass two can only run that queued saver, and the
        // ONLY_IF_CHANGED start after it finds nothing changed.
        for (int save = 0; save < 2; save++) {
            // Cleared each pass, so await sees this pass's SAVED rather than an earlier one.
            broadcasts.received.clear();
            LocalBroadcasts.runNext(AudioCacheSaver.class);
            broadcasts.await("com.example.iqmusic.AudioCache.broadcast.SAVED");
            controller.withIntent(onlyIfChanged).startCommand(0, 1);
        }
        // nor with no file named
        start("com.example.iqmusic.AudioCache.action.SAVE_CACHE", "com.example.iqmusic.extra.FILENAME", "");
        // No service was queued, either by the last ONLY_IF_CHANGED start or by the empty file
        // name.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroySavesChanges() throws Exception {
        AudioCacheService service = bind();
        service.switchCache("destroy.cache", false);
        // Discards the loader queued by the switch, so the next started service is the saver from
        // destroy.
        shadowOf(app).getNextStartedService();
        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        controller.destroy();
        // Cleared so tearDown does not destroy the service again.
        controller = null;
        // Destroying with an unsaved change should save it to the current cache file,
        // "destroy.cache".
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
        // Dropping the registered map makes the next switch read the saved file instead of reusing
        // memory.
        AudioCacheService.registerCache("load.cache", null);

        service.switchCache("load.cache", false);
        // The switch empties the cache at once; items only return once the loader has run.
        assertFalse(service.isInCache(KEY));
        LocalBroadcasts.runNext(AudioCacheLoader.class);
        broadcasts.await("com.example.iqmusic.AudioCache.broadcast.LOADED");
        CacheItem item = service.getItem(KEY);
        assertEquals(5, item.size);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded);
        // The file name comes back as makeFileName(KEY), alongside size 5 and the DOWNLOADED
        // status and flag.
        assertEquals(service.cache.makeFileName(KEY), item.fileName);

        // LOAD_CACHE with an empty file name reloads the current cache file, "load.cache".
        start("com.example.iqmusic.AudioCache.action.LOAD_CACHE", "com.example.iqmusic.extra.FILENAME", "");
        assertEquals("load.cache", LocalBroadcasts.runNext(AudioCacheLoader.class).getStringExtra("com.example.iqmusic.extra.FILENAME"));
    }

    @Test
    public void loadOfMissingFileIsError() throws Exception {
        AudioCacheService service = bind();
        service.switchCache("missing.cache", false);
        LocalBroadcasts.runNext(AudioCacheLoader.class);
        // A cache file that was never saved yields ERROR, and LOADED is never sent.
        broadcasts.await("com.example.iqmusic.AudioCache.broadcast.ERROR");
        assertNull(broadcasts.find("com.example.iqmusic.AudioCache.broadcast.LOADED"));
    }

    /** A server on the loopback address: /page answers text/html, /fail a server error, any other path audio. */
    String serve(String path) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, and binding to loopback keeps the server
            // local.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                // "/page" gets text/html and "/fail" status 500; both still send AUDIO, so only
                // the type or the status can cause the refusal.
                exchange.getResponseHeaders().set("Content-Type", requested.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(requested.equals("/fail") ? 500 : 200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
                exchange.close();
            });
            server.start();
        }
        // Built from the address and port actually bound, since the port is only known once the
        // server starts.
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadFetchesIntoCache() throws Exception {
        AudioCacheService service = bind();
        String keyUri = serve("/song.mp3");
        List<Integer> progressShown = new ArrayList<>();
        // Records the notification's progress at each PROGRESS broadcast; a single entry equal to
        // AUDIO.length is expected for this short body.
        new LocalBroadcasts("com.example.iqmusic.FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
                progressShown.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        // Immutable broadcast intent; the download should fire it on completion because AUTOPLAY
        // is set.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent("com.example.iqmusic.AudioCache.action.DOWNLOAD").putExtra("com.example.iqmusic.extra.FROM_URI", keyUri)
                .putExtra("com.example.iqmusic.extra.AUTOPLAY", true).putExtra("com.example.iqmusic.extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        // The DOWNLOAD command only queues a FileDownloader, which runs here.
        LocalBroadcasts.runNext(FileDownloader.class);

        Intent done = broadcasts.await("com.example.iqmusic.AudioCache.broadcast.DOWNLOADED");
        File file = new File(done.getStringExtra("com.example.iqmusic.extra.TO_PATH"));
        // The file lands in the cache directory and holds exactly the served bytes.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(keyUri).status);
        assertTrue(service.hasCacheFile(keyUri));
        assertEquals(Arrays.asList(AUDIO.length), progressShown);
        // Foreground mode has ended once the download is complete.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> "test.PLAY".equals(intent.getAction())));

        // A key already downloaded still returns true, but no service is queued and
        // ALREADY_IN_CACHE is broadcast instead.
        assertTrue(service.downloadItem(keyUri));
        assertNull(shadowOf(app).getNextStartedService());
        broadcasts.await("com.example.iqmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsAreErrors() throws Exception {
        AudioCacheService service = bind();
        for (String path : new String[]{"/page", "/fail"}) {
            String keyUri = serve(path);
            // Cleared so this path's ERROR is awaited rather than the one left by the previous
            // path.
            broadcasts.received.clear();
            assertTrue(service.downloadItem(keyUri));
            LocalBroadcasts.runNext(FileDownloader.class);
            broadcasts.await("com.example.iqmusic.AudioCache.broadcast.ERROR");
            assertEquals(CacheItem.Status.ERROR, service.getItem(keyUri).status);
            // Neither the final file nor its ".part" file may be left behind after a refused
            // download.
            assertFalse(new File(service.getCacheFilePath(keyUri)).exists());
            assertFalse(new File(service.getCacheFilePath(keyUri) + ".part").exists());
        }
    }

    /**
     * Downloads keyUri for the cache file first while the service switches to second, so the
     * result goes to AudioCacheUpdater; forgotten drops first's map from the registry before.
     */
    LocalBroadcasts downloadForOtherCache(AudioCacheService service, String keyUri, String first, String second, boolean forgotten) throws Exception {
        // Each switch queues a loader, which is discarded so the next started service is the
        // download itself.
        service.switchCache(first, false);
        shadowOf(app).getNextStartedService();
        service.downloadItem(keyUri);
        // The download intent is captured while first is current and run only after the switch to
        // second, so its result must go elsewhere.
        Intent download = shadowOf(app).getNextStartedService();
        service.switchCache(second, false);
        shadowOf(app).getNextStartedService();
        if (forgotten) {
            AudioCacheService.registerCache(first, null);
        }

        LocalBroadcasts steps = new LocalBroadcasts("com.example.iqmusic.FileDownloader.broadcast.DOWNLOADED", "com.example.iqmusic.AudioCacheUpdater.broadcast.ERROR");
        // The downloader is built straight from the captured intent, and the test waits for its
        // DOWNLOADED broadcast before running the queued AudioCacheUpdater.
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        steps.await("com.example.iqmusic.FileDownloader.broadcast.DOWNLOADED");
        LocalBroadcasts.runNext(AudioCacheUpdater.class);
        return steps;
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = bind();
        String keyUri = serve("/other.mp3");
        downloadForOtherCache(service, keyUri, "first.cache", "second.cache", false);
        broadcasts.await("com.example.iqmusic.AudioCache.broadcast.DOWNLOADED");
        // The key is absent from the current cache but recorded as downloaded in the saved
        // first.cache.
        assertFalse(service.isInCache(keyUri));
        assertTrue(AudioCacheLoader.read(app, "first.cache").isDownloaded(keyUri));
    }

    @Test
    public void downloadForMissingCacheFileEndsWithoutRecord() throws Exception {
        AudioCacheService service = bind();
        downloadForOtherCache(service, serve("/lost.mp3"), "gone.cache", "kept.cache", true)
                .await("com.example.iqmusic.AudioCacheUpdater.broadcast.ERROR");
        // With first's map dropped, the updater reports ERROR, the service sends no DOWNLOADED,
        // foreground mode ends and gone.cache is never written.
        assertNull(broadcasts.find("com.example.iqmusic.AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertFalse(app.getFileStreamPath("gone.cache").exists());
    }
}
