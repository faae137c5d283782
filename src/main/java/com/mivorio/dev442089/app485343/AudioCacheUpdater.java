/*
 * Foreground IntentService that marks one downloaded track in a cache index and saves it.
 * onStartCommand shows AudioCacheSaver's notification under its own id on every start.
 * onHandleIntent finds or builds the map, records the key, writes the map with
 * AudioCacheSaver.write and broadcasts the outcome locally.
 */
package com.mivorio.dev442089.app485343;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache index file other than the current one (action
 * SET_DOWNLOADED): KEY is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME, which is
 * the one registered with AudioCacheService, else the one in the file, else a new one, and the
 * map is written to that file. SAVED, or ERROR if that fails, carries the request's extras, so
 * AudioCacheService gets KEY, PATH and the autoplay extras back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, which needs startForeground for every start
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.PATH");
        String action = "com.mivorio.dev442089.app485343.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A registered map is edited in place, so the copy in memory and the file agree
            // afterwards.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // Only a missing file is caught here and gives a new map. Other read errors reach
                // the outer catch and give ERROR.
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A map built here has no deleteListener or statusListener, so its evictions
                    // and status changes report to no one.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Each setter creates the key's item if needed. setStatus runs last, so a
            // statusListener, when the map has one, sees path and flag already set.
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // write holds the map's lock while serializing, so main-thread changes to a registered
            // map wait.
            AudioCacheSaver.write(this, fileName, cache);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            action = "com.mivorio.dev442089.app485343.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras come back with the result, KEY and PATH among them.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
