/*
 * Only a nested callback type; AudioCacheMap calls StatusListener outside its lock and passes the
 * uri as fileName.
 */
package com.tortabex.dj;

/**
 * Implemented by the service that keeps the item map. StatusListener is told of every item status
 * change.
 */
public interface CacheListener
{
    interface StatusListener
    {
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
