/*
 * Tests AudioService the way the screens use it: created with a START intent, bound through
 * ServiceBinder, handed a playlist, then sent actions as start commands. ShadowMediaPlayer gives
 * every source a 5 s length; every player created is recorded, so the count shows when playback
 * reused a player. The playlist comes from the Audio67440 resources, whose tracks the tests show
 * are A tone, B tone, Morning talk (the remote TALK file) and Live radio (the LIVE stream). Each
 * command runs through the ServiceController and is followed by idling the main looper. After
 * that, received holds every broadcast action in order, each followed by its extras, and the tests
 * compare slices of that list.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens drive it: bound with START, then started with its actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "com.mivorio.dev442089.app485343.";
    /**
     * Matched in the media info provider; this is the source that never finishes preparing, so a
     * player on it stays in Preparing.
     */
    private static final String LIVE = "http://stream.example.com:8000/live";
    private static final String TALK = "http://media.example.com/audio/morning_talk.mp3";

    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /** The audio broadcasts: the action's last word, then STATE, NOW_PLAYING_TEXT, SEEK_POSITION or ERROR_MESSAGE. */
    private final List<String> received = new ArrayList<>();
    /**
     * Shadows of every MediaPlayer created, in creation order; a test can fire a player's error
     * listener through it or count new players.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so a cache map registered by another test cannot make a remote track play from a
        // local file.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // every track lasts 5 s and prepares at once; the live stream never finishes preparing
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000,
                source.equals(DataSource.toDataSource(LIVE)) ? -1 : 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // the screens' AudioServiceReceiver filter
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                received.add(action.substring(action.lastIndexOf('.') + 1));
                // Extras are appended in this fixed order after the action name, so expected
                // strings such as "STATE_CHANGED,Playing" depend on it.
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(APP + "extra." + extra)) {
                        received.add(intent.getStringExtra(APP + "extra." + extra));
                    }
                }
                if (intent.hasExtra(APP + "extra.SEEK_POSITION")) {
                    // The -1 default is never used, because the extra is read only when present.
                    received.add(String.valueOf(intent.getIntExtra(APP + "extra.SEEK_POSITION", -1)));
                }
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio67440/playlist_0";
        builder.activityClassName = APP + "Audio67440";
        builder.fromResources(context, R.array.Audio67440_track_files, R.array.Audio67440_track_titles,
                R.array.Audio67440_track_descriptions, R.array.Audio67440_track_types);
        playlist = builder.build();

        // bound as in the screens' onStart, the service taken from the binder
        Intent start = new Intent(APP + "audio.action.START", null, context, AudioService.class);
        start.putExtra(APP + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The instance reached through the binder's serviceRef is the one the tests call directly,
        // just as a screen would call it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Destroying the controller ends the service between tests.
        controller.destroy();
    }

    /** Hands over the screen's list, as onServiceConnected does. */
    private void handOver() {
        service.setPlaylist(playlist);
        // Resets the resume position and turns auto resume off, so each test starts from a known
        // state.
        service.resumePosition = 0;
        service.setAutoResume(false);
    }

    /** PLAY as the screens' play button and track rows send it. */
    private void play(int trackIndex) {
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra(APP + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void send(String action) {
        send(new Intent(action, null, context, service.getClass()));
    }

    private void send(Intent intent) {
        // Every command uses start id 1; idling the main looper afterwards delivers the posted
        // callbacks and local broadcasts before any assertion.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String receivedSince(int from) {
        // Returns entries from index from onward, joined by commas; receivedSince(7) skips the
        // seven entries left by the first play.
        return String.join(",", received.subList(from, received.size()));
    }

    @Test
    public void playsPausesSeeksAndStopsWithTheBroadcastsAScreenReads() {
        handOver();
        // the play button of a list with no current track
        play(playlist.getCurrentIndex());
        // The track prepares at once (delay 0), so Preparing and Playing both arrive within one
        // command.
        assertEquals("STATE_CHANGED,Preparing,TRACK_CHANGED,NOW_PLAYING_TEXT_CHANGED,A tone,STATE_CHANGED,Playing",
                receivedSince(0));
        assertTrue(service.isPlaying() && service.hasCurrentTrack());
        assertEquals(5000, service.getDuration());
        assertEquals("A tone", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification opens the list's activity, named by activityClassName, with
        // fromNotification set.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(APP + "Audio67440", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Pausing also leaves foreground mode.
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        service.seekTo(1200);
        // Delivers the seek, which is recorded as POSITION_CHANGED followed by 1200.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, service.getCurrentPosition());
        play(0);
        // The first play left 7 entries; pause, seek and resume add 2 each, so the stop below
        // starts at index 13.
        assertEquals("STATE_CHANGED,Paused,POSITION_CHANGED,1200,STATE_CHANGED,Playing", receivedSince(7));
        // Playing the paused track resumes the same player, so no new one is created.
        assertEquals("the paused track goes on", 1, players.size());

        send(service.getStopAction());
        assertEquals("STATE_CHANGED,Stopped", receivedSince(13));
        assertTrue(service.isStopped());
        // After a stop, position and duration both read -1 and the now-playing text is empty.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        handOver();
        play(0);
        // Six seconds passes the 5 s track length, so the track completes and the repeat mode
        // decides what plays next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("OFF: the end of a track plays the next", "B tone", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int before = players.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("ONE_TRACK: the track plays again", "B tone", service.getNowPlayingText());
        // A replay creates a fresh player rather than rewinding the old one.
        assertEquals(before + 1, players.size());
        send(service.getNextAction());
        assertEquals("ONE_TRACK: next moves on", "Morning talk", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From Morning talk (index 2), the steps go 2 to 1, 1 to 0, then back past the first to 3,
        // Live radio.
        send(service.getPrevAction());
        send(service.getPrevAction());
        send(service.getPrevAction());
        assertEquals("ALL_TRACKS: back past the first is the last", "Live radio", service.getNowPlayingText());
        send(service.getNextAction());
        assertEquals("ALL_TRACKS: past the last is the first", "A tone", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 3 is the last; with repeat OFF, next clears the current index to -1 and stops
        // playback.
        play(3);
        send(service.getNextAction());
        assertTrue("OFF: past the last stops", service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void errorWhilePreparingStopsAndIsBroadcast() {
        handOver();
        // The live stream never prepares, so the player stays in Preparing until the error below.
        play(3);
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        int from = received.size();
        // Fires the error listener of the only player created, with an I/O error as the extra
        // code.
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopped is broadcast before ERROR, and the error message names the track's title.
        assertEquals("STATE_CHANGED,Stopped,ERROR,Unable to play Live radio", receivedSince(from));
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteFileIsStreamedUnlessAudioCacheServiceHoldsIt() {
        handOver();
        play(2);
        // Nothing is cached yet, so the remote URL itself is the player's data source.
        assertEquals(DataSource.toDataSource(TALK), players.get(0).getDataSource());
        assertTrue(service.isStreaming());

        // downloaded into the cache file that the screens select
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String path = cache.makePath(TALK);
        cache.setPath(TALK, path);
        cache.setDownloaded(TALK, true);
        // Registered under the same index name the screens select, which is the map AudioService
        // consults when it picks a source.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        play(2);
        // The second play creates a second player, this time on the cached path.
        assertEquals(DataSource.toDataSource(path), players.get(1).getDataSource());
        assertFalse(service.isStreaming());
    }

    @Test
    public void aPlayFromAFinishedDownloadLoadsItsPlaylistThenPlays() throws Exception {
        // the service has no list; the screen has saved it and gone
        new Playlist.PlaylistLoader(playlist).write(context, "Audio67440_playlist.json");
        Intent play = new Intent(APP + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(APP + "extra.TRACK_INDEX", 2);
        play.putExtra(APP + "extra.PLAYER_TYPE", 0);
        play.putExtra(APP + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio67440_PlaylistManager.getKeyPrefix());
        play.putExtra(APP + "extra.TITLE", "Morning talk");
        play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio67440_PlaylistManager.createLoadIntent(context, "Audio67440_playlist.json"), 0));
        // Without a playlist the service cannot play at once; it stays stopped and sends
        // PLAYLIST_LOAD_INTENT, which starts the playlist manager.
        send(play);
        assertTrue(service.isStopped());

        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Handling the load intent reads the saved file and hands the list back to AudioService.
        Robolectric.buildIntentService(Audio67440_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the list arrives, track 2 from the original PLAY intent starts playing.
        assertTrue(service.isPlaying());
        assertEquals("Morning talk", service.getNowPlayingText());
        assertEquals(playlist.id, service.getPlaylist().id);
    }
}
