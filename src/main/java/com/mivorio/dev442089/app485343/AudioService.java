package com.mivorio.dev442089.app485343;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. The PlaylistManagers hand it a playlist that they loaded or expanded, so
 * that a running service playing that playlist goes on with the fresh copy.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    /** The running service, or null; set in onCreate and cleared in onDestroy. */
    private static volatile AudioService instance;

    private volatile Playlist playlist;

    /** Called by a PlaylistManager on its worker thread with the playlist it has just read. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a PlaylistManager on its worker thread with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null) {
            Playlist current = service.getPlaylist();
            if (current != null && current.isSamePlaylist(playlist)) {
                // the fresh copy goes on from the track, modes and state of the one playing
                AudioItem item = current.getCurrentItem();
                if (item != null) {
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
                playlist.playerState = current.playerState;
                service.setPlaylist(playlist);
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
