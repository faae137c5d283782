/*
 * Drives three background metadata tasks under Robolectric. A stream status lookup is served by a
 * local HTTP server, and tags are read from an asset file and from a URL through the shadowed
 * MediaMetadataRetriever. Every listener callback appends to one shared results list, so
 * assertions read the callbacks in the order the task delivered them. The run helper clears that
 * list, waits for the background part, then drains the main looper so the result callbacks have
 * fired before any check.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * One sink for both listeners. Errors are stored as "code url" strings, so one equality checks
     * both the code and the URL, e.g. "-3 " + stream.
     */
    private final List<Object> results = new ArrayList<>();

    private final StreamInfoTask.TrackListener trackListener = new StreamInfoTask.TrackListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }

        @Override
        public void onTrackError(String streamUrl, int errorCode) {
            results.add(errorCode + " " + streamUrl);
        }
    };

    private final MetadataListener metadataListener = new MetadataListener() {
        @Override
        public void onMetadata(TrackMetadata metadata) {
            results.add(metadata);
        }
    };

    /** Runs the task's background part, then its result on the main looper. */
    @SafeVarargs
    private final <P> void run(MetadataTask<P, ?> task, P... params) throws Exception {
        // Clearing here lets each run's first callback always be read at index 0.
        results.clear();
        task.execute(params);
        // get blocks until the background work finishes, for up to ten seconds. It throws if that
        // work failed or took too long, so a hang fails the test instead of stalling it.
        task.get(10, TimeUnit.SECONDS);
        // The result callbacks are delivered through the main looper; without this idle, results
        // may still be empty when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoReadsTheStatusPageAndReportsPagesItCannotRead() throws Exception {
        // A one-element array lets each step below swap the page body that the handler lambda
        // serves, since a captured local could not be reassigned.
        final String[] page = new String[1];
        // Port 0 lets the system pick a free port, which is read back to build the stream URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served. The lookup for a stream on this host is expected to fetch it,
        // and removing the context later makes that fetch fail.
        server.createContext("/7.html", exchange -> {
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            // The body holds a comma-separated list, traced by the asserts: 3 becomes
            // currentListeners, 1 status, 9 peakListeners, 100 maxListeners, 2 uniqueListeners and
            // 128 bitrate. Everything after the sixth comma, commas included, is the title "Band -
            // Song, live".
            page[0] = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>3,1,9,100,2,128,Band - Song, live</body></html>";
            run(new StreamInfoTask(trackListener), stream);
            assertEquals(1, results.size());
            TrackInfo info = (TrackInfo) results.get(0);
            assertEquals("Band - Song, live", info.getStreamTitle());
            assertEquals(3, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(9, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(2, info.uniqueListeners);
            assertEquals(128, info.bitrate);

            // an error is reported with the stream's URL, then the empty info closes the lookup
            page[0] = "<html><body><h1>It works</h1></body></html>";
            run(new StreamInfoTask(trackListener), stream);
            assertEquals("-3 " + stream, results.get(0));
            assertSame(TrackInfo.empty(), results.get(1));

            // A body that is an ICY status line is expected to give code -1; only the first
            // callback is checked here.
            page[0] = "ICY 404 Resource Not Found";
            run(new StreamInfoTask(trackListener), stream);
            assertEquals("-1 " + stream, results.get(0));

            String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
            // With the context removed, the server answers 404 for the status page, and the task
            // is expected to report code -2 and then the empty info.
            server.removeContext("/7.html");
            run(new StreamInfoTask(trackListener), missing);
            assertEquals("-2 " + missing, results.get(0));
            assertSame(TrackInfo.empty(), results.get(1));
        } finally {
            // Stopping with no delay frees the port even when an assertion above failed.
            server.stop(0);
        }
    }

    @Test
    public void assetMetadataReadsTagsOrGivesNull() throws Exception {
        // The DataSource built from this descriptor, offset and length is the key the shadow
        // matches when the task opens the same asset.
        AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.ogg");
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(),
                tagged.getStartOffset(), tagged.getLength());
        // Tags are registered only for tone_a.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        run(new AssetMetadataTask(metadataListener), tagged);
        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals("Mivorio", metadata.artist);
        assertEquals("Tones", metadata.album);
        assertEquals("2026", metadata.year);

        // No data is registered for tone_b, so the listener gets a single null rather than a
        // TrackMetadata.
        run(new AssetMetadataTask(metadataListener),
                RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_b.ogg"));
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void remoteInfoReadsTagsOrGivesNullWhenUnreadable() throws Exception {
        String url = "http://media.test/tone.ogg";
        // For a URL the shadow is keyed by the string itself. Only the artist is registered, so
        // the album comes back null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        run(new RemoteInfoTask(metadataListener), url);
        TrackMetadata metadata = (TrackMetadata) results.get(0);
        assertEquals("Mivorio", metadata.artist);
        assertNull(metadata.album);

        String broken = "http://media.test/broken.ogg";
        // The registered exception is thrown when the task sets this source. The run still
        // completes, and the listener gets one null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        run(new RemoteInfoTask(metadataListener), broken);
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
