/*
 * Keeps an in-memory map of cached audio items for one cache file, starts the download, load, save
 * and update services that act on it, and reports each outcome through local broadcasts. Requests
 * come in either as onStartCommand actions or as calls to the public methods on the binder that
 * onBind returns. Results come back as local broadcasts to four inner receivers, which are
 * registered in onCreate and unregistered in onDestroy. The timestamps lastChangeTime,
 * lastSaveTime and saveStartTime decide whether the map needs writing; a save starts when the last
 * active download ends or the service is destroyed. savingFile, loadingFile and pendingLoad order
 * the work so that a load request for the file being saved waits until the saver reports back.
 */
package com.tortabex.dj;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance owns cacheMap and all the bookkeeping fields. The inner receivers are non-static,
 * so they read and write those fields directly, and LocalBroadcastManager delivers their
 * broadcasts on the main thread.
 */
public class AudioCacheService extends Service implements CacheListener
{
    /**
     * Passed to every map this service adopts: the constructor default, switchToFile and the
     * merge-and-delete load path. Deletions done by the map are therefore reported whichever map
     * is current.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void deleted(String fromUri, String toPath, boolean success)
        {
            if(success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                // The FILE extra names the uri, and the message names the local path that could
                // not be removed.
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Every item status change moves lastChangeTime forward, which makes hasUnsavedChanges true.
     * The next saveIfChanged then writes the map. The local broadcast is sent before the external
     * listener is called.
     */
    private CacheListener.StatusListener itemListener = new CacheListener.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.tortabex.dj.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.tortabex.dj.extra.STATUS", status.name());
            intent.putExtra("com.tortabex.dj.extra.FILE", fileName);
            // Goes through LocalBroadcastManager, so only receivers in this process get it. The
            // status travels as its enum name, so a receiver must turn it back with
            // CacheItem.Status.valueOf.
            broadcaster.sendBroadcast(intent);

