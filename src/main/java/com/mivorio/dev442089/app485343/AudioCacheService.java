/*
 * Keeps a map of cached audio items for the selected cache file and starts the separate services
 * that download files into it, load it from storage, save it back and update other files' maps.
 * Public methods start work by launching those services with intents. The four inner receivers
 * take their local broadcasts, update item status, the pendingUrls set and the activeDownloads
 * counter, and re-broadcast results under AudioCache actions. The counter keeps the service in the
 * foreground while downloads run; when it reaches zero, changes are saved and the notification is
 * dropped. Maps are kept by file name in the static caches registry, which outlives any one
 * service instance.
 */
package com.mivorio.dev442089.app485343;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListenerHost {
    /**
     * The 1024 here is the first constructor argument of each AudioCacheMap this service creates:
     * in the field initializer, in onCreate and in selectFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the selected cache file, empty until setCurrentFile picks one. SAVE_CACHE and
     * LOAD_CACHE fall back to it when their intent has no name. Each download request carries it,
     * so results can be matched back to this file.
     */
    private String currentFileName = "";
    /**
     * Name of the load in flight, or empty. startLoader refuses to start a second load for this
     * same name, and the loader receiver clears it when a result for that name arrives.
     */
    private String loadFileName;
    /**
     * Name of the save in flight, or empty. startSaver drops a request for this same name instead
     * of queueing it, and only saver results carrying this name are acted on; each such outcome
     * resets it to empty.
     */
    private String saveFileName;

    /**
     * File to load once the save in flight has reported. The saver receiver starts it and clears
     * it, and startLoader or a LOADED for that name clears it too.
     */
    private String queuedFileName = "";

    /**
     * Downloads holding the service in the foreground. startForegroundNotification adds one per
     * request, and finish, cancel and error results take one away. At zero the count is clamped so
     * it cannot go negative, the map is saved if changed, and the foreground state ends.
     */
    private int activeDownloads;

    /**
     * Posts download progress on the same id that startForeground uses, so updates replace the
     * foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused for every notification this service
     * posts.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs with a download in flight, kept null rather than empty. Every removal sets it back to
     * null once the last URL is gone, so readers check for null first, as isDownloading does.
     */
    private Set<String> pendingUrls;

    /**
     * Compared with lastUpdateTime by hasChangedSinceSave. Example: a change at 5000 ms and a save
     * that started at 4000 ms and then reported SAVED leave lastSaveTime at 4000, so the map still
     * counts as changed.
     */
    private long lastSaveTime;
    /**
     * Set to the current time when the map reports a status change and when a load or merge
     * finishes; the map needs saving while this is later than lastSaveTime.
     */
    private long lastUpdateTime;
    /** When the save in flight started; it becomes lastSaveTime once that save reports SAVED. */
    private long saveStartTime;

    /**
     * Sets up the notification channel, makes sure a map of this service's own is current with its
     * status listener, and registers the four receivers. Each receiver is created only while its
     * field is null, so a live registration is not repeated.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // getNotificationBuilder uses, or its notifications have no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map, so this only replaces a null or the shared
        // EMPTY instance, giving the service a map of its own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        // With this listener set, each status change the map reports bumps lastUpdateTime and goes
        // out as a STATUS_CHANGE broadcast.
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            // One filter covers all five downloader outcomes; FileDownloaderReceiver tells them
            // apart by action.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev442089.app485343.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev442089.app485343.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev442089.app485343.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev442089.app485343.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev442089.app485343.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev442089.app485343.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev442089.app485343.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev442089.app485343.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A freshly registered receiver has no save in flight, so startSaver may start one
                // for any name.
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // These are results of the SET_DOWNLOADED updates sent for files other than the
            // current one.
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev442089.app485343.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev442089.app485343.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev442089.app485343.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // receives the results of an async save and starts a queued load, if any
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the result for saveFileName counts, so an outcome from an older save of another
            // name changes nothing here.
            if ("com.mivorio.dev442089.app485343.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // lastSaveTime is set only on SAVED, to the time the save started, so
                    // changes made while it ran still count as unsaved. After a cancel or error,
                    // hasChangedSinceSave stays true and the next saveIfChanged retries.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    // Emptying the name lets the next startSaver for this same file go ahead.
                    saveFileName = "";
                    // A queued load starts only after the save in flight has reported, whether it
                    // ended with SAVED, CANCELLED or ERROR.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev442089.app485343.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    // The cancel is re-broadcast with the file name, while the error branch below
                    // sends broadcastError, whose FILE extra is empty.
                    broadcastCancelled(fileName);
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev442089.app485343.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
                if (fileName != null && fileName.equals(saveFileName)) {
                    broadcastError();
                    saveFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    // called as each file is loaded
    // the name may not match current name if we're merging
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A LOADED with MERGE_AND_DELETE comes from mergeAndDelete for some other file;
            // without it, only the current file's load is applied.
            if ("com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev442089.app485343.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // finishMerge returns false when no map is registered under the loaded
                        // name or the name is the current one. In that case nothing is broadcast.
                        if (finishMerge(fileName)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // Adopts the map registered under this name and merges into it the entries
                        // currentCache holds. loadFileName is still this name during the call, so
                        // if no map is registered, the startLoader inside selectFile sees a load
                        // in flight and does not start another.
                        selectFile(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // Marks the loaded map as changed, so the next saveIfChanged writes it
                        // back together with any merged entries.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadFileName = "";
                    }
                }
            } else if ("com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
                // A cancel for a load other than the one in flight is ignored.
                if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastCancelled(fileName);
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev442089.app485343.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so mergeAndDelete will not ask for it again.
                // A missing current file is reported as an error without a name.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.mivorio.dev442089.app485343.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev442089.app485343.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without marking the file, so a later
                // mergeAndDelete for it tries again.
                if (!merge && fileName != null && fileName.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Receives every FileDownloader outcome. Each one is applied only if the request was tagged
     * with the current file name or the current map already holds the URL. DOWNLOADED is also
     * passed to the updater when the request was tagged with another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the currentFileName that download or cancelDownload put on
            // the request, so after a file switch, older requests stop counting as current.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.mivorio.dev442089.app485343.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING adds the URL to pendingUrls again; download already added it,
                    // and the set keeps only one copy.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev442089.app485343.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Read before pendingUrls.remove below, because isDownloading checks that set.
                    // Taken afterwards it would be false, and for a non-current URL the counter
                    // would not go down.
                    boolean decrement = isCurrent || isDownloading(fromUri);

                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent is sent only when the request asked for autoplay and
                        // carried one. A CanceledException is ignored so the rest of the handling
                        // still runs.
                        PendingIntent autoplayIntent = intent.getBooleanExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", false)
                                ? intent.<PendingIntent>getParcelableExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY_INTENT")
                                : null;
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }

                        // Setting the set to null after the last removal keeps the rule that null
                        // means empty.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // The count goes down only for a URL still pending or tagged with the
                        // current file. At zero it is clamped, changed entries are saved, and
                        // stopForeground(true) removes the notification too.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the URL also sits in the current map, both this branch and the one
                    // above run, so the item is marked both in the current map and in the tagged
                    // file.
                    if (!isCurrent) {
                        // belongs to another cache file, signal the updater service to write changes
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.TO_PATH");
                        // The file name, the URL and the target path must all be non-empty, or the
                        // updater is not started.
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.mivorio.dev442089.app485343.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, the autoplay ones included, are copied
                                // first; then the file name, key and path are set under the
                                // updater's own keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev442089.app485343.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev442089.app485343.extra.PATH", toPath);
                            // ContextCompat calls startForegroundService on API 26 and later, and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev442089.app485343.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev442089.app485343.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev442089.app485343.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.TO_PATH");

                        // Only the last segment of the target path is shown. Example:
                        // "/cache/audio/a.mp3" gives "a.mp3"; "x\b.mp3" has no '/', so the
                        // backslash gives "b.mp3"; "c.mp3" has neither and stays whole; a null
                        // path shows "".
                        String name = "";
                        if (toPath != null) {
                            name = toPath;
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = toPath.substring(slash + 1);
                            }
                        }

                        // Both byte counts are cast to int for setProgress; a missing extra reads
                        // as 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)total, (int)progress, false)
                                .build();

                        // Posting on the id used by startForeground updates the foreground
                        // notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification,  notification);
                    }
                }
            }

            if ("com.mivorio.dev442089.app485343.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // The item is marked CANCELLED even when the counter below is left alone.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // The pending test runs before the URL is removed from pendingUrls, so it
                        // still sees the URL.
                        if (isCurrent || isDownloading(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev442089.app485343.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded in the FILE extra of an
                        // AudioCache ERROR broadcast; without one, broadcastError sends an empty
                        // FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isDownloading(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of SET_DOWNLOADED requests sent for files other than the current one.
     * If the URL was not in the current map, the downloader receiver left it in pendingUrls. It is
     * released here on SAVED, CANCELLED or ERROR, giving back its share of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev442089.app485343.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.PATH");

                    // The autoplay extras are read from the updater's result the same way as from
                    // a downloader result.
                    PendingIntent autoplayIntent = intent.getBooleanExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", false)
                            ? intent.<PendingIntent>getParcelableExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY_INTENT")
                            : null;
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            ;
                        }
                    }

                    if (isDownloading(fromUri)) {
                        // in this case we need to release the service

                        // pending url handling
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // DOWNLOADED goes out before the counter drops, so listeners hear about
                        // the file before the save and stopForeground below.
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // otherwise we're really only watching for broadcast saved messages
                        // we'll just pass them along
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev442089.app485343.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled or failed update sends no broadcast; it only releases a URL
                    // still pending.
                    if (isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app485343.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here; the start itself runs onCreate on first use.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev442089.app485343.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev442089.app485343.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
            // An empty or missing name falls back to currentFileName; if both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev442089.app485343.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped unless lastUpdateTime is later than
            // lastSaveTime. The map written is currentCache, whatever name was given.
            if (!ifChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev442089.app485343.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // startLoader ignores an empty name and a name already loading.
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev442089.app485343.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev442089.app485343.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY_INTENT");
            // The extras map straight onto download's arguments; its boolean result is not passed
            // back.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev442089.app485343.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service for
        // these commands.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no late result arrives while the service is torn down.
     * saveIfChanged then starts a save of the current map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still be held by the static caches registry, so its listeners are cleared to
        // stop it calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Registers the current map under its name and then saves it; setCurrentFile uses this before
     * switching away.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Saves the current map under currentFileName only if it changed; startSaver then skips an
     * empty name or a save of this name already in flight.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, this.currentCache);
        }
    }

    private boolean hasChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * False for a null URL or while no downloads are pending.
     */
    final boolean isDownloading(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Each call counts one more active download. startForeground is called again with the same id,
     * replacing the notification shown.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final void startLoader(String fileName) {
        // loadFileName is set before the service starts, so a second request for this name is
        // ignored even before the loader reports.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mivorio.dev442089.app485343.extra.FILENAME", fileName);
            loadFileName = fileName;
            startService(i);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        // The map is registered under the name before the saver starts, so getCache(fileName)
        // returns it while the save runs. saveStartTime becomes lastSaveTime when SAVED arrives.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(saveFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(fileName, cache);
            i.putExtra("com.mivorio.dev442089.app485343.extra.FILENAME", fileName);
            saveFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, i);
        }
    }

    /**
     * Static, so maps registered here outlive a service instance. It is created as a
     * ConcurrentHashMap on first registration.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Empty names are ignored. A null map removes the entry for the name, and a map replaces any
     * earlier one under it.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Null when the name is empty, nothing was ever registered, or no map is held for the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && caches != null) {
            result = caches.get(fileName);
        }
        return result;
    }

    /**
     * Created on first use; an ArraySet keeps one copy of each URL.
     */
    private void addPendingUrl(String fromUrl) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUrl);
    }

    /**
     * Sends every broadcast this service makes and registers its receivers.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reads the flag set by markNotFound from the private "AudioCacheService" preferences, under
     * "notfound_" plus the file name. Returns false when the flag is unset or the name is empty.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * apply() stores the flag in memory at once and writes the file in the background;
     * mergeAndDelete then skips that name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Shared by every map this service creates or adopts. A successful delete goes out as DELETED;
     * a failed one goes out as ERROR carrying the URI and a message with the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
                return;
            }
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built in the field initializer, so a map exists before onCreate runs.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Folds a map loaded by mergeAndDelete into the current one; only a name other than
     * currentFileName with a map in caches qualifies. That map takes this service's listeners,
     * receives the current entries, becomes currentCache and is registered under currentFileName.
     * The loaded file is then deleted from disk in the background, marked not found and dropped
     * from caches. Example: with current "a" and loaded "b", b's entries plus a's end up under
     * "a", and "b" is gone. Returns true only on that path.
     */
    private boolean finishMerge(String fileName) {
        boolean result = false;

        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                // merge cache
                if (cache != null) {
                    cache.deleteListener = deleteCallback;
                    cache.statusListener = cacheStatusListener;

                    if (cache != currentCache) {
                        if (currentCache != null) {
                            // merge current into
                            cache.merge(currentCache);
                        }
                    }
                    currentCache = cache;

                    registerCache(currentFileName, currentCache);
                }

                // delete old file
                File f = getFileStreamPath(fileName);
                String path = f.getAbsolutePath();
                if (f.exists()) {
                    new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    }).execute(path);
                }

                // mark so we don't try to merge again
                markNotFound(AudioCacheService.this, fileName);

                // remove from map
                if (fileName != null && fileName.length() > 0) {
                    if (caches != null) {
                        caches.remove(fileName);
                    }
                }

                result = true;
            }
        }
        return result;
    }

    /**
     * When no map is registered for the name, a new one is created, holding the current entries
     * when merging, and a load started; the LOADED broadcast later fills it. An existing map gets
     * this service's listeners again.
     */
    private void selectFile(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            cache.statusListener = cacheStatusListener;
            // Entries added before any file was chosen carry over into the new map.
            if (merge && currentCache != null) {
                cache.merge(currentCache);
            }
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            cache.deleteListener = deleteCallback;
            cache.statusListener = cacheStatusListener;

            // Merging only distinct maps keeps a map from being merged into itself when its name
            // is already current.
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
        }
        // The name and the map change together, so later saves and download tags refer to the new
        // file.
        currentFileName = fileName;
        currentCache = cache;
    }

    /**
     * An optional second listener that receives each status change after the broadcast goes out.
     */
    private CacheListenerHost.StatusListener statusListener;
    /**
     * Set on each map this service makes current. Each status change stamps lastUpdateTime, so
     * saveIfChanged treats the map as unsaved. The change then goes out as STATUS_CHANGE with the
     * state's enum name and the URI.
     */
    private CacheListenerHost.StatusListener cacheStatusListener = new CacheListenerHost.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastUpdateTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev442089.app485343.extra.STATUS", state.name());
            broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcast);

            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, state);
            }
        }
    };

    /**
     * Tells listeners that a save of this file finished.
     */
    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent after a current-file load or a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which file or item failed.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastError, this carries the URI in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by download when the item is already on disk, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev442089.app485343.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", fromUrl);
        broadcast.putExtra("com.mivorio.dev442089.app485343.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * One builder on the "audio_cache" channel, built lazily. Because it is shared, text and
     * progress set for one notification stay on it for the next build unless set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean startDownload(String fromUrl) {
        return download(fromUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already downloading or already on disk. Otherwise it returns
     * CacheSettings.isEnabled, and false means nothing was started.
     */
    public final boolean download(String fromUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A second request while one is pending starts nothing new and still reports true.
        if (isDownloading(fromUrl)) {
            return true;
        }

        boolean result = false;
        if (currentCache != null && fromUrl != null && fromUrl.length() > 0) {
            // An entry counted as cached whose file is gone falls through and is downloaded again.
            if (!overwrite && currentCache.isInCache(fromUrl)) {
                String path = currentCache.getPath(fromUrl);
                if (new File(path).exists()) {
                    currentCache.setStatus(fromUrl, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUrl, path);
                    return true;
                }
            }

            // With the cache disabled, false is returned and the item's status stays as it was.
            result = CacheSettings.isEnabled();
            if (result) {
                currentCache.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

                (new File(currentCache.getDirectory())).mkdirs();
                String toPath = currentCache.makePath(fromUrl);
                currentCache.setPath(fromUrl, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", fromUrl);
                // The path stored just before is read back, so the downloader gets exactly what
                // the map holds.
                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.TO_PATH", currentCache.getPath(fromUrl));
                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", autoPlay);
                // Tagging the request with the current file lets the receiver tell later whether
                // the result is for the file still in use.
                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The overwrite argument only decides whether the cached-file check above is
                // skipped; the downloader is told false either way.
                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.OVERWRITE", false);
                ArrayList<String> illegalContent = new ArrayList<>();
                illegalContent.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev442089.app485343.extra.UNACCEPTABLE_MIME_TYPES", illegalContent);
                startService(downloadIntent);
                // The request is counted and shown in the foreground right after the start.
                // addPendingUrl follows, so the counter and pendingUrls stay paired for this URL.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                addPendingUrl(fromUrl);
            }
        }
        return result;
    }

    /**
     * Asks the loader for another file's map with MERGE_AND_DELETE set; the loader receiver then
     * calls finishMerge on LOADED or marks the name not found. Empty names, names marked not found
     * and the current file are skipped.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(AudioCacheService.this, fileName)) {
            if (!fileName.equals(currentFileName)) {
                // load, merge then delete
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev442089.app485343.extra.FILENAME", fileName);
                loadIntent.putExtra("com.mivorio.dev442089.app485343.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }


    /**
     * True when the URI is in the map of an enabled cache, even if nothing could be deleted. The
     * file itself is removed in the background, and the outcome arrives through the callback as
     * DELETED or ERROR.
     */
    public final boolean deleteCachedFile(String fromUri) {
        boolean result = currentCache != null && fromUri != null && fromUri.length() > 0;
        if (result) {
            result = CacheSettings.isEnabled() && currentCache.isInCache(fromUri);
            if (result) {
                final String path = currentCache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                    return;
                                }

                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        // A file already missing just has its flags reset, with no DELETED
                        // broadcast.
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request; the outcome comes back as a
     * downloader CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev442089.app485343.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev442089.app485343.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Empty names and the current name are ignored. With no file chosen yet, the new file's map
     * takes in the entries gathered so far. Otherwise the old map is first saved under its own
     * name, and the new one is selected without merging. Example: after downloads with no file
     * set, setCurrentFile("x") carries them into "x"; a later setCurrentFile("y") saves "x" and
     * opens "y" alone.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }

                if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrent();
                } else {
                    selectFile(fileName, true);
                    return;
                }
            }

            selectFile(fileName, false);
        }
    }

    /**
     * This setter and the ones below act on the current map and do nothing while there is none.
     */
    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, state);
        }
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, state);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    /**
     * With no map, an empty item from CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        CacheItem result;
        if (currentCache != null) {
            result = currentCache.getItem(fromUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Tells whether the current map has an entry for the URI, which is a different test from
     * isInCache.
     */
    public final boolean isLoaded(String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasItem(fromUri);
        }
        return result;
    }

    public final boolean isInCache(String fromUri) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isInCache(fromUri);
        }
        return result;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String fromUri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPath(fromUri);
        }
        return result;
    }

    public final String getPartialPath(String fromUri) {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getPartialPath(fromUri);
        }
        return result;
    }

    /**
     * Writes the current map under the given name, which need not be currentFileName; this is how
     * SAVE_CACHE can store it under another file.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, this.currentCache);
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (currentCache != null) {
            result = currentCache.getDirectory();
        }
        return result;
    }
}
