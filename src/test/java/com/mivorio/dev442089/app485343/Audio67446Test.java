/*
 * Runs Audio67446 under Robolectric with AudioService and AudioCacheService created through
 * ServiceControllers and registered for the screen's bind intents. run() drains the main looper
 * and passes only AudioService intents to the service. It returns every other started intent, so
 * tests can check those or run them themselves, as setSound does with SetRingtoneService. Rows are
 * text views in a RecyclerView that the helpers lay out directly, and a long press opens an
 * AlertDialog menu from which tests pick entries by title. Track info tests serve status pages
 * from a loopback HttpServer that counts its requests.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio67446 started as Android starts it, with AudioService and AudioCacheService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio67446Test {

    /**
     * Package prefix for the app's actions, extras and preference file.
     */
    private static final String APP = "com.mivorio.dev442089.app485343.";
    /**
     * The remote talk's url in the list, also used as the metadata and cache key.
     */
    private static final String TALK = "http://media.example.com/audio/morning_talk.mp3";

    private Application app;
    /**
     * Kept as controllers so tests can start commands with an intent and tearDown can destroy
     * both.
     */
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio67446> controller;
    private Audio67446 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the broadcast singleton so receivers from an earlier test are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Clears the static cache registry so a test can register its own index before start.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // the lookups and the cache sync run at once; their results still come through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source prepares as 5000 ms long, shown as "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // the intents with which the screen binds the two services in onStart
        audio = bind(new Intent(APP + "audio.action.START", null, app, AudioService.class), AudioService.class);
        // The cache service is bound with a plain explicit intent and no action.
        cache = bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    @After
    public void tearDown() {
        audio.destroy();
        cache.destroy();
    }

    private <T extends Service> ServiceController<T> bind(Intent intent, Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        // Registers the binder for exactly this intent. A bind with any other intent would not
        // reach the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        return service;
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Audio67446.class, intent).setup();
        screen = controller.get();
        // Drains the looper after launch, so the list has loaded and bound callbacks have run.
        run();
    }

    private void start() {
        start(new Intent(app, Audio67446.class));
    }

    /** Runs the main looper, handing AudioService the intents started for it; returns the other started intents. */
    private List<Intent> run() {
        List<Intent> others = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        // Only AudioService intents are run here. Downloads, ringtone work and other starts are
        // collected for the test to inspect.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Sends the intent as a start command with flags 0 and startId 1.
                audio.withIntent(i).startCommand(0, 1);
                // Idles after each command so the service's broadcasts reach the screen before the
                // next intent.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                others.add(i);
            }
        }
        return others;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    private TextView row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // scrolls to the row and lays out the rows that changed, as the next frame would
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The row's label view, whose text and typeface the tests read.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text1);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context menu entry with that title; returns all the entries. */
    private List<String> longPress(int position, String pick) {
        ((View) row(position).getParent()).performLongClick();
        // Lets the long-press handler show the menu dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }
        if (pick != null) {
            shadowOf(menu).clickOnItem(titles.indexOf(pick));
        }
        // Dismissed so that the next getLatestDialog call finds the dialog the picked entry opens.
        menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    /** The track info dialog's text of a section, or null when the section is hidden. */
    private String info(int id) {
        View text = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden section gives null, so asserts can tell it apart from empty text.
        return text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null;
    }

    /**
     * Closes the track info dialog with its button. Robolectric's showDialog prepares a dialog only
     * when it creates it, so the dialog is removed for the next lookup to fill a new one.
     */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run();
        // Pressing OK must also clear the screen's flag, since the flag is what a recreate
        // restores from.
        assertFalse(screen.showingTrackInfo);
        // Removed so the next showDialog builds a dialog that is filled anew.
        screen.removeDialog(2);
    }

    private void playing(String title) {
        // Checks the service and the player bar together. Play hidden and pause shown means the
        // bar shows the playing state.
        assertEquals(title, audio.get().getNowPlayingText());
        assertTrue(audio.get().isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void listOpensAndARowTapOrThePlayButtonPlaysThroughAudioService() {
        start();
        // Four rows in this list: A tone, C tone, Morning talk, Live radio.
        assertEquals("A tone", row(0).getText().toString());
        assertEquals("Live radio", row(3).getText().toString());
        assertEquals("No track", text(R.id.track_title));

        // no current track yet: the play button starts the first
        click(R.id.play);
        // With no current track, play starts row 0.
        playing("A tone");
        ((View) row(1).getParent()).performClick();
        // Runs the service intent that the row click sent.
        run();
        playing("C tone");
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The playing row's label is bold.
        assertEquals(Typeface.BOLD, row(1).getTypeface().getStyle());
    }

    @Test
    public void pauseStopPreviousAndNext() {
        start();
        click(R.id.play);
        // Next from A tone goes to C tone, and previous comes back.
        click(R.id.next);
        playing("C tone");
        click(R.id.prev);
        playing("A tone");

        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Half a second passes at least one blink toggle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the time blinks while paused", time.getVisibility() != shown);
        click(R.id.play);
        playing("A tone");

        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        // Stop clears the title to "" instead of showing "No track".
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekMovesPlaybackAndTheTime() {
        start();
        click(R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as a drag sends. The 2000 ms reaches the service and shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        run();
        assertEquals(2000, audio.get().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptInPreferences() {
        // The screen stores the modes in this file under their enum names.
        SharedPreferences prefs = app.getSharedPreferences(APP + "AudioActivity", Activity.MODE_PRIVATE);
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());

        // The menu entries set the modes directly instead of cycling them as the indicators do.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        start();
        click(R.id.play);
        menu(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to A tone", send.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 is the remote talk, so its share text ends with the url.
        longPress(2, "Share");
        assertEquals("Listening to Morning talk " + TALK,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        // the shadow retriever tells descriptors apart by their text: here every asset reads as tagged
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset reads back this artist and year.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Only the remote talk has an album tag.
        ShadowMediaMetadataRetriever.addMetadata(TALK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        HttpServer server = statusPage("<html><body>3,1,9,100,2,128,Band - Song</body></html>");
        start();

        longPress(0, "Track info");
        assertEquals("A tone", info(R.id.title_text));
        assertEquals("Mivorio", info(R.id.artist_text));
        // The asset has no album tag, so that section is hidden.
        assertEquals(null, info(R.id.album_text));
        assertEquals("2026", info(R.id.year_text));
        // The description comes from the list, not from tags.
        assertEquals("A sine tone at 440 Hz", info(R.id.description_text));
        closeInfo();

        longPress(2, "Track info");
        assertEquals("Morning talk", info(R.id.title_text));
        assertEquals("Talks", info(R.id.album_text));
        assertEquals(null, info(R.id.artist_text));
        closeInfo();

        // The stream row is pointed at the server before the long press starts the lookup.
        stream(server);
        longPress(3, "Track info");
        // The lookup already ran at once, so the server can stop before the asserts.
        server.stop(0);
        assertEquals("Live radio\n\nBand - Song", info(R.id.title_text));
        // From the page: 3 listeners and 2 unique, a peak of 9, a maximum of 100 and 128 kbps.
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
    }

    /**
     * Counts status page requests. JUnit builds a new test instance per test, so the count starts
     * at zero.
     */
    private int pageHits;

    private HttpServer statusPage(String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Counted before answering, so every request is seen even if the response fails.
            pageHits++;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Points the live stream row at the test's server. */
    private void stream(HttpServer server) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((AudioListAdapter) list.getAdapter()).getItem(3).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSoundThroughThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the media provider so the media store inserts made by the ringtone service
        // resolve.
        ShadowContentResolver.registerProviderInternal("media", null);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings starts as errored, so the first choice goes through the explanation and
        // the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();

        longPress(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        run();
        // Here the settings screen comes from the plain started-activity queue.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returns from settings with the op allowed, which makes the screen ask for storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        // Grants storage as the system dialog would, which lets the screen start the ringtone
        // service.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Running the service stores the track as the default ringtone.
        setSound();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // both permissions held now: straight to the service
        longPress(1, "Set as notification sound");
        // Each choice starts the service directly, and setSound runs it.
        setSound();
        longPress(1, "Set as alarm sound");
        setSound();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void setSound() {
        // The first non-audio intent must be the ringtone service's.
        Intent intent = run().get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Handled once on a fresh instance, and not destroyed afterwards.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
    }

    @Test
    public void cacheEntriesForADownloadableTrackAndTheCacheSyncOnConnecting() {
        // the cache index says the remote file plays, though nothing plays it
        AudioCacheMap index = new AudioCacheMap(10, null);
        // A stale PLAYING record for a track that nothing plays.
        index.setStatus(TALK, CacheItem.CacheState.PLAYING);
        // Registered before start, so the service the screen binds to works with this index.
        AudioCacheService.registerCache("audio_cache.dat", index);
        start();
        // Connecting runs the cache sync, which sets the stale record to STOPPED.
        assertEquals(CacheItem.CacheState.STOPPED, index.getStatus(TALK));

        // Neither the asset nor the live stream offers a download.
        assertFalse(longPress(0, null).contains("Download"));
        assertFalse(longPress(3, null).contains("Download"));
        // The remote file's full menu, in order.
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Download and play, "
                + "Download, Cancel download, Play, Pause, Stop, Reset position, Delete cached copy]",
                longPress(2, "Download").toString());
        Intent download = run().get(0);
        // The download goes to FileDownloader with the talk's url as the source.
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(TALK, download.getStringExtra(APP + "extra.FROM_URI"));
        // Asking for the download marks the record QUEUED before any bytes arrive.
        assertEquals(CacheItem.CacheState.QUEUED, index.getStatus(TALK));
        longPress(2, "Cancel download");
        // Cancelling sends the downloader a cancel action instead of a new download.
        assertEquals(APP + "FileDownloader.action.CANCEL", run().get(0).getAction());

        longPress(2, "Play");
        run();
        // Play from the context menu reaches the service like a row tap.
        playing("Morning talk");
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // Index 1 is C tone, which plays once the list has loaded.
        start(new Intent(app, Audio67446.class).putExtra("AutoPlayTrack", 1));
        playing("C tone");
    }

    @Test
    public void rotationKeepsThePlayingTrackAndTheTrackInfo() {
        ShadowMediaMetadataRetriever.addMetadata(TALK, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        start();
        // Next with nothing playing starts A tone.
        click(R.id.next);
        longPress(2, "Track info");
        // Runs the lookup's result so the dialog holds the talk's info before the rotation.
        run();

        // The activity is rebuilt with saved state, while the bound services keep playing.
        controller.recreate();
        screen = controller.get();
        run();
        playing("A tone");
        // The new instance knows from saved state that the info dialog was open.
        assertTrue(screen.showingTrackInfo);
        // Android shows the open dialog again; Robolectric's showDialog does not record it for that
        screen.showDialog(2);
        // The reshown dialog holds the talk's info looked up again, with its album.
        assertEquals("Morning talk", info(R.id.title_text));
        assertEquals("Talks", info(R.id.album_text));
    }

    @Test
    public void theNotificationBringsTheScreenBack() {
        start();
        click(R.id.play);
        Notification notification = shadowOf(audio.get()).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The old screen is fully torn down, so the notification's intent opens a new one.
        controller.pause().stop().destroy();

        start(open);
        // The intent opens this same screen class and shows the track already playing.
        assertEquals(Audio67446.class, screen.getClass());
        playing("A tone");
    }

    @Test
    public void trackInfoCopesWithAMissingAssetAndAStreamWithoutAStatusPage() throws Exception {
        // A page that does not parse as a status page.
        HttpServer server = statusPage("<html><body><h1>It works</h1></body></html>");
        start();
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((AudioListAdapter) list.getAdapter()).getItem(0).url = "missing.ogg";
        longPress(0, "Track info");
        assertEquals("A tone", info(R.id.title_text));
        // Title and description still come from the list.
        assertEquals("A sine tone at 440 Hz", info(R.id.description_text));
        // No tags could be read, so the artist section is hidden.
        assertEquals(null, info(R.id.artist_text));
        closeInfo();

        // the page is not a status page: the info shows without status, and that page is not asked again
        stream(server);
        // The page gives no status, so the title has no song and the status section is hidden.
        longPress(3, "Track info");
        assertEquals("Live radio", info(R.id.title_text));
        assertEquals(null, info(R.id.shoutcast_text));
        closeInfo();
        longPress(3, "Track info");
        server.stop(0);
        assertEquals("Live radio", info(R.id.title_text));
        // One request across two lookups: the second lookup used the stored result instead of
        // fetching the page.
        assertEquals(1, pageHits);
    }
}