            if(externalListener != null)
            {
                externalListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * These four are created and registered in onCreate only while null, and unregistered and set
     * back to null in onDestroy. A non-null value therefore also means "registered".
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast and every receiver registration goes through it, so nothing
     * may send before onCreate has run.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Name of the cache file that cacheMap belongs to. While it is empty, saveIfChanged starts
     * nothing, because startSaver rejects empty names.
     */
    String currentFile = "";

    /**
     * Stamped on every status change and after each load or merge. Compared with lastSaveTime to
     * decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Takes the value of saveStartTime only when the saver confirms the save of savingFile.
     * Cancelled or failed saves leave it unchanged, so the changes stay pending.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the file AudioCacheSaver is writing, or empty when no save is running. It is null
     * until onCreate sets it; startSaver's equals test handles null. Blocks a second save of the
     * same file and holds back loads of it.
     */
    private String savingFile;
    /**
     * Name of the file AudioCacheLoader is reading. While set, loadCache ignores further requests
     * for the same name.
     */
    private String loadingFile;
    /**
     * A load request that arrived while the same file was being saved. Each saver outcome replays
     * it through loadCache.
     */
    private String pendingLoad = "";
    /**
     * Number of download requests holding the foreground notification. Each finishing path
     * decrements it and clamps at 0. Reaching 0 saves the map if it changed and then drops the
     * foreground.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. Created lazily and set back to null once emptied, so every
     * reader checks for null first.
     */
    private Set<String> pendingUrls;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so that progress updates rebuild the same notification that
     * startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Maps keyed by cache-file name. startSaver registers a map here just before it starts the
     * saver with only the name in its intent. Static, so the entries outlive any single service
     * instance.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty or null name does nothing. A null map removes the entry. The registry is created on
     * the first valid call, even when that call only removes.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0)
        {
            if(caches == null)
            {
                caches = new ConcurrentHashMap<>();
            }
            if(map != null)
            {
                caches.put(filename, map);
            }
            else
            {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, for a name never registered, and before any
     * registration at all.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if(filename != null && filename.length() > 0 && caches != null)
        {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Replaced by switchToFile and by the merge-and-delete load path, and set to null in
     * onDestroy. The public accessors check it for null for that reason.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private CacheListener.StatusListener externalListener;

    /**
     * Goes through startSaver, so the same guards apply: an empty name, or a save of that same
     * file already in progress, starts nothing.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Reads a flag from the private preferences file named after this class, under the key
     * "notfound_" followed by the file name. filename must be non-null, because its length is read
     * first. An empty name gives false.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if(filename.length() > 0)
        {
            final SharedPreferences prefs =
                context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs != null)
            {
                return prefs.getBoolean(
                    "notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Writes the flag that isNotFound reads. It is only ever set to true, and nothing here clears
     * it.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            final SharedPreferences prefs =
                context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background. A later isNotFound in the same process therefore sees true
                    // straight away.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Compares wall-clock stamps. For example, a status change at 5000 after a save started at
     * 4000 gives true; once a save started at 6000 is confirmed, it gives false again.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built on first use. The channel id "audio_cache" must match the channel that onCreate
     * creates on Android O and later. setOnlyAlertOnce keeps repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set drops duplicates, so tracking a URI from download() and again from the DOWNLOADING
     * broadcast leaves one entry.
     */
    private void trackDownload(String uri)
    {
        if(pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * Saves only currentFile, and only when a change is newer than the last confirmed save. Called
     * when the last download finishes and from onDestroy.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the name before starting the saver, so the name in the intent is
     * enough to find the map. A request for the file already being saved is dropped, not queued.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if(filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFile))
        {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, map);
            saverIntent.putExtra("com.tortabex.dj.extra.FILENAME", filename);
            savingFile = filename;
            // Stamped before the saver starts. A change at 4500 during a save started at 4000
            // leaves lastSaveTime at 4000 once SAVED arrives, so the map is still seen as changed.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later, and startService
            // on older versions.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Acts only on replies whose FILENAME equals savingFile; replies for any other name are
     * ignored. Every accepted outcome clears savingFile and then replays a load that was held
     * back.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.tortabex.dj.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    // Changes made after the save started may be missing from the file, so they
                    // stay unsaved.
                    lastSaveTime = saveStartTime;

                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.tortabex.dj.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.tortabex.dj.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                    // savingFile is cleared before the replay. Otherwise loadCache would see the
                    // same name still saving and park it in pendingLoad again.
                    savingFile = "";
                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        loadCache(pendingLoad);
                        // Cleared even if loadCache did nothing. A load already running for that
                        // name means the held-back request is simply dropped.
                        pendingLoad = "";
                    }
                }
            }
            else if("com.tortabex.dj.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
            else if("com.tortabex.dj.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
                if(filename != null && filename.equals(savingFile))
                {
                    // The generic error carries an empty FILE extra, so listeners cannot tie it to
                    // the file that failed to save.
                    broadcastError();
                    savingFile = "";
                    if(pendingLoad != null && pendingLoad.length() > 0)
                    {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Forwards to the current map. Like the accessors below, it does nothing after onDestroy has
     * set cacheMap to null.
     */
    public final void setProgress2(String uri, int percent)
    {
        if(cacheMap != null)
        {
            cacheMap.setProgress(uri, percent);
        }
    }
    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if(cacheMap != null)
        {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemFlag(String uri, boolean isCached)
    {
        if(cacheMap != null)
        {
            cacheMap.setCached(uri, isCached);
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String uri)
    {
        if(cacheMap != null)
        {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String uri)
    {
        if(cacheMap != null)
        {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri)
    {
        if(cacheMap != null)
        {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String uri)
    {
        if(cacheMap != null)
        {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * True only between trackDownload and removal by one of the finishing handlers. A null uri
     * gives false.
     */
    final boolean isDownloading(String uri)
    {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    /**
     * For an unknown name, starts an empty registered map and an asynchronous load, and the
     * previous map is dropped whatever mergeCache says. When LOADED arrives, the handler calls
     * this again with mergeCache true; that takes the second branch with whatever map is
     * registered under the name then. For a known name, the registered map is rewired to this
     * service's listeners, optionally absorbs the current map, and becomes current.
     */
    final void switchToFile(String filename, boolean mergeCache)
    {
        AudioCacheMap map = getCache(filename);
        if(map == null)
        {
            cacheMap = new AudioCacheMap(mapListener);
            // The listener is attached before the load starts, so status changes made to the new
            // map are stamped and broadcast.
            cacheMap.statusListener = itemListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            // The identity test keeps a map from being merged into itself when the current map is
            // already the registered one.
            if(mergeCache && cacheMap != null && map != cacheMap)
            {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set last. Any receiver that compares against currentFile sees the new name only once the
        // map swap is done.
        currentFile = filename;
    }

    /**
     * Neither overwrites nor autoplays, and has no PendingIntent.
     */
    public final boolean downloadIfAbsent(String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file present, or a
     * download was started. Returns false for no map, an empty URI, or no network. Every call past
     * the first test raises activeDownloads and goes foreground. Paths that start nothing give
     * that back through releaseDownload; started downloads are given back by the receivers when
     * they finish.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay,
                            PendingIntent pendingIntent)
    {
        // Checked before the counter is raised, so a repeated request does not inflate
        // activeDownloads.
        if(isDownloading(uri))
        {
            return true;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        activeDownloads++;
        // Uses the same notification id as the progress updates, so those updates replace this
        // notification.
        startForeground(R.id.audio_download_notification, notification);

        if(cacheMap != null && uri != null && uri.length() > 0)
        {
            // The overwrite argument only decides whether this cache check is skipped. A cached
            // flag whose file no longer exists falls through to a fresh download.
            if(!overwrite && cacheMap.isCached(uri))
            {
                final String path = cacheMap.getPath(uri);
                if(new File(path).exists())
                {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.tortabex.dj.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.tortabex.dj.extra.FROM_URI", uri);
                    intent.putExtra("com.tortabex.dj.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    releaseDownload();
                    return true;
                }
            }

            if(NetworkChecker.isAvailable())
            {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                new File(cacheMap.getDirectory()).mkdirs();
                // A new path is picked and stored on the item. The intent then reads it back
                // through getPath.
                String toPath = cacheMap.newPath(uri);
                cacheMap.setPath(uri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.tortabex.dj.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.tortabex.dj.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.tortabex.dj.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.tortabex.dj.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file in use now. FileDownloaderReceiver compares
                // this tag with currentFile later, to tell whether the result belongs to the
                // current map.
                downloadIntent.putExtra("com.tortabex.dj.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.tortabex.dj.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                {
                    downloadIntent.putExtra("com.tortabex.dj.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                /* do not overwrite an existing file */
                downloadIntent.putExtra("com.tortabex.dj.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<String>();
                // Put in the list of unacceptable MIME types sent with the request.
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                    "com.tortabex.dj.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(downloadIntent);
                // Tracked only after the service is started. The counter raised above stays raised
                // until a downloader or updater receiver reports this URI.
                trackDownload(uri);

                return true;
            }
        }
        releaseDownload();
        return false;
    }

    /**
     * Gives back what download() took for a request that starts no download: the counter goes
     * down, and at 0 the foreground is dropped.
     */
    private void releaseDownload()
    {
        activeDownloads--;
        // Clamped, so that one extra release from 0 resets to 0 instead of going negative. For
        // example, with one request active, the count goes from 1 to 0 and the foreground
        // notification is removed.
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * A request for the file already loading is ignored. loadingFile is cleared by LOADED for
     * currentFile and by CANCELLED, FILE_NOT_FOUND or ERROR for that file. A request for the file
     * being saved waits in pendingLoad until the save ends.
     */
    final void loadCache(String filename)
    {
        if(filename != null && filename.length() > 0 && filename.equals(savingFile))
        {
            pendingLoad = filename;
        }
        else if(filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.tortabex.dj.extra.FILENAME", filename);
            loadingFile = filename;
            // A plain startService, unlike the saver, which is started as a foreground service.
            startService(loaderIntent);
            if(filename.equals(pendingLoad))
            {
                pendingLoad = "";
            }
        }
    }

    /**
     * Handles two kinds of load result. A normal load of currentFile becomes the current map. A
     * merge-and-delete load of another file is folded into the current map, and that file is then
     * deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.tortabex.dj.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    if(intent.getBooleanExtra("com.tortabex.dj.extra.MERGE_AND_DELETE", false))
                    {
                        /* merge the loaded map into the current one, then delete its file */
                        boolean success = false;
                        // A merge-and-delete load of the current file itself does nothing and
                        // sends no broadcast.
                        if(filename.length() > 0 && !filename.equals(currentFile))
                        {
                            // Relies on the loaded map being registered under its own file name;
                            // if it is not, no merge happens and no broadcast is sent.
                            AudioCacheMap map = getCache(filename);
                            if (map != null)
                            {
                                map.deleteListener = mapListener;
                                map.statusListener = itemListener;
                                if (map != cacheMap && cacheMap != null)
                                {
                                    // The current entries are merged into the loaded map. The
                                    // loaded map then becomes current and is registered under
                                    // currentFile, so it now stands for the current file.
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCache(currentFile, cacheMap);
                                // Resolves the name inside the app's private files directory,
                                // where the cache files are read from.
                                final File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists())
                                {
                                    // The delete result is ignored; the registry entry and the
                                    // not-found flag are updated whether or not the file goes
                                    // away.
                                    new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleted(boolean deleted)
                                        {
                                        }
                                    }).execute(new String[]{path});
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null)
                                {
                                    // Dropping the old name means getCache no longer finds it. The
                                    // merged map is reachable only under currentFile.
                                    caches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success)
                        {
                            // Bumping lastChangeTime marks the merged result as unsaved, so the
                            // next saveIfChanged writes it to currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFile))
                    {
                        switchToFile(filename, true);
                        if(filename.equals(pendingLoad))
                        {
                            pendingLoad = "";
                        }
                        // Stamped for the same reason as in the merge path: the map, now merged,
                        // is treated as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if("com.tortabex.dj.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if("com.tortabex.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only recorded in preferences,
                // with no error broadcast. For a normal load of loadingFile, ERROR is broadcast
                // and the load slot is freed.
                if(intent.getBooleanExtra("com.tortabex.dj.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if(filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if("com.tortabex.dj.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
                // Errors in merge-and-delete loads are not reported at all. Only an error in a
                // normal load of loadingFile is broadcast.
                if(!intent.getBooleanExtra("com.tortabex.dj.extra.MERGE_AND_DELETE", false))
                {
                    if(filename != null && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the item is marked cached and a network is available, even if the path
     * is empty and nothing happens. Returns false when there is no map, the URI is empty, no
     * network is available, or the item is not cached. A file on disk is deleted in the background
     * and reported through the callback. An already missing file only updates the map, with no
     * broadcast.
     */
    public final boolean deleteCache(final String uri)
    {
        if(cacheMap != null && uri != null && uri.length() > 0 && NetworkChecker.isAvailable())
        {
            if(cacheMap.isCached(uri))
            {
                final String path = cacheMap.getPath(uri);
                if(path != null && path.length() > 0)
                {
                    if(new File(path).exists())
                    {
                        new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public final void onDeleted(boolean success)
                            {
                                if(success)
                                {
                                    // Reads the field when the callback runs. This skips the
                                    // update if onDestroy has cleared it, and otherwise updates
                                    // whichever map is current at that moment.
                                    if(cacheMap != null)
                                    {
                                        cacheMap.setCached(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    }
                                    broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    broadcastErrorFor(uri,
                                        getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[]{path});
                    }
                    else
                    {
                        // The file is already gone, so the item is unmarked at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setCached(uri, false);
                        cacheMap.setStatus(uri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sent after both kinds of successful load, with the name of the loaded file.
     */
    final void broadcastLoaded(String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tortabex.dj.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortabex.dj.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tortabex.dj.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortabex.dj.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which item or file the error is about.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent();
        intent.setAction("com.tortabex.dj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortabex.dj.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries both the URI and a readable message, unlike broadcastError.
     */
    final void broadcastErrorFor(String uri, String errorMessage)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tortabex.dj.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortabex.dj.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.tortabex.dj.extra.FILE", uri);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tortabex.dj.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortabex.dj.extra.FROM_URI", uri);
        intent.putExtra("com.tortabex.dj.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for downloads of the current map and for updates applied to another cache file.
     */
    final void broadcastDownloaded(String uri, String path)
    {
        final Intent intent = new Intent();
        intent.setAction("com.tortabex.dj.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tortabex.dj.extra.FROM_URI", uri);
        intent.putExtra("com.tortabex.dj.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receives the results of AudioCacheUpdater. This service starts that updater for finished
     * downloads tagged with another cache file, and each result names its URI in KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.tortabex.dj.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String keyUri = intent.getStringExtra("com.tortabex.dj.extra.KEY");
                if(keyUri != null && keyUri.length() > 0)
                {
                    final String toPath = intent.getStringExtra("com.tortabex.dj.extra.PATH");
                    // AUTOPLAY and its PendingIntent reach this receiver because the forwarding in
                    // FileDownloaderReceiver copies every extra of the downloader's broadcast.
                    if(intent.getBooleanExtra("com.tortabex.dj.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.tortabex.dj.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex)
                            {
                                // Do nothing for now
                            }
                        }
                    }
                    // Only a tracked URI frees a download slot. An untracked one is still reported
                    // as DOWNLOADED.
                    if (isDownloading(keyUri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(keyUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(keyUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            // The save starts before the foreground is dropped, and runs only when
                            // no other download is still counted.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(keyUri, toPath);
                        /* Not currently downloading */
                    }
                }
            }
            else if("com.tortabex.dj.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String keyUri = intent.getStringExtra("com.tortabex.dj.extra.KEY");
                if(keyUri != null && keyUri.length() > 0)
                {
                    if (isDownloading(keyUri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(keyUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        /* Not currently downloading */
                    }
                }
            }
            else if("com.tortabex.dj.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String keyUri = intent.getStringExtra("com.tortabex.dj.extra.KEY");
                if(keyUri != null && keyUri.length() > 0)
                {
                    if (isDownloading(keyUri))
                    {
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(keyUri);
                            if(pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        /* Not currently downloading */
                    }
                }
            }
        }
    }

    /**
     * Handles results from FileDownloader. sameFile is true when the result is tagged with
     * currentFile. Otherwise the receiver acts on the current map only for URIs that map already
     * contains.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.tortabex.dj.extra.AUDIO_CACHE_FILENAME");
            /* is this FileDownloader operation associated with the current AudioCacheMap? */
            boolean sameFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.tortabex.dj.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.tortabex.dj.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (sameFile || cacheMap.contains(uri))
                    {
                        String toPath = intent.getStringExtra("com.tortabex.dj.extra.TO_PATH");
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        // Also covers downloads this service did not start itself; the set drops
                        // duplicates. activeDownloads is not raised here.
                        trackDownload(uri);

                        Intent statusBroadcast = new Intent();
                        statusBroadcast.setAction("com.tortabex.dj.AudioCache.broadcast.DOWNLOADING");
                        statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        statusBroadcast.putExtra("com.tortabex.dj.extra.FROM_URI", uri);
                        statusBroadcast.putExtra("com.tortabex.dj.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(statusBroadcast);
                    }
                }
            }

            if ("com.tortabex.dj.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.tortabex.dj.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(sameFile || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.tortabex.dj.extra.TO_PATH");
                        // Marked cached before the status changes, so listeners reacting to
                        // DOWNLOADED already see the item as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.tortabex.dj.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.tortabex.dj.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex)
                                {
                                    // Do nothing for now
                                }
                            }
                        }

                        // Worked out before the URI is removed from pendingUrls, because
                        // isDownloading would return false once it is gone.
                        boolean doSave = sameFile || isDownloading(fromUri);
                        if(pendingUrls != null)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        // Broadcast before the counter drops, so listeners hear about the download
                        // before any save or stopForeground.
                        broadcastDownloaded(fromUri, toPath);

                        if (doSave)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another cache file is handed to
                    // AudioCacheUpdater so that file's AudioCacheMap records it
                    if(!sameFile)
                    {
                        String toPath = intent.getStringExtra("com.tortabex.dj.extra.TO_PATH");
                        // Forwarded only when the cache name, the URI and the path are all
                        // non-empty.
                        if((audioCacheFilename != null && !audioCacheFilename.isEmpty())
                            && (fromUri != null && !fromUri.isEmpty())
                            && (toPath != null && !toPath.isEmpty()))
                        {
                            final Intent updaterIntent = new Intent(
                                "com.tortabex.dj.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra first and then sets the three the updater keys
                            // on, so those three take precedence over any copied values.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.tortabex.dj.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.tortabex.dj.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.tortabex.dj.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.tortabex.dj.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.tortabex.dj.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(sameFile || cacheMap.contains(fromUri))
                    {
                        // Both counts default to 0 when missing. The (int) casts below keep only
                        // the low 32 bits of each count.
                        final long progressBytes =
                            intent.getLongExtra("com.tortabex.dj.extra.PROGRESS_BYTES", 0);
                        final long totalBytes =
                            intent.getLongExtra("com.tortabex.dj.extra.TOTAL_BYTES", 0);

                        final String toPath = intent.getStringExtra("com.tortabex.dj.extra.TO_PATH");
                        String filename = "";

                        if(toPath != null)
                        {
                            final int lastSlashPosition = toPath.lastIndexOf('/');
                            if(lastSlashPosition < 0)
                            {
                                final int lastBackslashPosition = toPath.lastIndexOf('\\');
                                filename = toPath;
                                if (lastBackslashPosition >= 0)
                                {
                                    filename = toPath.substring(lastBackslashPosition + 1);
                                }
                            }
                            else
                            {
                                filename = toPath.substring(lastSlashPosition + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // Uses the same id as startForeground, so the foreground notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.tortabex.dj.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.tortabex.dj.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    // The status is set only when the result belongs to the current map. The slot
                    // is freed whenever the result is for the current file or for a tracked URI.
                    if(sameFile || cacheMap.contains(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }

                    if (sameFile || isDownloading(fromUri))
                    {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.tortabex.dj.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.tortabex.dj.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0)
                {
                    if(sameFile || cacheMap.contains(fromUri))
                    {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.tortabex.dj.extra.ERROR_MESSAGE");
                        // A non-empty message goes out with the URI; otherwise the generic error
                        // with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastErrorFor(fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }
                    }

                    if (sameFile || isDownloading(fromUri))
                    {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a new binder on each bind, wrapping this instance so that clients can call its
        // public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is read without a null check, so every start intent must carry an action.
        // START_NOT_STICKY keeps the system from restarting the service with a null intent.
        final String action = intent.getAction();

        if(action.equals("com.tortabex.dj.AudioCache.action.START"))
        {
            /* nothing to do */
        }
        else if(action.equals("com.tortabex.dj.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
            // An empty name falls back to currentFile. If both are empty, startSaver ignores the
            // request.
            if((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED, the file is always saved. With it, lastChangeTime 5000
            // against lastSaveTime 4000 saves, while equal stamps skip the save.
            if(!intent.getBooleanExtra("com.tortabex.dj.extra.ONLY_IF_CHANGED", false) ||
                hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.tortabex.dj.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
            if((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0)
            {
                filename = currentFile;
            }
            loadCache(filename);
        }
        else if(action.equals("com.tortabex.dj.AudioCache.action.SET_ITEM"))
        {
            /* nothing to do */
        }
        else if(action.equals("com.tortabex.dj.AudioCache.action.DOWNLOAD"))
        {
            // The boolean result is dropped. Callers learn the outcome from the broadcasts.
            download(
                intent.getStringExtra("com.tortabex.dj.extra.FROM_URI"),
                intent.getBooleanExtra("com.tortabex.dj.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.tortabex.dj.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.tortabex.dj.extra.AUTOPLAY_INTENT")
            );
        }
        else if(action.equals("com.tortabex.dj.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("com.tortabex.dj.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must run first, because the receiver registrations below and every broadcast use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The channel id has to match the
        // one used by getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Build the notification channel
            NotificationChannel notificationChannel = new NotificationChannel (
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel (notificationChannel);
        }

        // Replaces a missing map, or the shared EMPTY one, so that the listener attached below
        // never lands on EMPTY.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        if(downloaderReceiver == null)
        {
            final IntentFilter downloaderFilter = new IntentFilter("com.tortabex.dj.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.tortabex.dj.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.tortabex.dj.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.tortabex.dj.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.tortabex.dj.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if(saverReceiver == null)
        {
            final IntentFilter saverFilter = new IntentFilter("com.tortabex.dj.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.tortabex.dj.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.tortabex.dj.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            // Resetting the state together with registration means no stale save blocks new
            // requests.
            savingFile = "";
        }

        if(loaderReceiver == null)
        {
            final IntentFilter loaderFilter = new IntentFilter("com.tortabex.dj.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.tortabex.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.tortabex.dj.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.tortabex.dj.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if(updaterReceiver == null)
        {
            final IntentFilter updaterFilter = new IntentFilter("com.tortabex.dj.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.tortabex.dj.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.tortabex.dj.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before anything else, so no result arrives while the service
        // is tearing down.
        if(downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged runs below, so the equality guard in startSaver cannot
            // block the final save.
            savingFile = "";
        }

        if(loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver may still run, but its SAVED reply is no longer received here, so lastSaveTime
        // does not move.
        saveIfChanged();

        if(cacheMap != null) {
            // The map may still sit in the static registry. Detaching the listeners stops it from
            // calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        // Only defers to the base class; the cache map and the registry are left as they are.
        super.onLowMemory();
    }
}
