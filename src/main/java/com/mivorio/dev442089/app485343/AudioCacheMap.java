package com.mivorio.dev442089.app485343;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: each track URL maps to its CacheItem. Past the size given to the
 * constructor, the least recently used entry is dropped and its file deleted, which deleteListener
 * reports. AudioCacheSaver and AudioCacheLoader write and read the whole map by Java
 * serialization; the listeners are not saved. The methods are synchronized, and the saver holds
 * the same lock while it writes, because the map changes on the main thread while services write
 * it on their worker threads.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * A placeholder; AudioCacheService replaces it with a fresh map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called with the URL on every setStatus.
     */
    public transient CacheListenerHost.StatusListener statusListener;
    public transient DeleteListener deleteListener;

    private final int maxSize;
    private final HashMap<String, Integer> progress = new HashMap<>();

    public AudioCacheMap(int size, DeleteListener listener) {
        // access order, so the eldest entry is the least recently used
        super(16, 0.75f, true);
        maxSize = size;
        deleteListener = listener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        boolean remove = size() > maxSize;
        if (remove) {
            progress.remove(eldest.getKey());
            String name = eldest.getValue().fileName;
            File file = new File(getDirectory(), name);
            if (name.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
        }
        return remove;
    }

    private CacheItem item(String url) {
        CacheItem item = get(url);
        if (item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String url) {
        return containsKey(url);
    }

    /**
     * Whether the URL's file has been downloaded (CacheItem.cached).
     */
    public synchronized boolean isInCache(String url) {
        CacheItem item = get(url);
        return item != null && item.cached;
    }

    /**
     * CacheItem.empty() for a URL that is not in the map.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setStatus(String url, CacheItem.CacheState state) {
        item(url).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).cached = downloaded;
    }

    /**
     * The full path of the URL's file, or "" when it has none. A name that is not a URL in the map
     * is taken as a file name in the directory: the screens pass CacheItem.fileName here.
     */
    public synchronized String getPath(String url) {
        CacheItem item = get(url);
        String name = item != null ? item.fileName : url;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized void setPath(String url, String path) {
        item(url).fileName = new File(path).getName();
    }

    /**
     * A path in the directory named after the URL's hash and file name, so that different URLs
     * ending in the same name get different files.
     */
    public String makePath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Where Downloads writes the file until it is complete.
     */
    public synchronized String getPartialPath(String url) {
        String path = getPath(url);
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * The app's folder on external storage; the map has no Context to ask for it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    public synchronized void setProgress(String url, int progress) {
        this.progress.put(url, progress);
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.CacheState state) {
        setProgress(url, progress);
        setStatus(url, state);
    }

    /**
     * Copies the other map's entries into this map, replacing entries for the same URL.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            putAll(other);
            progress.putAll(other.progress);
        }
    }
}
