/*
 * Holds the download state of one cached track: whether its file is present, the file's name and a
 * CacheState. A new or empty() item starts uncached, in state NONE.
 */
package com.mivorio.dev442089.app485343;

import java.io.Serializable;

/**
 * One entry of the audio cache index (AudioCacheMap), keyed there by the track's URL. It is saved
 * with the index by Java serialization.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed so a saved index stays readable while the class's serialized form is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * True while the downloaded file is in the cache directory.
     */
    public boolean cached;

    /**
     * The name of the cached file inside AudioCacheMap.getDirectory(); "" until a download is
     * queued. AudioCacheService.getFilePath turns it into the full path.
     */
    public String fileName = "";

    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
