/*
 * Tests AudioCacheService against a real HTTP server on loopback, with Robolectric standing in for
 * the system. setUp serves three paths: a plain audio file, an HTML page, and a slow file that
 * stops partway until the test releases it. A local receiver records every AudioCache broadcast
 * into received, in order. runStarted plays the system's part by building each IntentService the
 * code starts, running its queued work, and then idling the main looper. Assertions then check the
 * broadcast sequence, the files on disk, the index read back through AudioCacheLoader, and that
 * foreground mode has ended.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Filled in setUp with (byte) i, so the values wrap every 256 bytes; assertArrayEquals against
     * the downloaded file catches any lost, reordered or duplicated chunk.
     */
    private static final byte[] BODY = new byte[3000];

    private Application app;
    private HttpServer server;
    /**
     * Written on the server thread by the /tone.ogg handler; holds the Accept header of the most
     * recent request for that path.
     */
    private String accept;
    /**
     * /slow.ogg counts this down once its first 100 bytes are flushed, so a test can wait until a
     * download is surely in progress.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * /slow.ogg waits on this for up to 10 s before sending the rest; tearDown also counts it
     * down, so the server thread never stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** AudioCache broadcasts: the action's last word, or the STATUS of a STATUS_CHANGE. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // maps registered and the broadcast manager made in earlier tests
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Any AsyncTask the code starts then runs at once on the calling thread, so its result is
        // ready when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "STATUS_CHANGE"}) {
            filter.addAction("com.mivorio.dev442089.app485343.AudioCache.broadcast." + action);
        }
        // A filter that matches a category must list every category the intent carries, so this
        // also admits broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.STATUS");
                String action = intent.getAction();
                // A STATUS_CHANGE is recorded as its status, such as QUEUED; any other broadcast
                // is recorded as the text after the last dot, so "...broadcast.DELETED" becomes
                // DELETED.
                received.add(status != null ? status : action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);

        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, "audio/ogg", BODY);
        });
        // Sends the same bytes as /tone.ogg, so the Content-Type header is the only reason this
        // download can fail.
        server.createContext("/page.html", exchange -> send(exchange, "text/html; charset=utf-8", BODY));
        // sends part of the body, then the rest once the test releases it
        server.createContext("/slow.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Announces the full 3000 bytes before only 100 are written, so the client keeps
            // waiting for the rest instead of seeing the end of the body.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 100);
            out.flush();
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped in one.
                throw new IOException(e);
            }
            out.write(BODY, 100, BODY.length - 100);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Released before stop(0), which does not wait for exchanges still in progress.
        release.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Declaring the exact length means the body is sent with a Content-Length header rather
        // than chunked.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Binds AudioCacheService and selects the index file, as the screens do. */
    private AudioCacheService bind(String fileName) throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // The binder holds the instance through serviceRef, the same path a bound screen takes to
        // reach it.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService cache = (AudioCacheService) binder.serviceRef.get();
        cache.setCurrentFile(fileName);
        // Runs whatever service selecting the file started, so the index is loaded before the test
        // goes on.
        runStarted();
        return cache;
    }

    private static Looper workerLooper(IntentService service) {
        // The private worker looper of IntentService; idling its shadow runs the intents queued by
        // onStartCommand.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Runs each service the code started, as the system would, until none is left. */
    private void runStarted() throws Exception {
        // Services started while one is being run are picked up by later passes; the loop ends
        // only when none is queued. A started component that is not an IntentService makes
        // asSubclass throw.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            service.onStartCommand(intent, 0, 1);
            shadowOf(workerLooper(service)).idle();
            service.onDestroy();
            // Broadcasts and callbacks the worker posted to the main thread are delivered here,
            // before the next service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean autoplaySent() {
        // Looks only at broadcasts sent through the application context, where the autoplay
        // PendingIntent's "play" intent lands, not at the local broadcast manager.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("play".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsPlaysReusesAndDeletesTheFile() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        String url = url("/tone.ogg");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        received.clear();

        assertTrue(cache.download(url, false, true, autoplay));
        runStarted();
        assertEquals("audio/*", accept);
        // The list is compared whole, so any broadcast that is added, dropped or moved fails this
        // line.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED, DOWNLOADED]", received.toString());
        assertTrue(autoplaySent());
        assertTrue(cache.getCacheItem(url).cached);
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // the index is saved once no download is active
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isInCache(url));

        // a file already in the cache is reused, and the notification does not stay up
        assertTrue(cache.download(url, false, false, null));
        // A cache hit starts no service, so idling the main looper is enough to deliver its
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        assertTrue(cache.deleteCachedFile(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isInCache(url));
        assertTrue(received.contains("DELETED"));
    }

    @Test
    public void refusesAnUnacceptableMimeType() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        String url = url("/page.html");

        // The call is accepted at once; the content type is judged only when the download runs,
        // and the item ends in ERROR with no file left behind.
        assertTrue(cache.download(url, false, false, null));
        runStarted();
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        String url = url("/slow.ogg");
        cache.download(url, false, false, null);
        Intent start = shadowOf(app).getNextStartedService();
        // Built by hand, not through runStarted, so the cancel can be delivered while the first
        // request is still blocked on the worker thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        downloader.onStartCommand(start, 0, 1);
        // Waits until the server has sent its first 100 bytes.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        cache.cancelDownload(url);
        // cancelDownload starts the downloader again with its cancel intent, delivered here as
        // start id 2 while start id 1 is still running.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // the system ends the service after its stopSelf; the download still running sees the cancel
        downloader.onDestroy();
        release.countDown();
        // The worker thread finishes once the server sends the rest and the looper, quit by
        // onDestroy, runs dry; the join is capped at 10 s.
        workerLooper(downloader).getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // Runs anything the cancelled download started afterwards, such as an index save.
        runStarted();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelWithoutExtrasStopsTheDownloader() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(FileDownloader.INTENT_ACTION_CANCEL), 0, 1);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void entriesAddedBeforeTheFileIsChosenAreKept() throws Exception {
        // Created but never bound, so the entry is added while no index file is selected yet.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setItemStatus("http://example.com/a.ogg", CacheItem.CacheState.QUEUED);
        cache.setCurrentFile("audio_cache.dat");
        runStarted();
        // Loading the index that runStarted just ran must merge into the map, not replace it.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://example.com/a.ogg").state);
    }

    @Test
    public void aChangeMadeWhileTheIndexIsSavedIsSavedLater() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        cache.setItemStatus("http://example.com/a.ogg", CacheItem.CacheState.QUEUED);
        // Asks the running service to save its index, which starts AudioCacheSaver.
        cache.onStartCommand(new Intent("com.mivorio.dev442089.app485343.AudioCache.action.SAVE_CACHE"), 0, 1);
        Thread.sleep(5); // the change below comes in a later millisecond
        Intent save = shadowOf(app).getNextStartedService();
        // The saver is run by hand, and the main looper is idled only after b is added, so the
        // change lands between the write and the saver's reply.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, save).create().get();
        saver.onStartCommand(save, 0, 1);
        shadowOf(workerLooper(saver)).idle();
        // written, but its SAVED has not reached the service yet
        cache.setItemStatus("http://example.com/b.ogg", CacheItem.CacheState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        // b changed after the snapshot was taken, so destroying the service must start another
        // save for it to reach the file.
        cache.onDestroy();
        runStarted();
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").hasItem("http://example.com/b.ogg"));
    }

    @Test
    public void savesAndLoadsTheIndex() throws Exception {
        AudioCacheService first = bind("audio_cache.dat");
        first.setItemStatus("http://example.com/a.ogg", CacheItem.CacheState.QUEUED);
        first.setItemFlag("http://example.com/a.ogg", true);
        // the service saves changes when it ends
        first.onDestroy();
        runStarted();

        // a new process has no map in memory
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService cache = bind("audio_cache.dat");
        assertTrue(received.contains("LOADED"));
        CacheItem item = cache.getCacheItem("http://example.com/a.ogg");
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        // The flag set before saving comes back after the reload.
        assertTrue(item.cached);
    }

    @Test
    public void mergesAnOlderScreenFileIntoTheSharedOne() throws Exception {
        // An older per-screen index file, filled and saved first so there is something to merge.
        AudioCacheService old = bind("Audio67440_cache.dat");
        old.setItemStatus("http://example.com/a.ogg", CacheItem.CacheState.QUEUED);
        old.onDestroy();
        runStarted();
        AudioCacheService.registerCache("Audio67440_cache.dat", null);

        // what the screen does once bound
        AudioCacheService cache = bind("audio_cache.dat");
        cache.mergeAndDelete("Audio67440_cache.dat");
        runStarted();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://example.com/a.ogg").state);
        // Merging deletes the old file.
        assertFalse(app.getFileStreamPath("Audio67440_cache.dat").exists());
        // merged once only
        cache.mergeAndDelete("Audio67440_cache.dat");
        // A second merge of a file that is gone starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        cache.onDestroy();
        runStarted();
        // The merged entries are saved into the shared file when the service ends.
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").hasItem("http://example.com/a.ogg"));
    }

    @Test
    public void downloadForAnotherIndexFileIsWrittenThere() throws Exception {
        AudioCacheService cache = bind("a.dat");
        String url = url("/tone.ogg");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        cache.download(url, false, true, autoplay);
        // switched before the download runs
        cache.setCurrentFile("b.dat");
        runStarted();

        assertTrue(AudioCacheLoader.read(app, "a.dat").isInCache(url));
        // The entry is not loaded in b.dat's map, yet the broadcasts and autoplay below are still
        // sent.
        assertFalse(cache.isLoaded(url));
        assertTrue(received.contains("DOWNLOADED"));
        assertTrue(autoplaySent());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }
}
