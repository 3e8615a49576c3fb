/*
 * Keeps one CacheItem per uri in a HashMap guarded by locking on that map, and converts the items
 * to and from the JSON array that the loader, saver and updater read and write. Every setter
 * creates a missing item on first touch through itemFor, so setting any field of an unknown uri
 * adds that uri. Reads return copies, so a caller never sees an item change while holding it.
 * Status changes and old-file deletions are reported to listeners only after the lock is released.
 */
package com.tortabex.dj;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The items of one cache file by uri. It is used from the main thread and from the worker
 * services' threads, so every access to the items holds their lock; listeners are called outside
 * it.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void deleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared instance that starts with no items and no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listener fields are volatile because they can be replaced from one thread while workers
     * read them on another; every use copies the field into a local first, so the null check and
     * the call see the same listener.
     */
    public volatile CacheListener.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * A HashMap is not thread-safe by itself; every access in this class holds
     * synchronized(items).
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Holds the items' lock; creates the item for a new uri.
     */
    private CacheItem itemFor(String uri)
    {
        // The caller must already hold the lock on items; without it, the get followed by put
        // could let two threads each create an item for the same uri.
        CacheItem item = items.get(uri);
        if(item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public final void setStatus(String uri, CacheItem.Status status)
    {
        final CacheItem.Status oldStatus;
        synchronized(items)
        {
            final CacheItem item = itemFor(uri);
            // The old status is read under the same lock as the write, so only the thread that
            // actually changed the value fires the listener.
            oldStatus = item.status;
            item.status = status;
        }
        final CacheListener.StatusListener listener = statusListener;
        // Setting the same status again fires nothing: READY then READY is silent, while READY
        // then QUEUED calls onStatusChanged once.
        if(oldStatus != status && listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    public final void setProgress(String uri, int percent)
    {
        synchronized(items)
        {
            // Progress changes notify no listener; only status changes do.
            itemFor(uri).progress = percent;
        }
    }

    public final void setCached(String uri, boolean isCached)
    {
        synchronized(items)
        {
            itemFor(uri).cached = isCached;
        }
    }

    /**
     * When a cached item moves to a new path while its old file still exists, as a download with
     * overwrite does, the old file is deleted and the result told to deleteListener.
     */
    public final void setPath(final String uri, String path)
    {
        final String oldPath;
        final boolean wasCached;
        synchronized(items)
        {
            final CacheItem item = itemFor(uri);
            oldPath = item.path;
            // The cached flag and the old path are read together under the lock, so the decision
            // below rests on one consistent state of the item.
            wasCached = item.cached;
            item.path = path;
        }
        // Example: an item is cached at /sdcard/dj/beat.mp3, the new path is /sdcard/dj/beat-1.mp3
        // and the old file is present, so the old file is deleted. A never-cached item, an empty
        // old path, the same path again, or an old file that is already gone all skip deletion.
        // The file check runs outside the lock.
        if(wasCached && oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists())
        {
            // FileDeleter is an AsyncTask, so the file is deleted off the caller's thread and
            // onDeleted runs on the main thread.
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public final void onDeleted(boolean deleted)
                {
                    // The listener is read when the delete finishes, so a listener set or cleared
                    // in the meantime is the one that gets called.
                    final DeleteListener listener = deleteListener;
                    if(listener != null)
                    {
                        listener.deleted(uri, oldPath, deleted);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * A copy of the uri's item, or an empty item for a uri the map does not hold.
     */
    public final CacheItem getItem(String uri)
    {
        synchronized(items)
        {
            final CacheItem item = items.get(uri);
            // A copy lets the caller read fields without holding the lock. An unknown uri gets a
            // fresh empty item and, unlike with the setters, is not added to the map.
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    public final boolean contains(String uri)
    {
        synchronized(items)
        {
            return items.containsKey(uri);
        }
    }

    public final boolean isCached(String uri)
    {
        // This goes through getItem, so an untracked uri reads as not cached, and getPath returns
        // an empty string for it.
        return getItem(uri).cached;
    }

    public final String getPath(String uri)
    {
        return getItem(uri).path;
    }

    /**
     * The folder downloads go to, for example /sdcard/dj.
     */
    public final String getDirectory()
    {
        // The path is computed from external storage on every call; nothing is stored.
        return new File(Environment.getExternalStorageDirectory(), "dj").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the uri's last path segment. Downloads never
     * overwrite, so where that file exists a number is added to the name until the path is new:
     * beat.mp3, beat-1.mp3, beat-2.mp3.
     */
    public final String newPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null || name.length() == 0)
        {
            name = "audio";
        }
        // dot > 0 keeps a leading dot as part of the base, so .hidden has no extension.
        // archive.tar.gz splits at the last dot into archive.tar and .gz.
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Example: with beat.mp3 and beat-1.mp3 both present, the loop tries beat-1.mp3 and then
        // beat-2.mp3, and returns beat-2.mp3.
        for(int number = 1; file.exists(); number++)
        {
            file = new File(getDirectory(), base + "-" + number + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Puts every item of other into this map; for a uri that both hold, other's item wins.
     */
    public final void merge(AudioCacheMap other)
    {
        final Map<String, CacheItem> otherItems;
        // other's items are copied under other's lock, and that lock is released before this map's
        // lock is taken. No thread holds both locks at once, so two maps merging into each other
        // in opposite directions cannot deadlock.
        synchronized(other.items)
        {
            otherItems = new HashMap<>(other.items);
        }
        synchronized(items)
        {
            // putAll stores the same CacheItem objects, not copies, so a later setter call on
            // either map changes the item that both maps hold.
            items.putAll(otherItems);
        }
    }

    /**
     * The whole map as a cache file's content: an array of items with their uri, path, cached
     * flag and status.
     */
    public final String toJson() throws JSONException
    {
        final JSONArray array = new JSONArray();
        synchronized(items)
        {
            // HashMap iteration order decides the array order, so item order can differ between
            // saves; readJson matches items by uri and does not depend on order.
            for(final Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                final JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                // progress is not written, so every item's progress is 0 after a save followed by
                // a load.
                object.put("path", entry.getValue().path);
                object.put("cached", entry.getValue().cached);
                object.put("status", entry.getValue().status.name());
                array.put(object);
            }
        }
        return array.toString();
    }

    /**
     * Puts the items of a cache file's content into this map.
     */
    public final void readJson(String json) throws JSONException
    {
        // The text is parsed before the lock is taken, so a malformed document throws before any
        // item is touched.
        final JSONArray array = new JSONArray(json);
        synchronized(items)
        {
            for(int index = 0; index < array.length(); index++)
            {
                final JSONObject object = array.getJSONObject(index);
                // getString throws JSONException when an entry has no uri; entries earlier in the
                // array have already been applied by then. A later entry for the same uri
                // overwrites an earlier one.
                final CacheItem item = itemFor(object.getString("uri"));
                item.path = object.optString("path", "");
                item.cached = object.optBoolean("cached", false);
                // A missing status defaults to READY. valueOf throws IllegalArgumentException for
                // a name that is not in CacheItem.Status.
                item.status = CacheItem.Status.valueOf(object.optString("status", "READY"));
            }
        }
    }
}
