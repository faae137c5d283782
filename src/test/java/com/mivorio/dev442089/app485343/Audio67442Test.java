/*
 * Drives the Audio67442 screen end to end under Robolectric, with a local HTTP server standing in
 * for the remote status page and audio file. Each test launches the screen through start(), then
 * acts through helpers that tap rows, buttons, menu items or context-menu entries. After every
 * action, serve() drains the services the screen started, running intent services to completion
 * and passing player commands to the bound AudioService. The ran list records which actions ran,
 * in order. setUp clears static state that would otherwise carry over from one test to the next.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Audio67442 as Android starts it, with the services it starts run as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio67442Test {

    /**
     * Prefix of the playlist manager's action strings; a test appends LOAD, EXPAND or SAVE to it
     * to compare against the ran list.
     */
    private static final String MANAGER = "com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.";

    private Application app;
    private HttpServer server;
    /**
     * Body served at /7.html. It is a field rather than a constant so that a test can replace it
     * before launching the screen, as the no-status-page test does. The last field shows up in the
     * stream's title once the track info is looked up.
     */
    private String statusPage = "<html><body>3,1,9,100,2,128,Band - Song</body></html>";
    /**
     * Counts fetches of /7.html, so a test can prove that a second lookup did not fetch the page
     * again.
     */
    private int pageRequests;
    /** The actions of the started services that ran (the cache's loader and saver have none). */
    private final List<String> ran = new ArrayList<>();
    /**
     * Kept so a test can pause, stop, destroy or recreate the same activity after start() has
     * returned.
     */
    private ActivityController<Audio67442> controller;
    private Audio67442 screen;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // statics that would carry over from an earlier test
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        ReflectionHelpers.setStaticField(Audio67442_PlaylistManager.class, "currentPlaylist", null);
        // the screen binds AudioService and AudioCacheService: Robolectric makes them for real
        System.setProperty("robolectric.bindRealServices", "true");
        // Makes every AsyncTask run inline on the calling thread, so a lookup or sync has finished
        // by the time the helper that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Every media source reports a duration of 5000 ms. That is why a playing track shows
        // "0:05" as its total time and why the seek bar's maximum is 5000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        // Port 0 lets the system pick a free port; url() reads the chosen port back when it builds
        // addresses.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            send(exchange, "text/html", statusPage.getBytes("UTF-8"));
        });
        // Serves 2000 zero bytes as the remote audio file that the cache tests download.
        server.createContext("/talk.mp3", exchange -> send(exchange, "audio/mpeg", new byte[2000]));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so that other test classes do not go on binding real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing body.length declares a fixed-length reply, and close() then ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio67442.class);
    }

    private Audio67442 start(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible. Services started
        // along the way are only queued, so serve() is needed to run them.
        controller = Robolectric.buildActivity(Audio67442.class, intent).setup();
        screen = controller.get();
        serve();
        return screen;
    }

    /** Runs each service the screen started, as the system would, until none is left. */
    private void serve() throws Exception {
        // Runs main-looper work first, because posted callbacks may start more services before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next queued service intent off the application's list. Services
        // started while one runs join the list, so the loop only stops when nothing further has
        // been started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                service.onStartCommand(intent, 0, 1);
                // onStartCommand only queues the intent on the service's worker looper. Idling
                // that looper runs the work before onDestroy.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                service.onDestroy();
            } else if (type == AudioService.class && !intent.getAction().endsWith(".START")) {
                audio().onStartCommand(intent, 0, 1);
            } else {
                continue; // the intent of a bound service
            }
            // Intents without an action, such as those for the cache's loader and saver, are run
            // but not recorded.
            if (intent.getAction() != null) {
                ran.add(intent.getAction());
            }
            // Lets results that the service posted back to the screen land before the next intent
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AudioService audio() {
        return ReflectionHelpers.getField(screen, "audioService");
    }

    private RecyclerView list() {
        // Without this time passing, the RecyclerView has not laid out its rows, and the
        // view-holder lookups in row() find nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the rows out
        return screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    private View row(int position) {
        // Scrolls first so the row's view holder exists. A position that was never laid out would
        // give a null holder and fail at itemView.
        list().scrollToPosition(position);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) throws Exception {
        row(position).performClick();
        serve();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        serve();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        serve();
    }

    /** The row's context menu, built as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        // Filling a bare menu through the row's own createContextMenu gives the same entries a
        // long press would show, without opening a menu window.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private void choose(int position, int group) throws Exception {
        ContextMenuBuilder menu = contextMenu(position);
        // Picks the first entry with the given group id. Reaching the end of the menu fails the
        // test, so an entry missing from a row shows up as a failure rather than a silent no-op.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                serve();
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private String text(int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as "", so a test can check that a field is not shown by comparing
        // against the empty string.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each share action is read exactly
        // once.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listExpandsOnceThenLoadsAndRefreshReexpands() throws Exception {
        start(launcher());
        // no saved list: the manager's LOAD finds none, so the screen has it expanded and saved
        assertEquals("[" + MANAGER + "LOAD, " + MANAGER + "EXPAND]", ran.toString());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("C tone", item(1).title);
        assertEquals("http://media.example.com/audio/evening_talk.mp3", item(2).url);
        assertEquals(PlaylistStatus.SAVED, Audio67442_PlaylistManager.readStatus(screen));

        controller.pause().stop().destroy();
        // Runs the SAVE that onStop started, so the second launch below has a saved list to load.
        serve(); // the SAVE that onStop starts
        // Cleared so the checks that follow only see what the second launch ran.
        ran.clear();
        start(launcher());
        assertEquals(MANAGER + "LOAD", ran.get(0));
        assertFalse(ran.contains(MANAGER + "EXPAND"));
        assertEquals(5, list().getAdapter().getItemCount());

        MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Checked before serve(): the refresh item shows its action view while the EXPAND is still
        // queued, and collapses once it has run.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        serve();
        assertTrue(ran.contains(MANAGER + "EXPAND"));
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void rowTapAndPlayButtonPlayAndTheControlsFollow() throws Exception {
        start(launcher());
        assertEquals("No track", text(R.id.track_title));
        tapRow(0);
        assertTrue(audio().isPlaying());
        assertEquals("A tone", text(R.id.track_title));
        // 5000 ms from the media info provider in setUp, shown as 0:05.
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        // Stopping and then pressing play resumes the track that was current, not the first track
        // in the list.
        menu(R.id.stop);
        assertTrue(audio().isStopped());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals("A tone", audio().getNowPlayingText());
    }

    @Test
    public void pausePreviousNextAndStop() throws Exception {
        start(launcher());
        tapRow(0);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
        // the time blinks while paused
        boolean before = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != shown(R.id.time_current));

        // From row 0, next moves to row 1, and leaving the paused state shows the current time
        // steadily again.
        click(R.id.next);
        assertEquals("C tone", text(R.id.track_title));
        assertTrue(shown(R.id.time_current));
        click(R.id.prev);
        assertEquals("A tone", audio().getCurrentItem().title);
        assertTrue(audio().isPlaying());

        menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarSeeksTheTrack() throws Exception {
        start(launcher());
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, so the listener treats the change as a user seek. Progress 2000 ms
        // becomes position 2000, shown as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        serve();
        assertEquals(2000, audio().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() throws Exception {
        start(launcher());
        tapRow(0);
        // The modes are stored in this preferences file, so reading it shows what a new screen
        // will pick up.
        SharedPreferences settings = app.getSharedPreferences("com.mivorio.dev442089.app485343.AudioActivity", 0);
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", settings.getString("REPEAT_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", settings.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", settings.getString("PLAYLIST_MODE", null));

        // a new screen's list takes the kept modes
        controller.pause().stop().destroy();
        start(launcher());
        // The fresh screen never touched the repeat mode itself, so ALL_TRACKS here can only come
        // from the stored settings.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((Playlist) ReflectionHelpers.getField(screen, "currentPlaylist")).repeatMode);
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        start(launcher());
        menu(R.id.share);
        // Before any track has played, the menu shares a fixed text. After a tap it shares the
        // title, and a row's entry also adds the row's URL.
        assertEquals("Listening to Mivorio Audio", sharedText());
        tapRow(0);
        menu(R.id.share);
        assertEquals("Listening to A tone", sharedText());

        choose(3, 4);
        assertEquals("Listening to Morning talk http://media.example.com/audio/morning_talk.mp3", sharedText());
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        start(launcher());
        choose(0, 6);
        assertTrue(screen.showingTrackInfo);
        assertEquals("A tone", dialogText(R.id.title_text));
        assertEquals("A sine tone at 440 Hz", dialogText(R.id.description_text));

        // Pointing the row at the local server makes the URL match the key the metadata is
        // registered under on the next line.
        item(3).url = url("/talk.mp3");
        ShadowMediaMetadataRetriever.addMetadata(item(3).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Talker");
        // the open dialog takes the next lookup's fields (Robolectric prepares it only when it makes it)
        choose(3, 6);
        assertEquals("Talker", screen.trackInfoArtist);

        item(4).url = url("/live");
        choose(4, 6);
        // The stream's title is joined with the last field of the status page, separated by a
        // blank line.
        assertEquals("Live radio\n\nBand - Song", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast.startsWith("Stream is online"));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
        // Robolectric's media provider refuses the DATA path of the app's SDK 28 MediaStore
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings starts out refused, so the first ringtone request goes through the
        // explanation dialog and the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(launcher());

        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serve();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Allowed before the result comes back, so the screen finds the permission granted and
        // moves on to ask for storage with request code 1.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        serve();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);

        // Both permissions are now held, so these two entries complete without any dialog step.
        choose(0, 2);
        choose(0, 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void cacheEntriesDownloadPlayAndDeleteARemoteFile() throws Exception {
        start(launcher());
        // The two rows give different menu sizes: 5 entries for the asset row, 13 for the remote
        // row.
        assertEquals(5, contextMenu(0).size()); // an asset has no cache entries
        assertEquals(13, contextMenu(3).size());
        AudioCacheService cache = ReflectionHelpers.getField(screen, "cacheService");

        // the sync task run on a refresh takes a stale PLAYING mark off a track the player is not on
        cache.setItemStatus(item(3).url, CacheItem.CacheState.PLAYING);
        menu(R.id.refresh);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(item(3).url).state);

        // Points the row at the local file and keeps the URL, since later checks look the row up
        // in the cache by it.
        String talk = item(3).url = url("/talk.mp3");

        choose(3, 11);
        assertTrue(cache.isInCache(talk));
        assertTrue(audio().isPlaying());
        assertEquals("Morning talk", audio().getCurrentItem().title);
        // The track plays from the cached copy, so the player is not streaming.
        assertFalse(audio().isStreaming());

        choose(3, 17);
        assertTrue(audio().isStopped());
        choose(3, 19);
        assertFalse(cache.isInCache(talk));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        // The extra holds a list index, so 1 starts the second row, "C tone".
        start(launcher().putExtra("AutoPlayTrack", 1));
        assertTrue(audio().isPlaying());
        assertEquals("C tone", text(R.id.track_title));
    }

    @Test
    public void keepsTheTrackInfoAndListAcrossARotation() throws Exception {
        start(launcher());
        choose(0, 6);
        controller.recreate();
        // recreate() builds a new activity instance, so screen must be reassigned before the
        // helpers use it.
        screen = controller.get();
        serve();
        assertTrue(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A tone", dialogText(R.id.title_text));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoStillLookedUpAtARotationComesBackWhileTheListLoads() throws Exception {
        start(launcher());
        // An executor that drops tasks keeps the lookup from finishing, so the rotation happens
        // while it is still pending. Restoring the inline executor lets the list load on the new
        // screen.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup has not ended at the rotation
        choose(0, 6);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller.recreate();
        screen = controller.get();
        // Android shows the open dialog again before the list has loaded; Robolectric does not, so the test does
        screen.showDialog(3);
        serve();
        assertEquals("A tone", dialogText(R.id.title_text));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void notificationBringsTheScreenBack() throws Exception {
        start(launcher());
        tapRow(0);
        Notification notification = shadowOf(audio()).getLastForegroundNotification();
        // The notification's content intent must name this screen, so that launching it below
        // brings back the current track in its playing state.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio67442.class.getName(), back.getComponent().getClassName());

        start(back);
        assertEquals("A tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void streamWithoutAStatusPageShowsItsInfoAndIsNotAskedAgain() throws Exception {
        // A page without the expected fields, so the stream's lookup finds no status and the URL
        // is marked as bad.
        statusPage = "<html><body><h1>It works</h1></body></html>";
        start(launcher());
        item(4).url = url("/live");
        choose(4, 6);
        assertEquals("Live radio", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals(url("/live"), screen.lastBadStreamUrl);

        // asked again, it shows the same without fetching the page
        screen.trackInfoTitle = null;
        choose(4, 6);
        assertEquals(1, pageRequests);
        assertEquals("Live radio", screen.trackInfoTitle);
    }
}
