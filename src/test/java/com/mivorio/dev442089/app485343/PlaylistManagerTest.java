/*
 * Sends each per-screen playlist IntentService the actions a screen would send, then checks three
 * things: the local broadcasts it answers with, the static current playlist it keeps, and the JSON
 * file it writes in the app's files directory. Action, broadcast and extra names are all built by
 * joining string prefixes, so a change to the managers' naming must be mirrored in intent, listen
 * and EXTRA. Each test registers a receiver first, then runs one intent synchronously through
 * handle, which also drains the main looper so the broadcasts have arrived before the asserts.
 * Managers keep their list in a static field, so each test sets it before the action it checks.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Each manager action started with the intent that a screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this prefix plus a name, e.g. EXTRA + "FILENAME". The managers must use
     * exactly the same keys.
     */
    private static final String EXTRA = "com.mivorio.dev442089.app485343.PlaylistManager.extra.";

    private Context context;
    /**
     * Collects broadcasts across all listen calls in a test, in arrival order. This is why
     * received(1) is the second answer in a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Collects the local broadcasts of a manager, e.g. "Audio67440". */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        // These are the five broadcast actions a manager may send; received later trims each
        // action to its last segment.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.mivorio.dev442089.app485343." + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call adds a receiver for one screen's actions only. The loops over SCREENS clear
        // the list and register the next screen, so earlier receivers never see another screen's
        // broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent intent(String screen, String action, Class<?> manager) {
        // An explicit intent: the component picks the manager class, and the action string alone
        // picks the operation, e.g. ...Audio67440.PlaylistManager.action.SAVE.
        return new Intent("com.mivorio.dev442089.app485343." + screen + ".PlaylistManager.action." + action,
                null, RuntimeEnvironment.getApplication(), manager);
    }

    private void handle(Class<? extends android.app.IntentService> manager, Intent intent) {
        // handleIntent runs the manager's intent handling on the test thread, so the work is done
        // when it returns. The idle then delivers the broadcasts that LocalBroadcastManager posts
        // to the main looper.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String received(int index) {
        String action = broadcasts.get(index).getAction();
        // For example, an action ending in ".broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private Playlist screenList(String id, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = id;
        // Passing 0 for files builds a list with no tracks, for tests where only the id matters.
        if (files != 0) {
            builder.fromResources(context, files, titles, descriptions, types);
        }
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A fixed activity name lets the save and load round trip compare it.
        builder.activityClassName = "com.mivorio.dev442089.app485343.Audio67440";
        return builder.build();
    }

    private static final String[] SCREENS = {"Audio67440", "Audio67442", "Audio67444", "Audio67446"};

    private static Class<? extends IntentService> manager(String screen) throws ClassNotFoundException {
        // Manager classes are named as the screen plus "_PlaylistManager", so the loops reach all
        // four by name. Renaming a screen gives ClassNotFoundException here.
        return Class.forName("com.mivorio.dev442089.app485343." + screen + "_PlaylistManager").asSubclass(IntentService.class);
    }

    @Test
    public void savedListLoadsBackWhileFresh() {
        listen("Audio67440");
        Playlist saved = screenList("Audio67440/playlist_0", R.array.Audio67440_track_files, R.array.Audio67440_track_titles,
                R.array.Audio67440_track_descriptions, R.array.Audio67440_track_types);
        // The artist is not in the resources, so finding it after the load shows the save wrote
        // per-item fields.
        saved.getItem(0).artist = "Artist";
        // SAVE writes whatever list is current, so it is set just before the intent.
        Audio67440_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = intent("Audio67440", "SAVE", Audio67440_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Audio67440_playlist.json");
        handle(Audio67440_PlaylistManager.class, save);
        assertEquals("PLAYLIST_SAVED", received(0));
        assertTrue(new File(context.getFilesDir(), "Audio67440_playlist.json").isFile());

        // Clearing the static list shows that everything asserted afterwards came from the file,
        // not from memory.
        Audio67440_PlaylistManager.setCurrentPlaylist(null);
        Intent load = intent("Audio67440", "LOAD", Audio67440_PlaylistManager.class);
        load.putExtra(EXTRA + "FILENAME", "Audio67440_playlist.json");
        // The limit is one day in milliseconds; the file was written moments ago, so it counts as
        // fresh.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        handle(Audio67440_PlaylistManager.class, load);
        assertEquals("PLAYLIST_LOADED", received(1));
        assertEquals("Audio67440/playlist_0", broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio67440_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        Playlist loaded = Audio67440_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
        assertEquals("Artist", loaded.getItem(0).artist);
        // The description comes from the resource arrays and still survives the JSON round trip.
        assertEquals("A sine tone at 440 Hz", loaded.getItem(0).description);
        assertTrue(loaded.getItem(3).type.isLiveStream());
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ExpandPolicy.AUTOMATIC, loaded.expandPolicy);
        assertEquals(saved.activityClassName, loaded.activityClassName);
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        listen("Audio67442");
        // The file is written through PlaylistLoader, not a manager SAVE, so the load's reply is
        // the first broadcast received.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(screenList("Audio67442/playlist_1", 0, 0, 0, 0));
        writer.write(context, "Audio67442_playlist.json");
        File file = new File(context.getFilesDir(), "Audio67442_playlist.json");
        // Backdating by 25 hours puts the file at 90,000,000 ms old, one hour past the 86,400,000
        // ms a day allows.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));

        // without MAX_AGE_MILLISECS the manager allows 24 hours
        Intent stale = intent("Audio67442", "LOAD", Audio67442_PlaylistManager.class);
        stale.putExtra(EXTRA + "FILENAME", "Audio67442_playlist.json");
        handle(Audio67442_PlaylistManager.class, stale);
        assertEquals("PLAYLIST_NOT_LOADED", received(0));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // After the delete, the load goes through createLoadIntent. That intent must carry the
        // file name the same way the hand-built one does, or the expected NOT_FOUND would not come
        // back.
        assertTrue(file.delete());
        handle(Audio67442_PlaylistManager.class, Audio67442_PlaylistManager.createLoadIntent(context, "Audio67442_playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED", received(1));
        assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandReplacesTheM3uByItsTracksAndHandsThemToTheService() throws Exception {
        listen("Audio67444");
        String id = "com.mivorio.dev442089.app485343.Audio67444";
        // the service plays an older copy of the list, at "Morning talk"
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        Playlist playing = screenList(id, R.array.Audio67440_track_files, R.array.Audio67440_track_titles,
                R.array.Audio67440_track_descriptions, R.array.Audio67440_track_types);
        // Index 2 is the remote file in the Audio67440 arrays. In the five-track expansion below,
        // the same track sits at index 3, and the end of the test expects the index to follow it
        // there.
        playing.setCurrentIndex(2);
        service.get().setPlaylist(playing);
        try {
            // as the screen's expandPlaylist: an empty list with the screen's identity, then EXPAND
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            // The id is the same as the playing list's, while the list itself has no tracks.
            builder.id = id;
            builder.title = "Audio67444/playlist_2";
            Audio67444_PlaylistManager.setCurrentPlaylist(builder.build());
            Intent expand = intent("Audio67444", "EXPAND", Audio67444_PlaylistManager.class);
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio67444_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio67444_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio67444_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio67444_track_types);
            expand.putExtra(EXTRA + "FILENAME", "Audio67444_playlist.json");
            // With SAVE_AFTER_EXPANDING the manager also writes FILENAME, so two broadcasts arrive
            // in order: PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle(Audio67444_PlaylistManager.class, expand);

            assertEquals("PLAYLIST_EXPANDED", received(0));
            assertEquals(id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("PLAYLIST_SAVED", received(1));
            Playlist expanded = Audio67444_PlaylistManager.getCurrentPlaylist();
            String[] urls = {"tone_b.ogg", "tone_c.ogg", "http://media.example.com/audio/evening_talk.mp3",
                    "http://media.example.com/audio/morning_talk.mp3", "http://stream.example.com:8000/live"};
            // Five entries, in the expansion's order: two assets, two remote files taken from the
            // list entry, then the live stream.
            assertEquals(urls.length, expanded.size());
            for (int i = 0; i < urls.length; i++) {
                assertEquals(urls[i], expanded.getItemUrl(i));
            }
            assertEquals("C tone", expanded.getItem(1).title);
            assertTrue(expanded.getItem(1).isAsset());
            assertEquals("Evening talk", expanded.getItem(2).title);
            assertTrue(expanded.getItem(2).isDownloadable());
            // The title set on the empty list before expanding carries over.
            assertEquals("Audio67444/playlist_2", expanded.title);

            // the running service goes on with the expanded copy, still at "Morning talk"
            assertSame(expanded, service.get().getPlaylist());
            assertEquals(3, expanded.getCurrentIndex());

            // Reading the file with a separate loader confirms the saved copy has the expanded
            // order.
            Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
            reader.load(context, "Audio67444_playlist.json");
            assertTrue(reader.read(context).hasSameOrder(expanded));
            assertEquals(PlaylistStatus.SAVED, Audio67444_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void fileThatIsNoPlaylistIsALoadError() throws Exception {
        for (String screen : SCREENS) {
            broadcasts.clear();
            listen(screen);
            // Mode 0 is Context.MODE_PRIVATE, which overwrites any file left by an earlier screen
            // or test.
            try (FileOutputStream out = context.openFileOutput(screen + "_playlist.json", 0)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            Intent load = intent(screen, "LOAD", manager(screen));
            load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
            handle(manager(screen), load);
            // The screen name is passed as the assertion message to show which manager failed.
            assertEquals(screen, "PLAYLIST_NOT_LOADED", received(0));
            assertEquals(screen, "ERROR_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void everyManagerHandsItsExpandedListToTheRunningService() throws Exception {
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        try {
            for (String screen : new String[] {"Audio67440", "Audio67442", "Audio67446"}) { // Audio67444's is checked above
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
                // The service's list and the manager's list are two separately built objects that
                // share an id.
                builder.id = screen;
                service.get().setPlaylist(builder.build());
                // The static field is set by name, so every manager class must keep a static field
                // called currentPlaylist.
                ReflectionHelpers.setStaticField(manager(screen), "currentPlaylist", builder.build());
                Intent expand = intent(screen, "EXPAND", manager(screen));
                // Every manager expands the Audio67444 arrays, so each should end with the same
                // five tracks. No FILENAME is given, so nothing is saved.
                expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio67444_track_files);
                expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio67444_track_titles);
                expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio67444_track_descriptions);
                expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio67444_track_types);
                handle(manager(screen), expand);
                assertSame(screen, ReflectionHelpers.getStaticField(manager(screen), "currentPlaylist"), service.get().getPlaylist());
                assertEquals(screen, 5, service.get().getPlaylist().size());
            }
        } finally {
            service.destroy();
        }
    }

    @Test
    public void cancelledExpandIsReportedOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            broadcasts.clear();
            listen(screen);
            ReflectionHelpers.setStaticField(manager(screen), "currentPlaylist", screenList(screen + "/playlist", 0, 0, 0, 0));
            // The service is created but not yet run, so the CANCEL can reach the same instance
            // before the EXPAND is handled.
            IntentServiceController<? extends IntentService> expand =
                    Robolectric.buildIntentService(manager(screen), intent(screen, "EXPAND", manager(screen))).create();
            // Flags 0 and start id 1. Exactly one broadcast is expected afterwards, so the CANCEL
            // itself must not add one.
            expand.get().onStartCommand(intent(screen, "CANCEL", manager(screen)), 0, 1);
            expand.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, 1, broadcasts.size());
            assertEquals(screen, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsTheLoad() throws Exception {
        listen("Audio67446");
        Playlist before = screenList("Audio67446/playlist_3", 0, 0, 0, 0);
        Audio67446_PlaylistManager.setCurrentPlaylist(before);
        // A list with a different id is on disk, so a load that completed would have replaced the
        // current list.
        new Playlist.PlaylistLoader(screenList("other", 0, 0, 0, 0)).write(context, "Audio67446_playlist.json");
        Intent load = Audio67446_PlaylistManager.createLoadIntent(context, "Audio67446_playlist.json");
        // get returns the service instance so the CANCEL and the load can be called on it
        // directly, in this order.
        Audio67446_PlaylistManager manager = Robolectric.buildIntentService(Audio67446_PlaylistManager.class, load).create().get();

        manager.onStartCommand(intent("Audio67446", "CANCEL", Audio67446_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        // A cancelled load arrives on the ERROR action, with its reason in the STATUS extra.
        assertEquals("ERROR", received(0));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The very same object stays current, so the cancel happened before any replacement.
        assertSame(before, Audio67446_PlaylistManager.getCurrentPlaylist());
        // The loading flag must be cleared after a cancel as well.
        assertFalse(Audio67446_PlaylistManager.isLoading(RuntimeEnvironment.getApplication()));
    }
}
