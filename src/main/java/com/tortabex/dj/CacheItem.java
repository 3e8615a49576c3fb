/*
 * A plain mutable record with public fields; it starts with an empty path, not cached, READY and
 * progress 0. AudioCacheMap guards its items with a lock and hands out copies.
 */
package com.tortabex.dj;

/**
 * One uri's entry in an AudioCacheMap: where its file is, whether it is cached, its status and
 * its download progress.
 */
public class CacheItem
{
    public enum Status
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * An empty string, not null, means no file; AudioCacheMap.setPath calls length() on this
     * value.
     */
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    final CacheItem copy()
    {
        final CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
