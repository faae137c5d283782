/*
 * Holds a track list with a current index and works out moves through it: next and previous step
 * through a play order, which is the item order in SEQUENTIAL mode and a shuffled index array in
 * SHUFFLE mode, with repeat rules at the ends. Three nested helpers make lists: PlaylistBuilder
 * from string-array resources, PlaylistExpander with .m3u entries expanded, and PlaylistLoader to
 * and from a JSON file. The expander and the loader keep a state that a cancel sticks to. Asset
 * .m3u files can be opened only after some PlaylistBuilder has recorded the application context.
 */
package com.mivorio.dev442089.app485343;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One screen's track list: the items, the current index, the repeat and shuffle modes and the
 * identity (id) that tells whether two lists are the same playlist.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: the user asked for the next track, or the current one came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The entries that expand are expanded by the screen's PlaylistManager when the list opens. */
    public enum ExpandPolicy { AUTOMATIC }

    /** The assets' folder: the screens open an asset as folder + '/' + url. */
    static final String ASSET_FOLDER = "audio";

    /** The application, recorded by PlaylistBuilder, through which PlaylistExpander opens assets. */
    private static volatile Context appContext;

    /**
     * Compared by isSamePlaylist, where two null ids also count as the same playlist.
     */
    public String id;
    public String title;
    /**
     * The builder sets this to the asset folder; when read back from JSON it may be null.
     */
    public String folder;
    public String description;
    public String coverImage;
    public String creator;
    public String link;
    public String sourcePath;
    public String fileName;
    public String parentId;
    /** The screen that shows this list. */
    public String activityClassName;
    public ExpandPolicy expandPolicy;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written to or read from the JSON file, so a loaded list always starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * The constructor stores the caller's list itself, so a second build from the same builder
     * gives a list backed by the same items.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex stores any value unchecked; getCurrentItem then returns null for one out of
     * range.
     */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode (item indexes), made by the first shuffle. */
    private int[] order;

    /**
     * Package-private: lists are made through the nested builder, expander and loader.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /** A Playlist holds all its items once it is built or read, so there is nothing left to load. */
    static void ensureLoaded() {
    }

    /** True when an entry of the types array is a playlist file, which expands into its tracks. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The loop runs over files and reads types at the same index, so types needs at least as
        // many entries.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        // null both for a bad index and for an item without a url.
        return item != null ? item.url : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Matches by AudioItem.isSameAs, not by identity, and returns the first match, so a later
     * duplicate is never found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches nothing, not even an item whose url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK keeps a track that came to its end;
     * past the last track ALL_TRACKS starts again and the others leave no current track (-1).
     */
    public void next(AdvanceReason reason) {
        // An empty list always ends with no current track, whatever the modes.
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Under ONE_TRACK a track that came to its end stays current, so the caller replays it. A
        // MANUAL next still moves, and with no current track the list starts.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && currentIndex != -1) {
            return;
        }
        // With no current track positionOf gives -1, so the move starts at position 0. In
        // SEQUENTIAL mode with 5 items and current index 4, position 5 is past the end: ALL_TRACKS
        // goes to item 0 and the other modes to -1.
        int position = positionOf(currentIndex) + 1;
        if (position < items.size()) {
            currentIndex = itemAt(position);
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? itemAt(0) : -1;
        }
    }

    /** Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // From the first position, or with no current track (position -2), previous goes to the
        // last position under ALL_TRACKS and to the first position otherwise.
        int position = positionOf(currentIndex) - 1;
        if (position >= 0) {
            currentIndex = itemAt(position);
        } else {
            currentIndex = itemAt(repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
    }

    /** Makes a new play order for SHUFFLE mode. The current track comes first in it. */
    public void shuffle() {
        // Fisher–Yates over the item indexes: each i from the end swaps with a random slot from 0
        // to i, which gives every order the same chance.
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        Random random = new Random();
        for (int i = newOrder.length - 1; i > 0; i--) {
            swap(newOrder, i, random.nextInt(i + 1));
        }
        // The current track is then swapped to the front, so it stays current at position 0 and
        // next moves to order[1]; with no current track (-1) nothing moves.
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                swap(newOrder, 0, i);
            }
        }
        // The order stays until the next shuffle call, so switching to SEQUENTIAL and back reuses
        // it.
        order = newOrder;
    }

    private static void swap(int[] array, int i, int j) {
        int value = array[i];
        array[i] = array[j];
        array[j] = value;
    }

    /** The item index at a position of the play order. */
    private int itemAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // The first SHUFFLE lookup builds the order lazily, with the current track first.
        if (order == null) {
            shuffle();
        }
        return order[position];
    }

    /** The position of an item index in the play order, -1 for none. */
    private int positionOf(int index) {
        // A linear scan through itemAt, so in SHUFFLE mode it may build the order. It gives -1 for
        // an index that isn't in the order, including -1 itself.
        for (int position = 0; position < items.size(); position++) {
            if (itemAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /** Same id: the same playlist, though maybe another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Only id is compared; title and items are not looked at.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** True when both lists play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Lists of different sizes differ at once. Otherwise tracks are compared position by
        // position in each list's own play order, so the same items shuffled differently do not
        // count as the same order.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Calling itemAt on other may build that list's shuffle order.
            if (!AudioItem.areSame(getItem(itemAt(position)), other.getItem(other.itemAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a screen's list on the UI thread from its four string-arrays.
     */
    public static class PlaylistBuilder {
        public String id;
        /** Becomes Playlist.title, like "Audio67444/playlist_2". */
        public String title;
        public String activityClassName;
        public ExpandPolicy expandPolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Filled by fromResources and handed to the Playlist as it is in build.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // Stored in the static field that PlaylistExpander opens assets through; the
            // application context is kept rather than the screen passed in.
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The four arrays are read at the same index, so titles, descriptions and types need
            // at least as many entries as files. Each call appends, so calling it twice adds both
            // sets.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromWord(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title, items);
            // Lists from the builder always take the asset folder; description, coverImage and the
            // other metadata fields stay null.
            playlist.folder = ASSET_FOLDER;
            playlist.activityClassName = activityClassName;
            playlist.expandPolicy = expandPolicy;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * The PlaylistManager's EXPAND job: rebuilds a list from the four string-arrays off the UI
     * thread, an entry of type playlist (an .m3u from the assets folder or over HTTP) replaced by
     * the tracks it lists. It can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String coverImage;
        public String creator;
        public String link;
        /**
         * Also the folder that asset .m3u files are opened from; when it is null or empty, the
         * file name is opened as it is.
         */
        public String folder = ASSET_FOLDER;
        public String sourcePath;
        public String fileName;
        public String parentId;
        private final String id;
        private final String title;
        /**
         * Set by addTracks, which has to come before build; the arrays are stored as given.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Written by the worker through setState and by another thread through cancel; volatile
         * lets isCancelled see a cancel at its next check.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded list; null when cancelled or when a playlist file can't be read. */
        public Playlist build() {
            // Has no effect when the expander was cancelled before this call; the loop then does
            // no work and build returns null.
            setState(PlaylistLoader.LoaderState.RUNNING);
            List<AudioItem> items = new ArrayList<>();
            try {
                // Cancellation is checked before each entry, and a .m3u read also checks it
                // between lines.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A playlist entry adds its tracks in its own place, keeping their
                        // position among the other entries.
                        readPlaylistFile(files[i], items);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoaderState.FAILED);
                return null;
            }
            // After a cancel the state stays CANCELLED, and the tracks gathered so far are
            // discarded.
            setState(PlaylistLoader.LoaderState.FINISHED);
            if (isCancelled()) {
                return null;
            }
            // The list gets only the metadata fields set on the expander; activityClassName,
            // expandPolicy and the two modes keep their defaults.
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.creator = creator;
            playlist.link = link;
            playlist.folder = folder;
            playlist.sourcePath = sourcePath;
            playlist.fileName = fileName;
            playlist.parentId = parentId;
            return playlist;
        }

        /**
         * Adds the tracks of an .m3u file, each titled by its #EXTINF line or else by its file
         * name. An http entry is a remote file; any other entry is an asset in the folder.
         */
        private void readPlaylistFile(String file, List<AudioItem> items) throws IOException {
            InputStream in;
            // Any entry that isn't http or https is opened from the app's assets.
            if (isHttp(file)) {
                in = new URL(file).openStream();
            } else {
                in = appContext.getAssets().open(folder != null && !"".equals(folder) ? folder + '/' + file : file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // "#EXTINF:123,Artist - Song" gives the title "Artist - Song"; a line without
                    // a comma clears the title, so the file name is used instead.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        if (trackTitle == null || trackTitle.length() == 0) {
                            // With no title, the text after the last slash is used: "music/a.mp3"
                            // becomes "a.mp3", and a name without a slash is kept whole.
                            trackTitle = line.substring(line.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(line, trackTitle, null,
                                isHttp(line) ? AudioItem.TrackType.FILE : AudioItem.TrackType.ASSET));
                        // Cleared so that a title applies only to the track line that follows it.
                        trackTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static boolean isHttp(String file) {
            return file.startsWith("http://") || file.startsWith("https://");
        }

        /** A cancel is kept: a job that ends after it does not overwrite it. */
        private synchronized void setState(PlaylistLoader.LoaderState newState) {
            // Synchronized with cancel, so a cancel can't land between the check and the write.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Reads and writes a list as a JSON file (AudioNNNNN_playlist.json) in the app's private files.
     */
    public static class PlaylistLoader {
        /**
         * FAILED and CANCELLED are both end states, but only CANCELLED is protected from later
         * changes.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED by the PlaylistManager to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's time of last change, known after load. */
        public long lastModified;
        private Playlist playlist;
        /**
         * Set only by a load that parsed; read needs it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that is not a
         * playlist's JSON leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // Goes to RUNNING, then to FAILED on a read error (rethrown) or on bad JSON (not
            // thrown), and otherwise to FINISHED. Callers tell the cases apart with isFailed.
            setState(LoaderState.RUNNING);
            File file = new File(context.getFilesDir(), filename);
            String text;
            try {
                // readText closes the stream itself; a missing file makes FileInputStream throw
                // FileNotFoundException, which is rethrown here.
                text = readText(new FileInputStream(file));
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            // Recorded even when the text then fails to parse.
            lastModified = file.lastModified();
            try {
                json = new JSONObject(text);
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        /** The list in the loaded file. */
        public Playlist read(Context context) throws IOException {
            try {
                // items, repeatMode and shuffleMode are required: a missing one makes getJSONArray
                // or getString throw, and that is wrapped as an IOException.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Fields written as null are left out of the file, since JSONObject.put with
                    // null removes the key, so they come back as null here through the null
                    // fallback.
                    String type = object.optString("type", null);
                    AudioItem item = new AudioItem(object.optString("url", null), object.optString("title", null),
                            object.optString("description", null), type != null ? AudioItem.TrackType.valueOf(type) : null);
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null), items);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.coverImage = json.optString("coverImage", null);
                result.creator = json.optString("creator", null);
                result.link = json.optString("link", null);
                result.sourcePath = json.optString("sourcePath", null);
                result.fileName = json.optString("fileName", null);
                result.parentId = json.optString("parentId", null);
                result.activityClassName = json.optString("activityClassName", null);
                String expandPolicy = json.optString("expandPolicy", null);
                result.expandPolicy = expandPolicy != null ? ExpandPolicy.valueOf(expandPolicy) : null;
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                return result;
            } catch (JSONException e) {
                // Keeps the JSONException as the cause, so callers handle only IOException.
                throw new IOException(e);
            }
        }

        /** Writes the list given to the constructor. */
        public void write(Context context, String filename) throws IOException {
            // States follow load's pattern: RUNNING, then FINISHED once the bytes are written, or
            // FAILED with the exception rethrown.
            setState(LoaderState.RUNNING);
            OutputStream out = null;
            try {
                JSONArray array = new JSONArray();
                // Reads the outer class's private items directly. Items are saved in item order,
                // not shuffle order, and the current index is not saved.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("type", item.type != null ? item.type.name() : null));
                }
                // The whole JSON text is built before the file is opened, so a JSONException never
                // truncates an existing file.
                JSONObject object = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("folder", playlist.folder)
                        .put("description", playlist.description)
                        .put("coverImage", playlist.coverImage)
                        .put("creator", playlist.creator)
                        .put("link", playlist.link)
                        .put("sourcePath", playlist.sourcePath)
                        .put("fileName", playlist.fileName)
                        .put("parentId", playlist.parentId)
                        .put("activityClassName", playlist.activityClassName)
                        .put("expandPolicy", playlist.expandPolicy != null ? playlist.expandPolicy.name() : null)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("items", array);
                // openFileOutput with MODE_PRIVATE replaces any existing file in the app's files
                // directory, the same place load reads from.
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(object.toString().getBytes("UTF-8"));
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } finally {
                // out stays null when opening failed, so only a stream that was opened is closed.
                if (out != null) {
                    out.close();
                }
            }
        }

        /**
         * Reads to the end into memory and decodes as UTF-8, which matches how write encodes.
         */
        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /** A cancel is kept: a job that goes on or ends after it does not overwrite it. */
        private void setState(LoaderState newState) {
            // Once CANCELLED, load and write still run to the end, but their later state changes
            // are ignored.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
