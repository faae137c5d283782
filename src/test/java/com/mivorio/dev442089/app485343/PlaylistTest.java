/*
 * Checks Playlist's navigation, shuffling, expandability test, item kinds and Parcel round trip,
 * and the expander that reads remote M3U lists. Most tests build the Audio67440 list from resource
 * arrays and move its current index with next, previous and setCurrentIndex, asserting the index
 * after each step. The expander test serves an M3U body from a local HttpServer, so the expansion
 * runs against a real HTTP fetch.
 */
package com.mivorio.dev442089.app485343;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio67440's list: two assets, a remote file and a live stream. */
    private Playlist screenList() {
        // The Audio67440 arrays give four tracks: asset, asset, remote file, live stream, at
        // indexes 0 to 3.
        return new Playlist.PlaylistBuilder(context).fromResources(context, R.array.Audio67440_track_files,
                R.array.Audio67440_track_titles, R.array.Audio67440_track_descriptions, R.array.Audio67440_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = screenList();
        // On a fresh list, next lands on index 0. A previous from index 0 stays there instead of
        // wrapping.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(3);
        list.next(Playlist.AdvanceReason.COMPLETED);
        // With the default repeat mode, completing the last track gives -1, meaning there is
        // nothing further to play.
        assertEquals(-1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // ONE_TRACK repeats the track only on completion; a manual next still advances, from 1 to
        // 2.
        list.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(3);
        list.next(Playlist.AdvanceReason.COMPLETED);
        // ALL_TRACKS wraps both ways: 3 to 0 on completion, and 0 back to 3 on previous.
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysTheOtherTracksOnceAfterTheCurrentOne() {
        Playlist list = screenList();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        list.shuffle();
        assertFalse(list.hasSameOrder(screenList()));
        // Two unshuffled lists match in order, so the false above comes from the shuffle.
        assertTrue(screenList().hasSameOrder(screenList()));

        Set<Integer> played = new HashSet<>();
        // Steps by manual next until -1. Set.add returns false for an index already seen, so any
        // repeat fails the test.
        for (list.next(Playlist.AdvanceReason.MANUAL); list.getCurrentIndex() != -1; list.next(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        // The starting track 2 is left out, and each of the other three plays once.
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 3)), played);

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.MANUAL);
        // After switching back to sequential, next from 2 gives 3, as without shuffle.
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void aPlaylistEntryMakesTheListExpandable() {
        // The Audio67442 arrays hold a playlist-type entry; the Audio67440 arrays do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio67442_track_types, R.array.Audio67442_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio67440_track_types, R.array.Audio67440_track_files));
    }

    @Test
    public void typeWordsTellTheKindsApartAndItemsCrossAParcel() {
        Playlist list = screenList();
        assertTrue(list.getItem(0).isAsset() && !list.getItem(0).isRemote());
        assertTrue(list.getItem(2).isDownloadable() && list.getItem(2).isRemote());
        AudioItem stream = list.getItem(3);
        // A live stream counts as remote but not as downloadable.
        assertTrue(stream.type.isLiveStream() && stream.isRemote() && !stream.isDownloadable());

        stream.artist = "Artist";
        stream.album = "Album";
        stream.year = "2020";
        Parcel parcel = Parcel.obtain();
        stream.writeToParcel(parcel, 0);
        // The position is rewound to 0 after writing; otherwise the read would start at the end of
        // the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(stream));
        assertEquals("A live stream", copy.description);
        assertEquals("Artist|Album|2020", copy.artist + "|" + copy.album + "|" + copy.year);
        assertEquals(AudioItem.TrackType.STREAM, copy.type);
    }

    @Test
    public void expanderReadsAnM3uOverHttp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // An #EXTINF line gives the title of the URL after it. The blank line gives no track,
            // and a bare entry with no #EXTINF takes the entry itself as its title.
            byte[] body = ("#EXTM3U\n#EXTINF:5,Remote one\nhttp://127.0.0.1/one.mp3\n\ntone_a.ogg\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The four arrays run in parallel, one slot per track. The second slot is a playlist
            // type, so its M3U is fetched and its tracks take its place.
            Playlist list = new Playlist.PlaylistExpander("id", "title").addTracks(
                    new String[] {"tone_b.ogg", base + "/list.m3u"}, new String[] {"B tone", "Remote"},
                    new String[] {"B", "R"}, new String[] {"asset", "playlist"}).build();
            // One asset plus the two tracks from the M3U makes three.
            assertEquals(3, list.size());
            assertEquals("B tone", list.getItem(0).title);
            assertEquals("Remote one", list.getItem(1).title);
            assertTrue(list.getItem(1).isDownloadable());
            assertEquals("tone_a.ogg", list.getItem(2).title);
            assertTrue(list.getItem(2).isAsset());
            assertEquals("audio", list.folder);

            // a list that can't be read fails the expansion, and a cancelled one builds nothing
            assertNull(new Playlist.PlaylistExpander("id", "title").addTracks(new String[] {base + "/missing.m3u"},
                    new String[] {"M"}, new String[] {"M"}, new String[] {"playlist"}).build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title").addTracks(
                    new String[] {"tone_b.ogg"}, new String[] {"B"}, new String[] {"B"}, new String[] {"asset"});
            // A cancel before build makes it return null, even when the only entry is a local
            // asset.
            cancelled.cancel();
            assertNull(cancelled.build());
        } finally {
            server.stop(0);
        }
    }
}
