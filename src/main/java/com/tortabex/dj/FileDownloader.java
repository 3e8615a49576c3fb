/*
 * An IntentService that fetches one URL per intent with HttpURLConnection. It checks the status
 * code and the content type before writing anything, then streams the body into the target file
 * while reporting progress by local broadcast. Intents queue on the single worker thread, so
 * downloads run one after another. onDestroy, on the main thread, sets the stopped flag, which the
 * copy loop polls between chunks to end early and remove the partial file.
 */
package com.tortabex.dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra FROM_URI to extra TO_PATH over HTTP, one download at a time. Every broadcast
 * carries the request's extras back: DOWNLOADING when the transfer starts, PROGRESS as the bytes
 * arrive, then DOWNLOADED, CANCELLED (the service was stopped) or ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends IntentService
{
    /**
     * Written on the main thread and read on the worker thread, hence volatile; nothing in this
     * class ever sets it back to false.
     */
    private volatile boolean stopped;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    private void broadcast(Intent request, String action, String errorMessage)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, including FROM_URI and TO_PATH, so each broadcast
        // identifies the download it belongs to.
        broadcast.putExtras(request);
        if(errorMessage != null)
        {
            broadcast.putExtra("com.tortabex.dj.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fromUri = intent.getStringExtra("com.tortabex.dj.extra.FROM_URI");
        // TO_PATH must be present, because new File(null) throws NullPointerException.
        final File toFile = new File(intent.getStringExtra("com.tortabex.dj.extra.TO_PATH"));
        // Without OVERWRITE an existing file is never touched: ERROR is sent and nothing is
        // fetched. With OVERWRITE, the file is replaced once the output stream below opens.
        if(!intent.getBooleanExtra("com.tortabex.dj.extra.OVERWRITE", false) && toFile.exists())
        {
            broadcast(intent, "com.tortabex.dj.FileDownloader.broadcast.ERROR",
                "File already exists: " + toFile.getPath());
            return;
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.tortabex.dj.extra.ACCEPT_HEADER");
            if(accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Only a 2xx status goes on, so a 404 gives ERROR
            // with the message HTTP 404 for the uri, and no file is created.
            final int responseCode = connection.getResponseCode();
            if(responseCode < 200 || responseCode >= 300)
            {
                broadcast(intent, "com.tortabex.dj.FileDownloader.broadcast.ERROR",
                    "HTTP " + responseCode + " for " + fromUri);
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.tortabex.dj.extra.UNACCEPTABLE_MIME_TYPES");
            if(contentType != null && unacceptable != null)
            {
                // Example: text/html; charset=utf-8 becomes text/html. Entries in
                // UNACCEPTABLE_MIME_TYPES are compared exactly as given, so they must be lower
                // case and have no parameters.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if(unacceptable.contains(mimeType))
                {
                    broadcast(intent, "com.tortabex.dj.FileDownloader.broadcast.ERROR",
                        "Unacceptable content type " + mimeType + " for " + fromUri);
                    return;
                }
            }

            // DOWNLOADING is sent only after the checks pass, so a rejected request never shows
            // it.
            broadcast(intent, "com.tortabex.dj.FileDownloader.broadcast.DOWNLOADING", null);
            // The value is -1 when the server sent no Content-Length, and it is passed on
            // unchanged as TOTAL_BYTES.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // broadcast() copies the extras, so one progress request serves every chunk.
            final Intent progress = new Intent(intent);
            progress.putExtra("com.tortabex.dj.extra.TOTAL_BYTES", totalBytes);
            // The output file is opened only here, after every check, so a rejected answer neither
            // creates nor truncates it.
            try(InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(toFile))
            {
                final byte[] buffer = new byte[8192];
                for(int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    // stopped is checked after each read, so a stop is noticed at the next chunk,
                    // and that chunk's data is not written.
                    if(stopped)
                    {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // PROGRESS_BYTES is a running total: two full reads give 8192 and then 16384,
                    // and a final short read of 100 bytes gives 16484. One PROGRESS broadcast goes
                    // out per chunk.
                    progress.putExtra("com.tortabex.dj.extra.PROGRESS_BYTES", progressBytes);
                    broadcast(progress, "com.tortabex.dj.FileDownloader.broadcast.PROGRESS", null);
                }
            }
            if(stopped)
            {
                // A stopped download leaves no partial file behind.
                toFile.delete();
                broadcast(intent, "com.tortabex.dj.FileDownloader.broadcast.CANCELLED", null);
            }
            else
            {
                broadcast(intent, "com.tortabex.dj.FileDownloader.broadcast.DOWNLOADED", null);
            }
        }
        catch(IOException ex)
        {
            // Whatever was written is removed. With OVERWRITE, this also removes the earlier file
            // when the failure happens before the body is read.
            toFile.delete();
            broadcast(intent, "com.tortabex.dj.FileDownloader.broadcast.ERROR", String.valueOf(ex));
        }
        finally
        {
            // This runs on every path, including the early returns for a bad status or content
            // type.
            if(connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
