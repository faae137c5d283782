/*
 * Gives the two cache switches as static checks, each returning a constant true.
 */
package com.mivorio.dev442089.app485343;

/**
 * The global cache switches. The app has no setting for them, so caching and the automatic
 * download of queued tracks are always on.
 */
public class CacheSettings {
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
