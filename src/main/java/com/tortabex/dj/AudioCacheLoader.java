/*
 * Runs on an IntentService worker thread. It loads a JSON cache file from app-private storage into
 * a fresh AudioCacheMap, hands that map to AudioCacheService.registerCache, and reports the
 * outcome through a local broadcast. readCache is static and uses only its arguments, so
 * AudioCacheUpdater and the tests call it without a loader instance.
 */
package com.tortabex.dj;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private file named by extra FILENAME into a new map, registers it under that
 * name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it cannot be
 * read. Every result carries the request's MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        // The name given here is the worker thread's name; intents are handled one at a time on
        // that thread, in arrival order.
        super("AudioCacheLoader");
    }

    /**
     * A new map holding the items of the app's private file named filename.
     */
    static AudioCacheMap readCache(Context context, String filename)
        throws IOException, JSONException
    {
        // The whole file is buffered before decoding, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        try(InputStream in = context.openFileInput(filename))
        {
            final byte[] buffer = new byte[8192];
            for(int count = in.read(buffer); count >= 0; count = in.read(buffer))
            {
                content.write(buffer, 0, count);
            }
        }
        // The map is created with no delete listener; a caller that needs deletions reported has
        // to set deleteListener on the returned map.
        final AudioCacheMap map = new AudioCacheMap(null);
        map.readJson(new String(content.toByteArray(), StandardCharsets.UTF_8));
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String filename = intent.getStringExtra("com.tortabex.dj.extra.FILENAME");
        String action;
        try
        {
            // readCache finishes before registerCache is called, so a map is registered only when
            // the file was fully read and parsed; on any exception nothing is registered.
            AudioCacheService.registerCache(filename, readCache(this, filename));
            action = "com.tortabex.dj.AudioCacheLoader.broadcast.LOADED";
        }
        catch(FileNotFoundException ex)
        {
            // FileNotFoundException is a subclass of IOException, so this catch has to stay ahead
            // of the broader one to be reached at all.
            action = "com.tortabex.dj.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch(IOException | JSONException ex)
        {
            action = "com.tortabex.dj.AudioCacheLoader.broadcast.ERROR";
        }

        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.tortabex.dj.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed back so the receiver can tell a merge request from a plain
        // load; when the request lacks it, it reads as false.
        broadcast.putExtra("com.tortabex.dj.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.tortabex.dj.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
