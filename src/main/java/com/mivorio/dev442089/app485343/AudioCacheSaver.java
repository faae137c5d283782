/*
 * IntentService that writes a registered cache map to its file on its worker thread.
 * onStartCommand enters the foreground on each start before the request is queued, and
 * onHandleIntent then fetches the map from AudioCacheService, writes it and broadcasts the outcome
 * locally. write and foregroundNotification are also used by AudioCacheUpdater, which shows the
 * same notification under its own id.
 */
package com.mivorio.dev442089.app485343;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files, then broadcasts SAVED, or ERROR if the write fails, with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Writes the map by Java serialization, holding its lock so it does not change meanwhile.
     */
    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's contents rather than appending.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            // Only the serialization holds the map's lock, so main-thread changes wait for the
            // write to finish, never for the file to open.
            synchronized (cache) {
                out.writeObject(cache);
            }
        } finally {
            // Closing in finally flushes the stream and releases the file even when writeObject
            // throws.
            out.close();
        }
    }

    /**
     * The notification for startForeground. Its channel "audio_cache" is created by
     * AudioCacheService, which starts this service and AudioCacheUpdater.
     */
    static Notification foregroundNotification(Context context) {
        // The Builder takes the channel id; the notification uses the app name as title and the
        // system download icon.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, which needs startForeground for every start
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        // super queues the intent, and onHandleIntent runs later on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
        String action = "com.mivorio.dev442089.app485343.AudioCacheSaver.broadcast.SAVED";
        try {
            write(this, fileName, AudioCacheService.getCache(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, including a failed open, turns the result into ERROR; SAVED is the
            // default.
            action = "com.mivorio.dev442089.app485343.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, FILENAME among them, come back so receivers can match the reply.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
