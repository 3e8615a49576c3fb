/*
 * Handles a download that finishes after the current cache file has changed. It brings that other
 * file's map into memory if needed, marks the uri cached and DOWNLOADED at the given path, and
 * writes the file back. It reuses AudioCacheLoader.readCache and AudioCacheSaver.writeCache, so
 * the JSON it writes matches theirs. The test downloadForAnotherCacheFileLandsInThatFile drives
 * this path and checks that the current map does not gain the uri.
 */
package com.tortabex.dj;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of another cache file than the current one, and writes
 * that file. Started in the foreground with action SET_DOWNLOADED and extras AUDIO_CACHE_FILENAME,
 * KEY (the uri) and PATH; broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR
 * with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Shows the saver's notification, but under this service's own id.
        startForeground(R.id.audio_update_notification, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.tortabex.dj.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.tortabex.dj.extra.KEY");
        final String path = intent.getStringExtra("com.tortabex.dj.extra.PATH");

        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is put before the try, so the ERROR broadcast carries it too.
        broadcast.putExtra("com.tortabex.dj.extra.KEY", key);
        try
        {
            // The map registered under the file's name, else the one in its file, else a new one.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A registered map is a live one, so the changes below reach everything holding it,
            // not only the file.
            if(map == null)
            {
                try
                {
                    map = AudioCacheLoader.readCache(this, filename);
                }
                catch(FileNotFoundException ex)
                {
                    // A missing file starts a new empty map, which the write below then creates;
                    // any other read failure goes to ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath runs before setCached, so whether setPath deletes an old file depends on
            // whether the item was already cached before this download.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is written whether it came from the registry, from the file or was newly
            // created.
            AudioCacheSaver.writeCache(this, filename, map);

            broadcast.setAction("com.tortabex.dj.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.tortabex.dj.extra.PATH", path);
            broadcast.putExtra("com.tortabex.dj.extra.AUTOPLAY",
                intent.getBooleanExtra("com.tortabex.dj.extra.AUTOPLAY", false));
            final Parcelable autoplayIntent =
                intent.getParcelableExtra("com.tortabex.dj.extra.AUTOPLAY_INTENT");
            // The value is passed through as a Parcelable and is null when the request had none.
            broadcast.putExtra("com.tortabex.dj.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        catch(IOException | JSONException ex)
        {
            broadcast.setAction("com.tortabex.dj.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
