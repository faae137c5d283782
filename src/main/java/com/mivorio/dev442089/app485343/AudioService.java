/*
 * Plays a playlist's tracks one at a time. onStartCommand dispatches each action; playCurrentTrack
 * builds a new MediaPlayer per track and picks its source: an asset, then a cached file, then the
 * URL. It prepares asynchronously, and onPrepared starts playback while onCompletion moves on.
 * Every state change goes through setState, which broadcasts it and keeps the notification. The
 * static instance lets PlaylistManager worker threads reach the running service through handOver,
 * which either swaps in a fresh copy of the playing playlist or wakes a waiting PLAY.
 */
package com.mivorio.dev442089.app485343;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service: plays one playlist at a time with a MediaPlayer. The screens bind it with
 * the START action and drive it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports back
 * through local broadcasts with category DEFAULT and holds a foreground notification while it
 * plays. The PlaylistManagers hand it a playlist that they loaded or expanded, so that a running
 * service playing that playlist goes on with the fresh copy.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. hasCurrentTrack excludes it, so
     * position, duration and seeking are unavailable then.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PLAY = "com.mivorio.dev442089.app485343.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev442089.app485343.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev442089.app485343.audio.action.STOP";
    static final String ACTION_PREV = "com.mivorio.dev442089.app485343.audio.action.PREV";
    static final String ACTION_NEXT = "com.mivorio.dev442089.app485343.audio.action.NEXT";

    /**
     * The screens select this cache file in AudioCacheService (setCurrentFile), so a downloaded
     * track is found in its map.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /** The running service, or null; set in onCreate and cleared in onDestroy. */
    private static volatile AudioService instance;

    /**
     * volatile because handOver replaces it from a worker thread while the main thread reads it.
     */
    private volatile Playlist playlist;

    /**
     * Where the next prepared track starts, in ms. It is used once and then set back to 0.
     */
    public int resumePosition;

    /**
     * Set while a PLAY from a finished download waits for its playlist to be loaded; the loaded
     * playlist then starts playing at pendingIndex. A screen that hands over a playlist turns it
     * off.
     */
    private boolean autoResume;
    /**
     * Compared with a loaded playlist's id in handOver; set only together with autoResume.
     */
    private String pendingPlaylistId;
    /**
     * The waiting PLAY's TRACK_INDEX, -1 when absent; resume passes it to setCurrentIndex as it
     * is.
     */
    private int pendingIndex;

    /**
     * A new player for each track, released before the next one is made; null after release.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /** The item the player holds; null before the first track. */
    private AudioItem currentItem;
    /** True while the player reads the track from its URL rather than an asset or cached file. */
    private boolean streaming;
    /** The PLAYER_TYPE extra of the last intent, sent back with every state change. */
    private int playerType;

    private LocalBroadcastManager broadcastManager;
    /**
     * Runs work on the main thread; handOver posts resume here from its worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "audio_player" channel must exist on Android O and later for buildNotification's
            // notifications; creating an existing channel again leaves it in place.
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so state broadcasts from this command carry the new type.
            playerType = intent.getIntExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // Without a playlist PREV and NEXT do nothing. If the move leaves no current
                // track, playCurrentTrack stops.
                if (playlist != null) {
                    playlist.previous();
                    playCurrentTrack();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    playCurrentTrack();
                }
            }
        }
        // START_NOT_STICKY: the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released and the instance cleared, so handOver no longer reaches this
        // service.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    private void play(Intent intent) {
        // -1 when the extra is missing.
        int index = intent.getIntExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_ID");
        // Taken when the PLAY names a playlist other than the one held, or when none is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // A download finished for a playlist the service does not hold: the manager's LOAD
            // brings it back through onPlaylistLoaded, which then plays the track.
            PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent the PLAY is dropped.
            if (loadIntent != null) {
                autoResume = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load clears the flag, so a later load of that playlist does not
                    // start playback.
                    autoResume = false;
                }
            }
            // Returns in every case; playback, if any, starts later from handOver.
            return;
        }
        // Without a playlist id or a held playlist there is nothing to play.
        if (playlist == null) {
            return;
        }
        // Play on the paused track resumes it.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        if (index == -1) {
            // a list with no current track starts at the first track of its play order
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        playCurrentTrack();
    }

    /**
     * Checks autoResume again because setAutoResume may clear it between the post and this run.
     * The loaded list replaces whatever was held.
     */
    private void resume(Playlist loaded) {
        if (autoResume) {
            autoResume = false;
            playlist = loaded;
            loaded.setCurrentIndex(pendingIndex);
            playCurrentTrack();
        }
    }

    /**
     * Only a playing track pauses; a PAUSE during Preparing is ignored, and the track still starts
     * when prepared.
     */
    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            // true removes the notification; the service stays started.
            stopForeground(true);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        // stopSelf ends the started state only; while screens stay bound the service object
        // remains.
        stopSelf();
    }

    /**
     * Prepares the playlist's current track, or stops when the playlist has none.
     */
    private void playCurrentTrack() {
        // A null item, at the end of a non-repeating list for example, stops the service.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // The previous player is released first, so only one exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        // Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // currentItem is already the new item and the state is no longer Stopped, so
        // getNowPlayingText below gives the new title.
        setState(PlayerState.Preparing);
        broadcast(new Intent("com.mivorio.dev442089.app485343.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.dev442089.app485343.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE_NAME);
            streaming = false;
            if (item.isAsset()) {
                // The asset path joins the playlist folder and the item url, e.g. folder "music"
                // and url "a.mp3" give "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken the descriptor it needs by now, so the asset descriptor
                // is closed here.
                fd.close();
            } else if (cache != null && cache.isInCache(item.url)) {
                player.setDataSource(cache.getPath(item.url));
            } else {
                player.setDataSource(item.url);
                // streaming is true only when the player reads from the URL.
                streaming = true;
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open takes the same path as a player error: stop, then the ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides the next track from its repeat and shuffle modes; with none left,
        // playCurrentTrack stops.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        playCurrentTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stopping first makes the Stopped broadcast precede ERROR. Returning true marks the error
        // as handled, so MediaPlayer does not call onCompletion afterwards.
        stop();
        broadcast(new Intent("com.mivorio.dev442089.app485343.broadcast.ERROR")
                .putExtra("com.mivorio.dev442089.app485343.extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_play, currentItem.title)));
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        broadcast(new Intent("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev442089.app485343.extra.STATE", newState.name())
                .putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", playerType));
        // Each move to Playing calls startForeground again, which also replaces the notification,
        // e.g. with a new title.
        if (newState == PlayerState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    private Notification buildNotification() {
        Intent intent = new Intent();
        // Audio67444 and Audio67446 name their screen class in the playlist's id instead.
        intent.setClassName(this, playlist.activityClassName != null ? playlist.activityClassName : playlist.id);
        // the screens' EXTRA_FROM_NOTIFICATION
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(getApplicationContext(), "audio_player")
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        // Receivers' IntentFilters must list CATEGORY_DEFAULT, since a filter matches only if it
        // has every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getNowPlayingText() {
        // Empty when stopped, before the first track, or for a null title.
        return currentItem != null && state != PlayerState.Stopped && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** True while the player holds a prepared track, playing or paused. */
    public boolean hasCurrentTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public int getCurrentPosition() {
        // -1 stands for no prepared track, including while Preparing.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasCurrentTrack()) {
            // The broadcast follows the request at once; it does not wait for the seek to finish.
            player.seekTo(ms);
            broadcast(new Intent("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED")
                    .putExtra("com.mivorio.dev442089.app485343.extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored without a playlist. The mode lives on the Playlist, so a new copy from handOver
        // inherits it.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Called by a PlaylistManager on its worker thread with the playlist it has just read. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Loaded and expanded playlists get the same treatment.
        handOver(playlist);
    }

    /** Called by a PlaylistManager on its worker thread with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(Playlist playlist) {
        // Read once into a local because onDestroy may clear the field meanwhile.
        AudioService service = instance;
        if (service != null && playlist != null) {
            Playlist current = service.getPlaylist();
            if (current != null && current.isSamePlaylist(playlist)) {
                // the fresh copy goes on from the track, modes and state of the one playing
                AudioItem item = current.getCurrentItem();
                if (item != null) {
                    // Looked up by item first, then by url. Example: a track inserted before the
                    // playing one moves it from 3 to 4, and the fresh copy's current index becomes
                    // 4.
                    int index = playlist.indexOf(item);
                    if (index == -1) {
                        index = playlist.indexOfUrl(item.url);
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.repeatMode = current.repeatMode;
                playlist.shuffleMode = current.shuffleMode;
                // The player state is copied too, so the swap leaves playback as it was.
                playlist.playerState = current.playerState;
                // Runs on the worker thread; the volatile field makes the new copy visible to the
                // main thread.
                service.setPlaylist(playlist);
            } else if (service.autoResume && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                // a PLAY from a finished download waited for this list; it plays on the main thread
                final AudioService waiting = service;
                final Playlist loaded = playlist;
                // Posted to the main thread so the player and state are changed there, not on the
                // manager's thread.
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        waiting.resume(loaded);
                    }
                });
            }
        }
    }
}
