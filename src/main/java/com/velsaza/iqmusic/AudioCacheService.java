/*
 * Runs an Android service that keeps an in-memory map of audio cache items keyed by URI and hands
 * downloads, saves and loads to separate services, then reacts to their local broadcasts. Public
 * methods act on the `cache` field, the map for `currentFilename`, while a static registry of maps
 * keyed by cache filename lets the saver, loader and switchCache find the same map by name. Each
 * started download raises foregroundCount and is tracked in pendingDownloads; the downloader and
 * updater receivers release it, and the last release saves if needed and leaves the foreground.
 * Every item status change stamps lastChangeTime through cacheCallback, and a completed save moves
 * lastCheckTime to when that save began, which is how unsaved changes are detected. Saves and
 * loads are kept to one file at a time through savingFilename and loadingFilename, and a non-empty
 * pendingLoadFilename is started once a save ends.
 */
package com.velsaza.iqmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry of cache maps by cache filename, shared by every instance and created lazily
     * by registerCache. It is a ConcurrentHashMap, which rejects null keys and values, so
     * registerCache filters both; getCache returns null until the first registration.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of the cache file the `cache` field belongs to; empty until switchCache runs. Downloads
     * carry it so results can be matched back to the cache that was active when they started.
     */
    String currentFilename = "";

    /**
     * Keys of downloads started or reported running and not yet finished. Every removal site sets
     * the set back to null once it empties, so null and empty mean the same thing to
     * isPendingDownload.
     */
    private Set<String> pendingDownloads = null;
    /**
     * A load held back while a save runs; each saver result starts it and clears it, and
     * startLoader or a LOADED result for the same file also clears it.
     */
    private String pendingLoadFilename = "";

    /**
     * Name of the file the saver service is writing, or empty. It blocks a second save of the same
     * file and lets the saver receiver ignore results for any other file.
     */
    private String savingFilename;
    /**
     * Name of the file the loader service is reading, or empty; it plays the same role for loads
     * that savingFilename plays for saves.
     */
    private String loadingFilename;

    /**
     * Each decrement site clamps it back to zero, so a surplus result broadcast never leaves it
     * negative.
     */
    private int foregroundCount = 0;
    /**
     * All three are wall-clock milliseconds. Example: a change at 1000 and a save started at 2000
     * give lastCheckTime 2000 when SAVED arrives, so nothing counts as unsaved; a change at 2500,
     * during the save, still does.
     */
    private long lastChangeTime = 0L;
    private long lastCheckTime = 0L;
    private long saveStartTime = 0L;

    /**
     * Extra receiver of status changes, called by cacheCallback after the STATUS_CHANGE broadcast
     * when it is not null.
     */
    private AudioCacheApi.StatusChangeListener listener;

    private void startForegroundNotification(Notification notification) {

        // Each download started raises the count by one. It is lowered once per key by the
        // CANCELLED, ERROR and DOWNLOADED branches of FileDownloaderReceiver or by
        // AudioCacheUpdaterReceiver. The notification is removed only when the count reaches zero,
        // so a second download keeps it up while the first one finishes.
        ++foregroundCount;

        // The same notification id is used for every download, so one shared notification is
        // shown; PROGRESS updates it under that id.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Records a per-filename "notfound_" flag in the private "AudioCacheService" preferences;
     * apply writes it in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Adds the map under its filename, or removes the entry when map is null; a null or empty
     * filename does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (caches == null)
        {
            caches = new ConcurrentHashMap<>();
            if (caches == null)
            {
                return;
            }
        }

        if (map != null) {
            caches.put(filename, map);
        }
        else
        {
            caches.remove(filename);
        }
    }

    /**
     * Starts AudioCacheSaver for one file. A request for the file already being saved is dropped;
     * a different file replaces savingFilename, after which results for the earlier file are
     * ignored by the saver receiver.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (map == null)
        {
            return;
        }

        if (filename.equals(savingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map is registered before the service starts so the saver can look it up by the
        // filename it receives.
        registerCache(filename, map);

        intent.putExtra("com.example.iqmusic.extra.FILENAME", filename);

        savingFilename = filename;
        // Taken when the save is requested, not when it ends, so changes made while it runs still
        // count as unsaved afterwards.
        saveStartTime = System.currentTimeMillis();

        // From Android O on, the saver is started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }
        else {
            startService(intent);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return null;
        }

        if (caches == null)
        {
            return null;
        }

        return caches.get(filename);
    }

    /**
     * Saves the active cache under the given name; startSaver ignores a null or empty one.
     */
    final void save(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Saves the active cache under currentFilename only when a change is newer than the last
     * completed save.
     */
    private void saveIfChanged()
    {
        if (isChangedSinceSave())
        {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * These setters do nothing when `cache` is null, which is the case after onDestroy.
     */
    public final void setItemSize(String keyUri, int itemSize)
    {
        if (cache != null)
        {
            cache.setSize(keyUri, itemSize);
        }
    }

    public final void setItemStatusWithSize(String keyUri, int itemSize, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setSizeAndStatus(keyUri, itemSize, status);
        }
    }

    public final void setItemStatus(String keyUri, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(keyUri, status);
        }
    }

    /**
     * The set is created on first use; adding a key already present leaves it unchanged.
     */
    private void addPendingDownload(String keyUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(keyUri);
    }

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int getMaxSize()
    {
        return 1024;
    }

    /**
     * Tells in-process listeners that a key finished downloading, with the local file path.
     */
    final void broadcastDownloaded(String keyUri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.example.iqmusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.iqmusic.extra.FROM_URI", keyUri);
        intent.putExtra("com.example.iqmusic.extra.TO_PATH", filePath);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Makes the map registered for filename the active cache. When none is registered, an empty
     * map is created, registered and filled by starting the loader, whose LOADED result calls back
     * here with mustCopy set. When one exists, this service's listeners are attached to it and,
     * with mustCopy, the current entries are merged into it before it replaces `cache`.
     */
    final void switchCache(String filename, boolean mustCopy)
    {
        AudioCacheMap map = getCache(filename);

        if (map == null) {
            cache = new AudioCacheMap(getMaxSize(), mapCallback);

            cache.statusListener = cacheCallback;

            registerCache(filename, cache);

            startLoader(filename);
        }
        else
        {
            // Reattached so status changes of this map stamp lastChangeTime and are broadcast, and
            // its deletions report through this service.
            map.deleteListener = mapCallback;
            map.statusListener = cacheCallback;

            // No merge when the map already is the active one or there is nothing active to merge.
            if (mustCopy && cache != null && map != cache) {
                map.mergeFrom(cache);
            }

            cache = map;
        }

        currentFilename = filename;
    }

    /**
     * Returns true when the key is already downloading, already on disk, or a download was
     * started; false for a missing cache or key, or when no network is available. Example: with
     * overwrite false, a downloaded item whose file exists is set READY and announced as
     * ALREADY_IN_CACHE with no download; if its file is gone, a new download is started.
     */
    public final boolean startDownload(String keyUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {

        // Checked first so a repeated request for an in-flight key returns true without raising
        // the count or starting a second download.
        if (isPendingDownload(keyUri))
        {
            return true;
        }

        if (cache == null || keyUri == null || keyUri.length() <= 0) {
            return false;
        }

        boolean cached = false;

        // Only an item flagged downloaded whose file still exists short-circuits; overwrite always
        // downloads again.
        if (!overwrite && cache.isDownloaded(keyUri)) {
            String filePath = cache.getFilePath(keyUri);
            File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(keyUri, CacheItem.Status.READY);

                broadcastAlreadyInCache(keyUri, filePath);

                cached = true;
            }
        }

        if (cached) {
            return true;
        }

        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

        // Raises foregroundCount once for this download; the matching decrement comes with the
        // download's final result.
        startForegroundNotification(notificationBuilder.setContentText("").build());

        cache.setStatus(keyUri, CacheItem.Status.QUEUED);

        File file = new File(cache.getDirectory());
        // Creates the cache directory if needed so the downloader can write into it.
        file.mkdirs();

        String keyHash = cache.makeFileName(keyUri);

        // The generated file name is stored on the item before the intent below reads the item's
        // file path.
        cache.setFileName(keyUri, keyHash);

        // Start the download service
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.iqmusic.extra.FROM_URI", keyUri);
        intent.putExtra("com.example.iqmusic.extra.TO_PATH", cache.getFilePath(keyUri));
        intent.putExtra("com.example.iqmusic.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.iqmusic.extra.AUTOPLAY", autoPlay);
        // Lets the result receiver tell whether the result belongs to the cache still active, and
        // otherwise hand it to AudioCacheUpdater.
        intent.putExtra("com.example.iqmusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.example.iqmusic.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.example.iqmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.example.iqmusic.extra.OVERWRITE", overwrite);
        // Responses of these content types are passed to the downloader as unacceptable.
        ArrayList<String> contentTypes = new ArrayList<>();
        contentTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.iqmusic.extra.UNACCEPTABLE_MIME_TYPES", contentTypes);

        startService(intent);

        // Added only after the service is started; the DOWNLOADING result adds it again, which a
        // set absorbs.
        addPendingDownload(keyUri);

        return true;
    }

    /**
     * Pinning is stored as the item's downloaded flag.
     */
    public final void setItemPinned(String keyUri, boolean pinned) {
        if (cache != null)
        {
            cache.setDownloaded(keyUri, pinned);
        }
    }

    /**
     * Returns false for a missing cache or key, no network, or an item not flagged downloaded;
     * otherwise true, even though the file deletion itself finishes later and may fail.
     */
    public final boolean deleteItem(final String keyUri) {

        if (cache == null || keyUri == null || keyUri.length() <= 0)
        {
            return false;
        }

        if (!NetworkUtils.isAvailable())
        {
            return false;
        }

        if (cache.isDownloaded(keyUri))
        {
            final String filePath = cache.getFilePath(keyUri);

            if (filePath != null) {
                if (filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // Captured so the callback updates the map that owned the file even if
                        // `cache` has been switched by the time the deletion ends.
                        final AudioCacheMap map = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    map.setDownloaded(keyUri, false);
                                    map.setStatus(keyUri, CacheItem.Status.READY);
                                    broadcastDeleted(keyUri, filePath);
                                } else {
                                    broadcastErrorFor(keyUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        });

                        // Deletion runs on the task; its result arrives through the listener
                        // above.
                        task.execute(new String[]{filePath});
                    }
                    else
                    {
                        // The file is already gone, so the item is only reset, with no task and no
                        // DELETED broadcast.
                        cache.setDownloaded(keyUri, false);
                        cache.setStatus(keyUri, CacheItem.Status.READY);
                    }
                }
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Turns deletions reported by a map into DELETED or ERROR broadcasts. Declared before the
     * `cache` initializer, so it is already set when that map is constructed.
     */
    private AudioCacheMap.DeleteResultListener mapCallback = new AudioCacheMap.DeleteResultListener() {

        @Override
        public final void onDeleteResult(String keyUri, String filePath, boolean success) {
            if (success)
            {
                broadcastDeleted(keyUri, filePath);
            }
            else
            {
                broadcastErrorFor(keyUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Built once and reused; PROGRESS changes its text and progress and re-posts it. Its
     * "audio_cache" channel is the one onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Strips folders from a path: the last '/' is used, and '\\' only when there is no '/'.
     * Example: "a/b/song.mp3" gives "song.mp3", "song.mp3" stays as is, and null gives "".
     */
    private static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }

        // Remove folders
        int pos = filePath.lastIndexOf('/');
        if (pos < 0) {
            pos = filePath.lastIndexOf('\\');
        }

        if (pos >= 0) {
            filePath = filePath.substring(pos + 1);
        }

        return filePath;
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String keyUri) {
        if (pendingDownloads != null && keyUri != null) {
            return pendingDownloads.contains(keyUri);
        }

        return false;
    }

    final void broadcastDeleted(String keyUri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.example.iqmusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.iqmusic.extra.FROM_URI", keyUri);
        intent.putExtra("com.example.iqmusic.extra.TO_PATH", filePath);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error without a message; the FILE extra is empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.iqmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.iqmusic.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error tied to one key, with a message shown to the user.
     */
    final void broadcastErrorFor(String keyUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.iqmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.iqmusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.iqmusic.extra.FILE", keyUri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * This accessor and the ones below return neutral defaults when `cache` is null.
     */
    public final CacheItem getItem(String keyUri) {
        return cache != null ? cache.getItem(keyUri) : CacheItem.empty();
    }

    public final boolean isInCache(String keyUri) {
        return cache != null ? cache.contains(keyUri) : false;
    }

    public final boolean hasCacheFile(String keyUri) {
        return cache != null ? cache.isDownloaded(keyUri) : false;
    }

    public final String getCacheFilePath(String keyUri) {
        return cache != null ? cache.getFilePath(keyUri) : "";
    }

    public final String getItemFileName(String keyUri) {
        return cache != null ? cache.getFileName(keyUri) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Plain download: no overwrite and no autoplay.
     */
    public final boolean downloadItem(String keyUri) {
        return startDownload(keyUri, false, false, null);
    }

    /**
     * Starts AudioCacheLoader for one file unless that file is already loading. A pending load
     * naming the same file is cleared so it is not started a second time after a save ends.
     */
    final void startLoader(String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (filename.equals(loadingFilename))
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.example.iqmusic.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        if (filename.equals(pendingLoadFilename))
        {
            pendingLoadFilename = "";
        }
    }

    /**
     * Announces that a cache file has been loaded or merged into the active cache.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.example.iqmusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.iqmusic.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.example.iqmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.iqmusic.extra.FILENAME", filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent instead of a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();

        intent.setAction("com.example.iqmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.iqmusic.extra.FROM_URI", from);
        intent.putExtra("com.example.iqmusic.extra.TO_PATH", to);

        localBroadcast.sendBroadcast(intent);
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every broadcast and receiver registration goes through it, so none of them works before
     * onCreate assigns it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcast;

    /**
     * Field initializers run in textual order: mapCallback is already set here, but cacheCallback
     * is declared later, which is why onCreate attaches the status listener.
     */
    AudioCacheMap cache = new AudioCacheMap(getMaxSize(), mapCallback);

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first because the receiver registrations below use it.
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel channel;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from Android O; the id must match the one the
            // notification builder uses. It is low importance, hidden on the lock screen and
            // without badge, lights or vibration.
            channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map so the service always starts with a usable cache.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(getMaxSize(), mapCallback);
        }

        // Attached here because cacheCallback was still null when the field initializer created
        // the map.
        cache.statusListener = cacheCallback;

        // Each receiver is created and registered once; all of them listen only to in-process
        // broadcasts.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.iqmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.iqmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.iqmusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.iqmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.iqmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.iqmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.iqmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.iqmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Clears any stale saving name so the first save request is not mistaken for a
                // duplicate.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.iqmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.iqmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.iqmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.iqmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Same reset for the loading name.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.iqmusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.iqmusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.iqmusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only starts the service; every other action carries its parameters as extras.
        if (action.equals("com.example.iqmusic.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.example.iqmusic.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");
            // A missing filename falls back to currentFilename; if that is empty as well, save
            // ignores the request.
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }

            // With ONLY_IF_CHANGED, the save happens only when a change is newer than the start of
            // the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.iqmusic.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave())
            {
                save(filename);
            }
        }
        else if (action.equals("com.example.iqmusic.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }

            startLoader(filename);
        }
        else if (action.equals("com.example.iqmusic.AudioCache.action.SET_ITEM"))
        {
            String keyUri = intent.getStringExtra("com.example.iqmusic.extra.FROM_URI");
            String status = intent.getStringExtra("com.example.iqmusic.extra.STATUS");
            if (keyUri != null && status != null)
            {
                // STATUS must be the exact name of a Status constant; Enum.valueOf throws
                // IllegalArgumentException for any other string.
                setItemStatus(keyUri, CacheItem.Status.valueOf(status));
            }
        }
        else if (action.equals("com.example.iqmusic.AudioCache.action.DOWNLOAD"))
        {
            String keyUri = intent.getStringExtra("com.example.iqmusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.iqmusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.iqmusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.iqmusic.extra.AUTOPLAY_INTENT");
            // A missing FROM_URI makes startDownload return false without doing anything.
            startDownload(keyUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.iqmusic.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.example.iqmusic.extra.FROM_URI"));
        }

        // Not restarted by the system after being killed; pending work is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes Android call onRebind for clients binding later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first so no results arrive while the service tears down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saved before `cache` is cleared; the saver looks the map up through the static registry,
        // so it can still read it afterwards.
        saveIfChanged();

        // The map may stay in the static registry after this instance is gone, so its listeners
        // are detached to stop it calling back into this service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here on, the setters do nothing and the accessors return defaults.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the start of a completed save
     * counts as saved.
     */
    private boolean isChangedSinceSave()
    {
        return lastChangeTime > lastCheckTime;
    }

    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged will write the cache,
     * and is broadcast as STATUS_CHANGE with the status name and key.
     */
    private AudioCacheApi.StatusChangeListener cacheCallback = new AudioCacheApi.StatusChangeListener() {

        @Override
        public final void onStatusChanged(String keyUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.example.iqmusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.iqmusic.extra.STATUS", status.name());
            intent.putExtra("com.example.iqmusic.extra.FILE", keyUri);

            localBroadcast.sendBroadcast(intent);

            if (listener != null)
            {
                listener.onStatusChanged(keyUri, status);
            }
        }
    };

    /**
     * Handles the loader's results. A LOADED result with MERGE_AND_DELETE for another file turns
     * that file's map into the active cache for currentFilename, deletes the source file and
     * unregisters its name. A plain LOADED result applies only while its file is still current;
     * CANCELLED and errors apply only to the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.iqmusic.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.iqmusic.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    boolean done = false;

                    // Merge the loaded cache into the current one, then delete its file
                    if (filename.length() > 0) {
                        // A merge only makes sense for a file other than the current one.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCache(filename);
                            if (map != null) {
                                map.deleteListener = mapCallback;
                                map.statusListener = cacheCallback;

                                if (map != cache && cache != null) {
                                    // Entries of the current cache are merged into the loaded map,
                                    // which then replaces it.
                                    map.mergeFrom(cache);
                                }

                                cache = map;

                                // Registered under the current name so later saves of
                                // currentFilename write the merged contents; the source name is
                                // removed from the registry below.
                                registerCache(currentFilename, cache);

                                // The source file lives in the app's private files directory.
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The deletion result is not used; the source name is flagged
                                    // and unregistered regardless.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    });

                                    task.execute(new String[]{filePath});
                                }

                                // Flags the source name in preferences, as the FILE_NOT_FOUND
                                // branch does for a merge source.
                                markNotFound(AudioCacheService.this, filename);

                                if (caches != null) {
                                    caches.remove(filename);
                                }

                                done = true;
                            }
                        }
                    }

                    if (done) {
                        // Stamped so the merged contents count as unsaved.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                }
                else {
                    // A plain load for a file that is no longer current is dropped.
                    if (filename.equals(currentFilename)) {
                        // mustCopy keeps entries already in the active cache, such as statuses set
                        // while the load ran, by merging them into the loaded map.
                        switchCache(filename, /* mustCopy = */true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.iqmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");
                // Results for any file other than the one being loaded are ignored.
                if (filename == null || !filename.equals(loadingFilename))
                {
                    return;
                }

                broadcastCancelled(filename);

                loadingFilename = "";
            }
            else if ("com.example.iqmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.iqmusic.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A missing merge source is only flagged; no error is broadcast and the load
                    // state is left alone.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.example.iqmusic.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.example.iqmusic.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source produce nothing.
                if (mergeAndDelete)
                {

                }
                else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results. Each one applies only to the file in savingFilename; it is
     * announced, the saving name is cleared, and a load waiting in pendingLoadFilename is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.iqmusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // Marks the start of the last completed save. isChangedSinceSave compares this with
                // lastChangeTime, so changes stamped before the save started no longer count as
                // unsaved, while those made during it still do.
                lastCheckTime = saveStartTime;

                Intent localIntent = new Intent();
                localIntent.setAction("com.example.iqmusic.AudioCache.broadcast.SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.example.iqmusic.extra.FILENAME", filename);
                localBroadcast.sendBroadcast(localIntent);

                savingFilename = "";

                // A load recorded while the save ran is started here, once the save has ended.
                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                {
                    startLoader(pendingLoadFilename);

                    pendingLoadFilename = "";
                }
            }
            else if ("com.example.iqmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }

                broadcastCancelled(filename);

                savingFilename = "";

                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                {
                    startLoader(pendingLoadFilename);

                    pendingLoadFilename = "";
                }
            }
            else if ("com.example.iqmusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.iqmusic.extra.FILENAME");

                if (filename == null || !filename.equals(savingFilename))
                {
                    return;
                }

                broadcastError();

                savingFilename = "";

                if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                {
                    startLoader(pendingLoadFilename);

                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. inCurrentCache is true when the download was started for the
     * cache file still active; otherwise a result is applied only if the active cache still
     * contains its key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String filename = intent.getStringExtra("com.example.iqmusic.extra.AUDIO_CACHE_FILENAME");
            // Downloads started without a cache filename never count as current.
            boolean inCurrentCache = filename != null && filename.equals(currentFilename);

            if ("com.example.iqmusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String keyUri = intent.getStringExtra("com.example.iqmusic.extra.FROM_URI");

                if (keyUri != null && keyUri.length() > 0)
                {
                    if (inCurrentCache || cache.contains(keyUri)) {
                        String filePath = intent.getStringExtra("com.example.iqmusic.extra.TO_PATH");

                        cache.setStatus(keyUri, CacheItem.Status.DOWNLOADING);

                        // Marks the key pending even when the download was not started by
                        // startDownload.
                        addPendingDownload(keyUri);

                        Intent localIntent = new Intent();

                        localIntent.setAction("com.example.iqmusic.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.example.iqmusic.extra.FROM_URI", keyUri);
                        localIntent.putExtra("com.example.iqmusic.extra.TO_PATH", filePath);

                        localBroadcast.sendBroadcast(localIntent);
                    }
                }
            }

            // The actions differ, so at most one of this and the branch above runs.
            if ("com.example.iqmusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String keyUri = intent.getStringExtra("com.example.iqmusic.extra.FROM_URI");
                if (keyUri == null || keyUri.length() <= 0)
                {
                    return;
                }

                if (inCurrentCache || cache.contains(keyUri)) {
                    String filePath = intent.getStringExtra("com.example.iqmusic.extra.TO_PATH");

                    cache.setDownloaded(keyUri, true);
                    cache.setStatus(keyUri, CacheItem.Status.DOWNLOADED);

                    // The autoplay intent is sent only after the item is marked DOWNLOADED; a
                    // cancelled pending intent is ignored.
                    boolean autoPlay = intent.getBooleanExtra("com.example.iqmusic.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.iqmusic.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Must be computed before the key is removed below; afterwards
                    // isPendingDownload would return false and the foreground count would not be
                    // lowered.
                    boolean inForeground = inCurrentCache || isPendingDownload(keyUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(keyUri, filePath);

                    // Example: downloads A and B started give a count of 2; A finishing leaves 1
                    // and the notification stays; B finishing reaches 0, saves if changed and
                    // removes the notification.
                    if (inForeground) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file, so AudioCacheUpdater is asked to
                // record it there; its results arrive at AudioCacheUpdaterReceiver. This also runs
                // when the block above already applied the result to the active cache.
                if (!inCurrentCache)
                {
                    String filePath = intent.getStringExtra("com.example.iqmusic.extra.TO_PATH");

                    if (filename == null || filename.isEmpty() || keyUri == null || keyUri.isEmpty() || filePath == null || filePath.isEmpty())
                    {
                        return;
                    }

                    Intent localIntent = new Intent("com.example.iqmusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All extras of the downloader result are copied; the ones below add the
                        // cache filename and set KEY and PATH, the names AudioCacheUpdaterReceiver
                        // reads from the updater's results.
                        localIntent.putExtras(intent.getExtras());
                    }

                    localIntent.putExtra("com.example.iqmusic.extra.AUDIO_CACHE_FILENAME", filename);
                    localIntent.putExtra("com.example.iqmusic.extra.KEY", keyUri);
                    localIntent.putExtra("com.example.iqmusic.extra.PATH", filePath);

                    // From Android O on, the updater is started as a foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(localIntent);
                    }
                    else {
                        startService(localIntent);
                    }
                }
            }
            else if ("com.example.iqmusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String keyUri = intent.getStringExtra("com.example.iqmusic.extra.FROM_URI");
                if (keyUri == null || keyUri.length() <= 0)
                {
                    return;
                }

                if (inCurrentCache || cache.contains(keyUri)) {
                    // Byte counts; both default to 0 when absent, and are cast to int for the
                    // progress bar. Example: 3,000,000 of 5,000,000 bytes fills the bar to 60%.
                    long progress = intent.getLongExtra("com.example.iqmusic.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.iqmusic.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra("com.example.iqmusic.extra.TO_PATH");
                    // The notification shows only the file name, e.g. "/x/cache/abc.mp3" gives
                    // "abc.mp3".
                    String fileName = getFileName(filePath);

                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();

                    // Posted under the foreground notification's id, so it updates that
                    // notification instead of adding one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.example.iqmusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String keyUri = intent.getStringExtra("com.example.iqmusic.extra.FROM_URI");
                if (keyUri == null || keyUri.length() <= 0)
                {
                    return;
                }

                if (inCurrentCache || cache.contains(keyUri)) {
                    // The item is marked CANCELLED in any case; the pending set and count change
                    // only for a download that holds a share of the foreground.
                    cache.setStatus(keyUri, CacheItem.Status.CANCELLED);

                    boolean inForeground = inCurrentCache || isPendingDownload(keyUri);
                    if (inForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.iqmusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String keyUri = intent.getStringExtra("com.example.iqmusic.extra.FROM_URI");
                if (keyUri == null || keyUri.length() <= 0)
                {
                    return;
                }

                if (inCurrentCache || cache.contains(keyUri)) {
                    cache.setStatus(keyUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.example.iqmusic.extra.ERROR_MESSAGE");
                    // A non-empty message is forwarded with the key; otherwise a generic error is
                    // broadcast.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorFor(keyUri, errorMessage);
                    }
                    else {
                        broadcastError();
                    }

                    // Same release of the foreground share as for a cancelled download.
                    boolean inForeground = inCurrentCache || isPendingDownload(keyUri);
                    if (inForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(keyUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished after their cache file stopped
     * being current. Only keys still pending release their share of the foreground and of
     * pendingDownloads; a SAVED result is always announced as downloaded and fires autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.iqmusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String keyUri = intent.getStringExtra("com.example.iqmusic.extra.KEY");
                if (keyUri == null || keyUri.length() <= 0) {
                    return;
                }

                String filePath = intent.getStringExtra("com.example.iqmusic.extra.PATH");

                // The autoplay extras come from the downloader result copied into the updater
                // request.
                boolean autoPlay = intent.getBooleanExtra("com.example.iqmusic.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.example.iqmusic.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }

                if (isPendingDownload(keyUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Both branches announce the download; only a pending key also lowers the
                    // count and may end the foreground state.
                    broadcastDownloaded(keyUri, filePath);

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(keyUri, filePath);
                }

            } else if ("com.example.iqmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String keyUri = intent.getStringExtra("com.example.iqmusic.extra.KEY");
                if (keyUri == null || keyUri.length() <= 0) {
                    return;
                }

                // Cancelled and failed updates broadcast nothing; they only release a pending
                // key's foreground share.
                if (isPendingDownload(keyUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.example.iqmusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String keyUri = intent.getStringExtra("com.example.iqmusic.extra.KEY");
                if (keyUri == null || keyUri.length() <= 0) {
                    return;
                }

                if (isPendingDownload(keyUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(keyUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }
}
