/*
 * Drives the Audio67440 screen end to end under Robolectric. setUp creates the real AudioService
 * and AudioCacheService and registers their binders, so the screen's bindService calls reach them.
 * It also serves a Shoutcast status page and a remote file from a local HTTP server. Each test
 * starts the screen through start and, after every click, calls runServices, which idles the main
 * looper and feeds each started service intent to the matching service, running IntentServices
 * such as SetRingtoneService on their own looper. The helpers read rows, dialogs and menus, so the
 * assertions check both the views and the services' state.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio67440 as Android starts it, with AudioService and AudioCacheService bound for real. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class Audio67440Test {

    private Application app;
    /**
     * The same instances the screen binds to, so assertions on them see what the screen did.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Kept so that tests can recreate or destroy the screen.
     */
    private ActivityController<Audio67440> controller;
    private Audio67440 screen;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the broadcast manager and cache maps of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // AsyncTask work such as StreamInfoTask then runs on the calling thread, while
        // onPostExecute still waits for the main looper, which trackInfo idles.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // every track lasts 5 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Created but not started; runServices delivers onStartCommand by hand.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService to AudioService now yields this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // For the cache service the binder is tied to this exact intent as well as the component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));

        // a Shoutcast status page and a remote file
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 in the address above picks a free port, which url reads back.
        server.createContext("/", exchange -> {
            // Only /7.html gets the status page; every other path gets the audio body, so any file
            // URL on this server works.
            boolean page = exchange.getRequestURI().getPath().equals("/7.html");
            // The seven fields parse to 4 listeners, status 1, peak 9, max 100, 3 unique, bitrate
            // 128 and the title "Band - Song".
            byte[] body = (page ? "<html><body>4,1,9,100,3,128,Band - Song</body></html>" : "talk audio")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            // The length is sent up front, so the client reads exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops at once, freeing the port for the next test.
        server.stop(0);
        // DataSource keeps the descriptor transform that the track-info test sets in static state;
        // resetting it keeps it from leaking into other tests.
        DataSource.reset();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Audio67440 start(Intent intent) throws Exception {
        // setup runs the activity from create through visible, as a launch would.
        controller = Robolectric.buildActivity(Audio67440.class, intent).setup();
        screen = controller.get();
        // Services the screen started while starting up run before the test looks at anything.
        runServices();
        return screen;
    }

    private Audio67440 start() throws Exception {
        return start(new Intent(app, Audio67440.class));
    }

    /** Lets the main looper run and runs each service that was started, as Android would. */
    private void runServices() throws Exception {
        // Idles first, so work the screen posted has run and its startService calls are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Idles after each intent, because handling one can post work or start more services,
        // which the loop then picks up.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // Called directly because the services were built without start; flags 0, start id
                // 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                // Robolectric lists the bind intent too, which has no action
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                // A new IntentService per intent, created for the work and destroyed after it, as
                // Android does.
                IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                service.onStartCommand(intent, 0, 1);
                // onHandleIntent runs on the service's own handler thread; idling that looper runs
                // it to the end before the loop goes on.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                // IntentService.onDestroy quits that looper.
                service.onDestroy();
            }
        }
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    private View row(int position) {
        // getChildAt counts laid-out rows, so it matches the adapter position only while all rows
        // fit, as on the tall h720dp screen set for this class.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Whether the row shows the current track. */
    private boolean bold(int position) {
        Typeface typeface = ((TextView) row(position).findViewById(android.R.id.text1)).getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private AudioItem item(int position) {
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The row's context menu, as a long press opens it. */
    private ListView contextMenu(int position) {
        row(position).performLongClick();
        // The long press opens a framework AlertDialog, unlike the support AlertDialog of the
        // write-settings prompt.
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private String menuTitles(ListView menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each title ends with ';', the form of the entries string that the cache test
            // compares against.
            titles.append(menu.getAdapter().getItem(i)).append(';');
        }
        return titles.toString();
    }

    /** Chooses an entry of the row's context menu. */
    private void choose(int position, int titleRes) throws Exception {
        ListView menu = contextMenu(position);
        String title = screen.getString(titleRes);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Every entry with that title is clicked; a title missing from the menu clicks nothing
            // and the test goes on.
            if (menu.getAdapter().getItem(i).toString().equals(title)) {
                shadowOf(menu).performItemClick(i);
            }
        }
        runServices();
    }

    /** Waits for the track-info lookup that the screen runs, then shows its result. */
    private Dialog trackInfo(int position) throws Exception {
        choose(position, R.string.audio_context_menu_track_info);
        // Waits only when the screen started a lookup for this row.
        MetadataTask<?, ?> task = screen.metadataTask;
        if (task != null) {
            task.get();
        }
        // onPostExecute is posted to the main looper, so the dialog exists only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Robolectric prepares a managed dialog only when it makes it, so the closed one is removed. */
    private void close(Dialog info) {
        info.dismiss();
        // Removing dialog 2 makes the next trackInfo build a new dialog, which Robolectric then
        // prepares with the new track.
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so assertNull checks that a missing tag hides its row.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shareText() {
        // Each call takes the next started activity, so two shares need two calls.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listOpensAndARowOrThePlayButtonPlaysWithTheControlsFollowing() throws Exception {
        start();
        assertEquals("Audio 67440", screen.getTitle().toString());
        // Four rows; the live stream is the last, index 3.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Live radio", ((TextView) row(3).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        row(1).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("B tone", text(R.id.track_title));
        // The provider's 5000 ms shows as 0:05 and is the seek bar's maximum.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // the time blinks while paused
        assertFalse(shown(R.id.time_current));
        // Paused, the current time starts hidden and is shown again 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("B tone", audio.getNowPlayingText());
        // the time and the seek bar follow the playback each second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        // After 2 s of simulated time the position is at least 1000 ms, and the label must show
        // that same position formatted.
        assertTrue(progress >= 1000);
        assertEquals(TimeFormat.format(progress), text(R.id.time_current));
    }

    @Test
    public void previousNextPauseAndStopWithAndWithoutTheServiceHoldingTheList() throws Exception {
        // the service plays another list: previous and next move this list's selection only
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The same tracks under another list's id, so the screen treats the service as playing a
        // different list.
        builder.id = "Audio67442/playlist_0";
        Playlist other = builder.fromResources(app, R.array.Audio67440_track_files, R.array.Audio67440_track_titles,
                R.array.Audio67440_track_descriptions, R.array.Audio67440_track_types).build();
        audio.setPlaylist(other);
        start();
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(bold(0) && !bold(1));
        // The buttons did not hand this list to the service.
        assertSame(other, audio.getPlaylist());

        // once a row plays, the service holds this list and the buttons drive it
        row(0).performClick();
        runServices();
        click(R.id.next);
        assertEquals("B tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("A tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        // stop is in the options menu
        shadowOf(screen).clickMenuItem(R.id.stop);
        // clickMenuItem fires the option without opening the menu.
        runServices();
        assertTrue(audio.isStopped());
        // Once stopped, the title is empty, not the "No track" shown before anything played.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() throws Exception {
        start();
        row(0).performClick();
        runServices();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called with fromUser true, as a drag reports it; 3000 ms then shows as 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        runServices();
        assertEquals(3000, audio.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        start();
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

        // the screen started again goes on from the modes kept in its preferences
        controller.pause().stop().destroy();
        // Destroying and starting again proves the modes come from preferences, not from the old
        // screen.
        start();
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        // From ONE_TRACK one more tap gives ALL_TRACKS, and from SHUFFLE one tap gives SEQUENTIAL,
        // so both taps went on from the kept modes.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // clickMenuItem returns whether the item was handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        start();
        row(0).performClick();
        runServices();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to A tone", shareText());
        // a remote track's text ends with its URL
        choose(3, R.string.audio_context_menu_share);
        // The text shows the URL from the track resources, since this test leaves row 3 as it is.
        assertEquals("Listening to Live radio http://stream.example.com:8000/live", shareText());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        start();
        // the asset's tags, as the retriever reads them through its file descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The retriever sees an asset only through a file descriptor; the transform above names
        // every descriptor "asset", so these tags attach to it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Dialog info = trackInfo(0);
        assertEquals("A tone", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        // No album was added, so its row is hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals("2026", text(info, R.id.year_text));
        assertEquals("A sine tone at 440 Hz", text(info, R.id.description_text));
        close(info);

        // Row 2's resource URL is registered directly, so reading its tags needs no server.
        ShadowMediaMetadataRetriever.addMetadata(item(2).url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        info = trackInfo(2);
        assertEquals("Morning talk", text(info, R.id.title_text));
        assertEquals("Mornings", text(info, R.id.album_text));
        close(info);

        // Pointing the stream at the local server makes StreamInfoTask fetch the status page
        // served in setUp.
        item(3).url = url("/live");
        info = trackInfo(3);
        // The song title from the page follows the track title after a blank line.
        assertEquals("Live radio\n\nBand - Song", text(info, R.id.title_text));
        // Current 4, unique 3 and peak 9 come straight from the page's fields; status 1 shows as
        // online.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 4 (3 unique)\nPeak listeners: 9"));
    }

    @Test
    public void setAsRingtoneThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as in SetRingtoneServiceTest: MediaStore inserts are only recorded
        ShadowContentResolver.registerProviderInternal("media", null);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denies write-settings, so the screen takes its prompt path first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        start();
        choose(0, R.string.audio_context_menu_ringtone);
        // the app may not write settings yet: the dialog leads to the system screen for it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button leads to the system screen, started for a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with write-settings now allowed moves on to the storage request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted in the shadow first, so the screen's own permission check agrees with this
        // result.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Runs SetRingtoneService, which copies the asset and sets the default.
        runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // with both allowed, the sound is set at once
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void cacheEntriesDownloadPlayAndDeleteARemoteFile() throws Exception {
        start();
        // The cache entries in menu order: the asset row lacks them, and a remote file's row ends
        // with them.
        String entries = "Download and play;Download;Cancel download;Play;Pause;Stop;Reset position;Delete cached copy;";
        assertFalse(menuTitles(contextMenu(0)).contains(entries));
        ShadowDialog.getLatestDialog().dismiss();
        // Points row 2 at the server, whose paths other than /7.html answer with the audio body.
        item(2).url = url("/talk.mp3");
        assertTrue(menuTitles(contextMenu(2)).endsWith(entries));
        ShadowDialog.getLatestDialog().dismiss();

        choose(2, R.string.audio_context_menu_download_and_play);
        // the download, then the play it asked for
        File file = new File(cache.getFilePath(item(2).url));
        assertTrue(file.exists());
        assertTrue(audio.isPlaying());
        assertEquals("Morning talk", audio.getNowPlayingText());
        // Plays from the cached file rather than streaming the URL.
        assertFalse(audio.isStreaming());

        choose(2, R.string.audio_context_menu_delete_cached_copy);
        assertFalse(file.exists());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // AutoPlayTrack is a row index: 1 plays the second row, B tone.
        start(new Intent(app, Audio67440.class).putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals("B tone", text(R.id.track_title));
    }

    @Test
    public void playbackAndTheTrackInfoDialogSurviveARotation() throws Exception {
        start();
        row(0).performClick();
        runServices();
        // Opens the info dialog for row 2 while row 0 plays; the recreate must bring back both.
        trackInfo(2);
        // Destroys and rebuilds the activity as a configuration change does, and the managed
        // dialog is shown again.
        controller.recreate();
        screen = controller.get();
        runServices();
        assertEquals("A tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Morning talk", text(info, R.id.title_text));
    }

    @Test
    public void theNotificationBringsTheScreenBack() throws Exception {
        start();
        row(0).performClick();
        runServices();
        // The foreground notification's content intent, replayed as the intent that starts a new
        // screen.
        Intent open = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        start(open);
        assertEquals("A tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // the cache service, bound again, is told which of the list's tracks plays
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem("tone_a.ogg").state);
    }

    @Test
    public void aTrackWithoutTagsShowsItsTitleAndDescriptionOnly() throws Exception {
        start();
        // Row 1 has no metadata registered, so every tag row is hidden.
        Dialog info = trackInfo(1);
        assertEquals("B tone", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertNull(text(info, R.id.year_text));
        assertEquals("A sine tone at 660 Hz, without tags", text(info, R.id.description_text));
    }
}
