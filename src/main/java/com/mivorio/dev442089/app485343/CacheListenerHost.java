/*
 * Declares the callback that reports a new CacheState for the track at a given URI.
 */
package com.mivorio.dev442089.app485343;

/**
 * Implemented by AudioCacheService, which listens to the status changes of its AudioCacheMap.
 */
public interface CacheListenerHost {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
