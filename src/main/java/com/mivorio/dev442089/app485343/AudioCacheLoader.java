/*
 * IntentService that handles load requests one at a time on its worker thread. read turns the
 * index file back into a map with Java deserialization, the format AudioCacheSaver.write produces,
 * and AudioCacheUpdater reuses read. onHandleIntent chooses the broadcast action from how the read
 * ended and sends it through LocalBroadcastManager, so only this app's receivers get it.
 */
package com.mivorio.dev442089.app485343;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Loads the cache index file named by FILENAME from the app's private files and registers the map
 * with AudioCacheService.registerCache under that name before it broadcasts LOADED. A missing file
 * gives FILE_NOT_FOUND and an unreadable one ERROR. Each broadcast carries the request's extras,
 * so FILENAME and MERGE_AND_DELETE come back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * Reads a map written by AudioCacheSaver.write.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        // openFileInput throws FileNotFoundException for a missing file; it passes through to the
        // caller, which treats it apart from other read errors.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            // A file holding another type throws ClassCastException here. The listeners are
            // transient, so the returned map has none until a caller sets them.
            return (AudioCacheMap) in.readObject();
        } finally {
            // Closed in finally, so the file is released even when readObject throws.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
        String action;
        // FileNotFoundException is an IOException, so it must be caught before the multi-catch to
        // give FILE_NOT_FOUND rather than ERROR.
        try {
            // The map is registered before the broadcast, so a receiver of LOADED can fetch it
            // from AudioCacheService at once.
            AudioCacheService.registerCache(fileName, read(this, fileName));
            action = "com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            action = "com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file and which request the
        // result belongs to.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
