/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by actions built from getActionPrefix(). Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers, and each outcome is reported as a local broadcast. The
 * static currentPlaylist links the requests: a successful load or expand replaces it, expand
 * builds on it, and save writes it out. Cancel intents are caught in onStartCommand on the main
 * thread, so they can mark the running loader or expander while the worker is still busy.
 */
package com.mivorio.dev442089.app485343;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio67446_PlaylistManager extends IntentService {

    /**
     * Replaced by each load and each save, and read from the main thread in onStartCommand and
     * onDestroy to cancel it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so once set
     * it makes every later LOAD and EXPAND on this service instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 makes load accept the file
     * however old it is, unlike the one-day default onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(final Context ctx,
                                          final String filename) {
        final Intent intent =
                new Intent(
                        getActionPrefix() + "action.LOAD",
                        null,
                        ctx,
                        Audio67446_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS",
                (long) 0);

        return intent;
    }

    private Playlist load(final String filename, long max_age_millisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before loading, so a lastModified later than this moment gives a
                // negative age, which counts as stale unless the age limit is off.
                final long now = System.currentTimeMillis();
                loader.load(Audio67446_PlaylistManager.this, filename);
                // A failed read records ERROR_LOADING. A failed or cancelled read returns null,
                // and the caller then reports PLAYLIST_NOT_LOADED or CANCELLED_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.lastModified;
                    // A limit of zero or less skips the age check. With the default limit of
                    // 86,400,000 ms, a file modified one hour earlier has age 3,600,000 and is
                    // read as FRESH; one modified two days earlier has age 172,800,000 and is
                    // marked STALE without being read.
                    if (max_age_millisecs <= 0
                            || (age >= 0 && age <= max_age_millisecs)) {
                        result = loader.read(Audio67446_PlaylistManager
                                .this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status stored by writeStatus from the preferences file named after the action
     * prefix without its trailing dot, and returns UNKNOWN when nothing has been stored yet. A
     * stored value that names no PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx_wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx_wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String status_name =
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                                .name());
                result = PlaylistStatus.valueOf(status_name);
            }
        }
        return result;
    }

    public Audio67446_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio67446_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.";
    }

    /**
     * Sets the playlist that EXPAND expands and SAVE writes; being static, the value outlives this
     * service instance.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio67446_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Treats a null playlist or a null or empty filename as ERROR_SAVING. Otherwise it wraps the
     * playlist in a new loader, kept in the loader field, and writes it: success gives SAVED and a
     * PLAYLIST_SAVED broadcast, an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void save(final Playlist pl, final String filename) {
        {
            boolean show_error = false;
            if (pl != null && filename != null
                    && !"".equals(filename)) {
                // While the status is SAVING, onDestroy leaves this loader running.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(pl);
                if (loader != null) {
                    try {
                        loader.write(Audio67446_PlaylistManager.this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (final IOException e) {
                        e.printStackTrace();
                        show_error = true;
                    }
                }
            } else {
                show_error = true;
            }
            if (show_error) {
                // The status must be set before broadcastError, because that broadcast carries the
                // current status name.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both copies of the status; commit() writes synchronously on the worker thread, so
     * the change is stored before the next step runs.
     */
    private void setStatus(final PlaylistStatus new_status) {
        status = new_status;
        writeStatus("STATUS", new_status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent out_intent = new Intent();
        out_intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        out_intent.addCategory(Intent.CATEGORY_DEFAULT);
        out_intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(out_intent);
    }

    private void writeStatus(final String name, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast carrying the current status name, adding the filename and the
     * playlist id only when they are not null.
     */
    private void broadcastError(final String filename,
                                final String playlist_id) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast_intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID",
                    playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper w) {
        return readStatus(w) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper w) {
        final PlaylistStatus status = readStatus(w);
        // EXPANDING counts as loading here as well as saving in isSaving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper w) {
        final PlaylistStatus status = readStatus(w);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result path sends through this manager, and Android calls onCreate before
        // onStartCommand and onHandleIntent, so it is set before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a loader that is pending or running, except while the status is SAVING, when the
     * loader holds a playlist being written; then cancels a busy expander before the base class
     * shuts down the worker.
     */
    @Override
    public void onDestroy() {
        boolean loader_is_busy = false;
        if (status != PlaylistStatus.SAVING && loader != null) {
            loader_is_busy = loader.isPending() || loader.isRunning();
        }
        if (loader_is_busy) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        boolean expander_is_busy = false;
        if (expander != null) {
            expander_is_busy = expander.isPending() || expander.isRunning();
        }
        if (expander_is_busy) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles LOAD, EXPAND and SAVE on the worker thread, one intent at a time; each branch sets
     * an in-progress status first and ends with a status change and a broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long max_age_millisec =
                        intent.getLongExtra(
                                "com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                1000 * 60 * 60 * 24);

                // A null or empty filename never reaches load and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = load(filename, max_age_millisec);
                    // Cancellation is checked before the result, so a playlist read just as a
                    // cancel arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else  if (pl != null) {
                        if (pl != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent
                                    .setAction(getActionPrefix()
                                            + "broadcast.PLAYLIST_LOADED");
                            broadcast_intent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = pl;
                            broadcast_intent.putExtra(
                                    "com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME",
                                    filename);
                            broadcast_intent.putExtra(
                                    "com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID",
                                    pl.id);

                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        // The status sent here is whatever load last set, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        final Intent broadcast_intent = new Intent();
                        broadcast_intent
                                .setAction(getActionPrefix()
                                        + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra(
                                "com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcast_intent.putExtra(
                                "com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(broadcast_intent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Expansion works on the current playlist; with none loaded or set, the request
                // ends as ERROR_EXPANDING with no filename or id in the broadcast.
                final Playlist pl = currentPlaylist;
                if (pl != null) {
                    final String id = pl.id;
                    // Each resource id extra that is missing reads as 0.
                    final int files_res_id =
                            intent.getIntExtra(
                                    "com.mivorio.dev442089.app485343.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titles_res_id =
                            intent.getIntExtra(
                                    "com.mivorio.dev442089.app485343.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptions_res_id =
                            intent.getIntExtra(
                                    "com.mivorio.dev442089.app485343.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int track_types_res_id =
                            intent.getIntExtra(
                                    "com.mivorio.dev442089.app485343.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String out_filename =
                            intent.getStringExtra(
                                    "com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set save is
                    // still called after a successful expansion and then reports ERROR_SAVING.
                    final boolean save_after =
                            !"".equals(out_filename)
                                    && intent.getBooleanExtra(
                                            "com.mivorio.dev442089.app485343.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before this point ends the request here, before any
                    // expander is created or resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new expander keeps the playlist's id and title and copies its
                            // creator, description, link and cover image; the four resource arrays
                            // then supply the tracks added before build.
                            expander =
                                    new Playlist.PlaylistExpander(pl.id,
                                            pl.title);
                            if (expander != null) {

                        /*
                         * Get the tracks out of the resources
                         */
                                final String[] files =
                                        res.getStringArray(files_res_id);
                                final String[] titles =
                                        res.getStringArray(titles_res_id);
                                final String[] descriptions =
                                        res.getStringArray(descriptions_res_id);
                                final String[] track_types =
                                        res.getStringArray(track_types_res_id);
                                expander.creator = pl.creator;
                                expander.description = pl.description;
                                expander.link = pl.link;
                                expander.coverImage = pl.coverImage;
                                result = expander.addTracks(files, titles, descriptions,
                                        track_types).build();
                            }
                        }
                    }
                    // The expander's own cancelled state wins over a built result, which is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(getActionPrefix()
                                    + "broadcast.PLAYLIST_EXPANDED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers reading getCurrentPlaylist
                            // get the expanded playlist.
                            currentPlaylist = result;
                            broadcast_intent.putExtra(
                                    "com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID",
                                    result.id);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                        // Saving runs after the EXPANDED status and broadcast, so the stored
                        // status moves on to SAVED or ERROR_SAVING.
                        if (save_after) {
                            save(result, out_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes currentPlaylist as it stands; save sets SAVING again and reports a
                // null playlist or a null or empty filename as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME");
                save(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, while onHandleIntent works through queued
     * intents one by one on the worker, so a CANCEL is seen here even while a load or expansion is
     * still running. It sets the cancelled flag, marks the current loader and expander cancelled
     * and asks the service to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The base class still queues the CANCEL intent, which later reaches onHandleIntent and
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

}
