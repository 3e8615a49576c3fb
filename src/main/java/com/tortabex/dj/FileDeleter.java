/*
 * A one-shot AsyncTask: doInBackground deletes on a pool thread, and onPostExecute delivers the
 * combined result on the main thread.
 */
package com.tortabex.dj;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread whether
 * every file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Starts as true, so an empty path list reports success. One failed delete, including one
        // for a file that did not exist, makes the result false without stopping the remaining
        // deletes.
        boolean deleted = true;
        for(final String path : paths)
        {
            if(!new File(path).delete())
            {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // With a null callback the task still deletes, but reports to no one.
        if(callback != null)
        {
            callback.onDeleted(deleted);
        }
    }
}
