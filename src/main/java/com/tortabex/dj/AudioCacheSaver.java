/*
 * Persists one registered AudioCacheMap as JSON in app-private storage from a foreground
 * IntentService, then reports SAVED or ERROR by local broadcast. writeCache and workNotification
 * are static helpers that AudioCacheUpdater also uses, so both services write files the same way
 * and show the same notification. The foreground is taken in onStartCommand on the main thread and
 * dropped at the end of onHandleIntent on the worker thread.
 */
package com.tortabex.dj;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under extra FILENAME to the app's private file of that name, in the
 * foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification a worker started with startForegroundService shows while it works.
     */
    static Notification workNotification(Context context)
    {
        // The channel id audio_cache has to exist before this notification is posted on Android 8
        // and later; the test checks that starting AudioCacheService creates it.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes the map as the content of the app's private file named filename.
     */
    static void writeCache(Context context, String filename, AudioCacheMap map)
        throws IOException, JSONException
    {
        // The JSON is built before the file is opened, so a JSONException leaves the existing file
        // as it was.
        final byte[] content = map.toJson().getBytes(StandardCharsets.UTF_8);
        // MODE_PRIVATE replaces the file's content rather than appending to it.
        try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            out.write(content);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so the foreground is taken before any work.
        startForeground(R.id.audio_save_notification, workNotification(this));
        // Returning IntentService's own result queues the intent for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
        // This is null when no map is registered under the name; in that case nothing is written
        // and ERROR is broadcast.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        boolean saved = false;
        if(map != null)
        {
            try
            {
                writeCache(this, filename, map);
                saved = true;
            }
            catch(IOException | JSONException ex)
            {
                // saved stays false, so ERROR is broadcast.
            }
        }

        final Intent broadcast = new Intent();
        broadcast.setAction(saved ? "com.tortabex.dj.AudioCacheSaver.broadcast.SAVED"
            : "com.tortabex.dj.AudioCacheSaver.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tortabex.dj.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification that workNotification built.
        stopForeground(true);
    }
}
