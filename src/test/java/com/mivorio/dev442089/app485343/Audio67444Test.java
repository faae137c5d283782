/*
 * Runs the Audio67444 screen end to end under Robolectric and checks the screen's views together
 * with the AudioService and AudioCacheService objects that setUp creates and registers for
 * binding. Each test launches the screen through an activity controller and then acts as a user
 * would: row taps, toolbar menu items, context menu entries and dialog buttons. After every
 * action, settle drains the main looper and passes each started service intent to the right
 * service. Playlist, download and ringtone work therefore finishes before the asserts run. A
 * loopback HttpServer answers the requests for any track url that a test points at it.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio67444 as Android starts it, with the services it binds (AudioService, AudioCacheService) and
 * the ones it starts (its PlaylistManager, FileDownloader, SetRingtoneService) run for real.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio67444Test {

    /**
     * Package prefix that the app puts on its action names, extra keys and preference file name,
     * so the tests build those strings from it.
     */
    private static final String APP = "com.mivorio.dev442089.app485343.";
    /**
     * The remote file's url as the loaded list holds it. The metadata retriever, the share text
     * and the cache index are all keyed by it.
     */
    private static final String TALK = "http://media.example.com/audio/morning_talk.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service intent that settle has run, in start order. actions() and the ringtone test
     * filter it, and a test clears it to look only at starts that come later.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Created once per test and bound on every launch, so playback and cache state carry across
     * restart and recreate.
     */
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio67444> controller;
    private Audio67444 screen;
    /**
     * Listens on port 0, so the system picks a free port and tests build urls from
     * getAddress().getPort().
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the broadcast manager singleton so receivers registered by an earlier test's
        // screen do not get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Empties the static cache registry so every test begins with a fresh cache index.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // AsyncTask bodies run as soon as they are submitted. Their onPostExecute still goes
        // through the main looper, so settle or idle is needed to see results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source prepares with a 5000 ms duration, which the screen shows as "0:05" and uses
        // as the seek bar's max.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Robolectric reads no tags from a file: every asset gets tone_c.ogg's ARTIST tag
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Each asset then reads back the same artist, which the track info asserts expect.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        // Created but never started. Start commands come only from settle, so the service sees
        // intents in the order the screen sent them.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // bound with the intents of the screen's onStart
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(APP + "audio.action.START", null, app,
                AudioService.class), new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service's binder, registered under the intent the screen binds with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(APP + "AudioCache.action.START", null, app,
                AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Started in setUp so any test can add contexts before launching the screen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Only the audio service is destroyed. The cache service is dropped with the test, and its
        // static registry is cleared in the next setUp.
        audio.onDestroy();
    }

    private Intent launcher() {
        // The same intent the home screen sends, so the screen goes through its normal
        // first-launch path.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio67444.class);
    }

    private void start(Intent intent) throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so onStart has bound both
        // services before settle runs the first posted work.
        controller = Robolectric.buildActivity(Audio67444.class, intent).setup();
        screen = controller.get();
        settle();
    }

    private void restart(Intent intent) throws Exception {
        // Takes the old instance through its full teardown so the new one starts cold and rebinds
        // to the same service objects.
        controller.pause().stop().destroy();
        start(intent);
    }

    /** Runs the services the screen started, as Android would, and the main looper, until all is done. */
    private void settle() throws Exception {
        // Runs lifecycle work posted to the looper first, because that work is what starts the
        // first services.
        shadowOf(Looper.getMainLooper()).idle();
        // After each handled intent the looper idles again, since a service can post work that
        // starts further services. The loop ends only when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            started.add(intent);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                // The long-lived instances get the intent, with startId 1 every time, so their
                // state builds up across actions.
                audio.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                // Any other component is treated as an IntentService: built fresh, made to handle
                // the one intent, then destroyed. A class that is not an IntentService makes
                // asSubclass throw ClassCastException.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(Audio67444_PlaylistManager.class.getName())) {
                // Keeps the text after the last dot, so an action ending in ".EXPAND" is recorded
                // as "EXPAND".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Reads titles from the adapter rather than from views, so rows that are not laid out
            // still count.
            titles.add(adapter().getItem(i).title);
        }
        return titles;
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        // Advancing the clock lets a frame run. Without it, a row scrolled into view has no view
        // holder yet and the lookup returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the rows out
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) throws Exception {
        view.performClick();
        settle();
    }

    private void tap(int id) throws Exception {
        tap(screen.findViewById(id));
    }

    private void menu(int id) throws Exception {
        // clickMenuItem sends the item to the screen's onOptionsItemSelected.
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    private Menu toolbarMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** The row's context menu, as a long press builds it. */
    private List<String> contextMenu(int position) {
        // A fresh builder for each call, so entries from an earlier long press do not pile up.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(int position, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches by the localized resource string. If no entry matches, the loop falls
            // through to fail with the missing title.
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        fail("no entry " + screen.getString(title));
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles so the click handler's posted work, such as dismissing the dialog, runs before the
        // caller looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The track info dialog, closed with OK; Robolectric prepares a managed dialog only once, so it is removed too. */
    private Dialog closedInfo() {
        Dialog info = ShadowDialog.getLatestDialog();
        // The lookup must already have shown the dialog. Otherwise the latest dialog would be an
        // older one.
        assertTrue(info.isShowing());
        press(info, DialogInterface.BUTTON_POSITIVE);
        // With the managed dialog removed, the next showDialog creates and fills it again.
        screen.removeDialog(2);
        return info;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section reads as "", so asserts can check for an empty section without a null
        // case.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String sharedText() {
        // Takes the next started activity from the queue, so each call checks exactly one share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listExpandsThroughItsManagerIsLoadedNextTimeAndRefreshExpandsItAgain() throws Exception {
        start(launcher());
        // Two tracks come from the expanded list file and sit between B tone and the talks, which
        // gives five rows.
        List<String> expanded = Arrays.asList("B tone", "C tone", "Evening talk", "Morning talk", "Live radio");
        assertEquals("more.m3u gives C tone and Evening talk", expanded, titles());
        // The first launch loads the list and then expands it, in that order.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), actions());
        assertEquals(PlaylistStatus.SAVED, Audio67444_PlaylistManager.readStatus(screen));

        // Cleared so that only starts after the restart are checked.
        started.clear();
        restart(launcher());
        assertEquals("the saved copy is loaded", expanded, titles());
        assertFalse(actions().contains("EXPAND"));

        // The menu item is clicked without settle, so the expansion has not run yet and the
        // spinner can be seen turning.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue("the spinner turns while the list expands", toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
        settle();
        // Once settle has run the expansion, the action view collapses again.
        assertFalse(toolbarMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(actions().contains("EXPAND"));
        assertEquals(expanded, titles());
    }

    @Test
    public void rowTapAndPlayButtonPlayThroughAudioServiceAndTheControlsFollow() throws Exception {
        start(launcher());
        // Row 1 is C tone, so a tap plays it and the player bar takes its title and duration.
        tap(row(1));
        assertTrue(audio.isPlaying());
        assertEquals("C tone", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(5000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        menu(R.id.stop);
        // Stop goes through the options menu, since the player bar has no stop button.
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        // Play with nothing loaded in the service restarts the track the list still marks as
        // current.
        assertTrue("the play button plays the list's current track", audio.isPlaying());
        assertEquals("C tone", audio.getNowPlayingText());
    }

    @Test
    public void pauseBlinksTheTimeAndNextPreviousAndSeekGoToTheService() throws Exception {
        start(launcher());
        tap(row(0));
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        // Half a second covers at least one blink toggle of the time view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("the time blinks while paused", visibility, time.getVisibility());

        // Next from B tone plays C tone, and playing shows the blinking time again.
        tap(R.id.next);
        assertEquals("C tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, time.getVisibility());
        tap(R.id.prev);
        // Previous from C tone goes back to B tone and keeps playing.
        assertEquals("B tone", audio.getNowPlayingText());
        assertTrue(audio.isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as during a drag, which is what makes the screen seek the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3100, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3100, audio.getCurrentPosition());
        // A position of 3100 ms shows as "0:03".
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        start(launcher());
        tap(row(0));
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_shuffle);
        // One tap on each indicator moves repeat to ONE_TRACK and shuffle to SHUFFLE.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        // Mode 0 is MODE_PRIVATE. The modes are stored under the enum names.
        SharedPreferences prefs = app.getSharedPreferences(APP + "AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        restart(launcher());
        // Rebuilds the options menu so its check marks come from the stored preferences after the
        // restart.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        start(launcher());
        menu(R.id.share);
        // With nothing playing, the share text names the app instead of a track.
        assertEquals("nothing playing: the app", "Listening to " + screen.getString(R.string.app_name), sharedText());
        tap(row(0));
        menu(R.id.share);
        assertEquals("Listening to B tone", sharedText());
        // Row 3 is the remote talk, whose share text ends with its url.
        choose(3, R.string.audio_context_menu_share);
        assertEquals("a remote file adds its url", "Listening to Morning talk " + TALK, sharedText());
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(TALK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        // A one-element array lets the handler lambda serve whatever page the test puts in later.
        final String[] page = {"<html><body>3,1,9,100,2,128,Band - Song</body></html>"};
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        start(launcher());
        // Row 4 is the live stream. Pointing it at the local server makes the info lookup fetch
        // this server's status page.
        adapter().getItem(4).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

        choose(1, R.string.audio_context_menu_track_info);
        Dialog info = closedInfo();
        assertEquals("C tone", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
        // The asset has no album tag, so that section is hidden.
        assertEquals("", text(info, R.id.album_text));

        choose(3, R.string.audio_context_menu_track_info);
        info = closedInfo();
        assertEquals("Morning talk", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.artist_text));
        assertEquals("Talks", text(info, R.id.album_text));
        // The description shown is the list's text for the remote file.
        assertEquals("A remote file", text(info, R.id.description_text));

        choose(4, R.string.audio_context_menu_track_info);
        info = closedInfo();
        // The status page's last field, the current song, is added below the title after a blank
        // line.
        assertEquals("Live radio\n\nBand - Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (2 unique)"));

        // a page that is no status page is kept, so the stream shows without status and is not asked again
        page[0] = "ICY 404 Resource Not Found";
        // This page does not parse as status, so the status section comes out empty.
        choose(4, R.string.audio_context_menu_track_info);
        assertEquals("", text(closedInfo(), R.id.shoutcast_text));
        // The good page is served again, but the title still has no song, which shows the page was
        // not fetched a second time.
        page[0] = "<html><body>3,1,9,100,2,128,Band - Song</body></html>";
        choose(4, R.string.audio_context_menu_track_info);
        assertEquals("Live radio", text(closedInfo(), R.id.title_text));
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Makes media store inserts resolve during the ringtone test.
        ShadowContentResolver.registerProviderInternal("media", null); // SDK 28's MediaStore, as in SetRingtoneServiceTest
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings starts as denied, so the first ringtone choice has to go through the
        // settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Storage is denied as well, so a second permission step follows.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(launcher());

        choose(0, R.string.audio_context_menu_ringtone);
        // The positive button of the explanation dialog opens the system's write-settings screen
        // for a result.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returns from settings with the op now allowed, which makes the screen ask for storage
        // next.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grants storage as the system dialog would, which lets the ringtone service start.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // Both grants are held now, so these two choices start the service without any dialog.
        choose(0, R.string.audio_context_menu_notification_sound);
        choose(0, R.string.audio_context_menu_alarm_sound);

        List<Integer> types = new ArrayList<>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                AudioItem item = intent.getParcelableExtra(APP + "SetRingtoneService.AUDIO_ITEM");
                assertEquals("tone_b.ogg", item.url);
                types.add(intent.getIntExtra(APP + "SetRingtoneService.RINGTONE_TYPE", -1));
            }
        }
        // RingtoneManager's TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and TYPE_ALARM is 4, in the
        // order they were chosen.
        assertEquals("ringtone, notification and alarm", Arrays.asList(1, 2, 4), types);
    }

    @Test
    public void cacheEntriesDownloadAndDeleteAndTheSyncRunsOnRefresh() throws Exception {
        // Serves the bytes of a bundled asset as audio/ogg, so a download writes a real file.
        server.createContext("/talk.ogg", exchange -> {
            byte[] body;
            try (InputStream in = app.getAssets().open("audio/tone_a.ogg")) {
                body = new byte[in.available()];
                in.read(body);
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        start(launcher());
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/talk.ogg";
        // Row 3 is pointed at the local server so that downloading really fetches the file.
        adapter().getItem(3).url = url;
        List<String> entries = new ArrayList<>();
        for (int id : new int[] {R.string.audio_context_menu_download_and_play, R.string.audio_context_menu_download,
                R.string.audio_context_menu_cancel_download, R.string.audio_context_menu_play, R.string.audio_context_menu_pause,
                R.string.audio_context_menu_stop, R.string.audio_context_menu_reset_position, R.string.audio_context_menu_delete_cached_copy}) {
            entries.add(screen.getString(id));
        }
        // A remote file offers every download and cache entry.
        assertTrue(contextMenu(3).containsAll(entries));
        assertFalse("an asset is not downloaded", contextMenu(0).contains(entries.get(1)));

        choose(3, R.string.audio_context_menu_download);
        // The download runs inside settle, so the index and the file are there once choose
        // returns.
        assertTrue(cache.isInCache(url));
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());
        choose(3, R.string.audio_context_menu_delete_cached_copy);
        // Deleting the cached copy removes the file from storage.
        assertFalse(file.exists());

        // a record left PLAYING by a track that no longer plays is set to STOPPED
        cache.setItemStatus(TALK, CacheItem.CacheState.PLAYING);
        // The refresh menu item runs the cache sync, which finds no track playing.
        menu(R.id.refresh);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem(TALK).state);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceTheListIsThere() throws Exception {
        // Index 1 of the expanded list is C tone. It plays only once the list has loaded.
        start(launcher().putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals("C tone", audio.getNowPlayingText());
        assertEquals("C tone", text(R.id.track_title));
    }

    @Test
    public void rotationKeepsTheListThePlayerBarAndTheTrackInfo() throws Exception {
        start(launcher());
        tap(row(0));
        choose(1, R.string.audio_context_menu_track_info);
        // recreate destroys and rebuilds the activity with saved state, while the bound services
        // keep playing.
        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals(5, titles().size());
        assertEquals("B tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The restored dialog still shows the C tone lookup, not the track that is playing.
        assertEquals("C tone", text(info, R.id.title_text));
        assertEquals("Mivorio", text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoStillLookedUpAtARotationComesBackWhileTheListLoads() throws Exception {
        start(launcher());
        // Tasks are dropped, so the lookup is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup has not ended at the rotation
        choose(1, R.string.audio_context_menu_track_info);
        // Restored so the lookup restarted by the new instance runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        screen = controller.get();
        // Android shows the open dialog again before the list has loaded; Robolectric does not, so the test does
        screen.showDialog(Audio67444.DialogId.GETTING_TRACK_INFO);
        // The list load and the new lookup both finish here, and the lookup fills the dialog shown
        // above.
        settle();
        assertEquals("Mivorio", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        assertEquals(5, titles().size());
    }

    @Test
    public void theNotificationBringsTheScreenBack() throws Exception {
        start(launcher());
        tap(row(1));
        // Playing put the service in the foreground, and its notification's content intent opens
        // the screen again.
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio67444.class.getName(), back.getComponent().getClassName());
        // The screen is started from that intent instead of the launcher, and must show the track
        // already playing.
        restart(back);
        assertEquals("C tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void nextBeforeTheListHasArrivedSaysThereIsNoPlaylist() throws Exception {
        // No settle here, so the list load has not run when next is clicked.
        controller = Robolectric.buildActivity(Audio67444.class, launcher()).setup();
        screen = controller.get();
        screen.findViewById(R.id.next).performClick();
        // With no list loaded, next shows a toast instead of reaching the service.
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
