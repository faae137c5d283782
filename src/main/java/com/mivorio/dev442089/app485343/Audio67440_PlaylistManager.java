/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE writes
 * the current playlist out. The one in-memory playlist lives in the static currentPlaylist. Status
 * changes go through setStatus, which keeps a volatile field and also commits the status to
 * SharedPreferences, so static helpers such as getStatus can read it from any context. Results go
 * out as local broadcasts with filename, playlist id or status extras. CANCEL is caught in
 * onStartCommand on the main thread and flags the loader, the expander and the service, so the
 * worker reports cancellation instead of success.
 */
package com.mivorio.dev442089.app485343;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio67440_PlaylistManager extends IntentService
{

    public Audio67440_PlaylistManager()
    {
        super("Audio67440_PlaylistManager");
        // Only the in-memory field is set here; the stored status keeps its earlier value until
        // the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is read.
     * LOAD intents built without this extra get a nonzero default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.LOAD", null, context, Audio67440_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the file and parses it when it is fresh enough, setting FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; a playlist is returned only with FRESH. The loader is kept in playlistLoader
     * so onDestroy and onStartCommand can flag it as cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        try
        {
            playlistLoader = new Playlist.PlaylistLoader();
            result = null;
            if(playlistLoader != null)
            {
                // The time is taken before load runs, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A file that is not a playlist records ERROR_LOADING. A cancelled loader returns
                // null and leaves the status to the caller.
                if(playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long age = now - playlistLoader.lastModified;
                    // && binds tighter than ||, so any maxAge of 0 or less accepts the file;
                    // otherwise age must lie in 0..maxAge. With maxAge 1000, a file modified 500
                    // ms earlier is FRESH, while one modified 1500 ms earlier, or one with a later
                    // timestamp (negative age), is STALE.
                    if(maxAge <= 0L || age >= 0L && age <= maxAge)
                    {
                        Playlist playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and before it sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        result = playlist;
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    }
                }
            }
        }
        catch(FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }
        return result;
    }

    /**
     * Reads the committed status, so it works from any context of the app, not only from this
     * service instance. The stored string is an enum name written by saveStatus;
     * PlaylistStatus.valueOf would throw on any other text.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus status = defaultStatus;
        if(prefs != null)
            if(prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            else
                status = defaultStatus;
        return status;
    }

    public static String getKeyPrefix()
    {
        return "com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a new loader that wraps the playlist and reports SAVED with a broadcast. A
     * null playlist, a null or empty filename, or an IOException ends at ERROR_SAVING with an
     * error broadcast; the success path returns early, so the lines after the if run only on
     * failure.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try
            {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field serves broadcastError and onDestroy in this process, while the preferences copy
     * serves getStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, status.name());
                // commit writes to storage before returning, on this worker thread, rather than in
                // the background as apply would.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they can run outside the service; the last stored
     * value remains after the service stops.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, and the service lifecycle runs onCreate before
        // any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, playlistLoader is the writer created by savePlaylist, so it is left
        // unflagged and the write can finish. A load or expansion still in progress is marked
        // cancelled.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService calls this on its single worker thread, one queued intent at a time, so
        // jobs never overlap. A CANCEL, though, reaches onStartCommand at once.
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before any reading, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME");
                // Without the extra, a nonzero default age limit applies; createLoadIntent passes
                // 0 to turn the limit off.
                long maxAge = intent.getLongExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A CANCEL can arrive during loading, and any of the three checks turns the result
                // into CANCELLED_LOADING, even when a playlist was read.
                if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist replaces currentPlaylist only here, so later
                            // EXPAND and SAVE jobs act on it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            if("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.EXPAND".equals(action))
            {
                // EXPAND needs a loaded currentPlaylist. Without one, it stores ERROR_EXPANDING
                // and broadcasts an error with neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                if(current != null)
                {
                    String playlistId = current.id;
                    // Each extra names a string-array resource; the four arrays give the expander
                    // its files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // Saving needs the flag and a filename other than the empty string. A missing
                    // filename still passes this test, and savePlaylist then records ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    else
                        saveAfterExpanding = false;
                    Playlist playlist;
                    if(!cancelled && current != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander takes the id and title, then the source path, cover,
                            // folder and description, from the current playlist, so the built
                            // playlist keeps those values and gains the tracks.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            playlist = null;
                            if(playlistExpander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                playlistExpander.sourcePath = current.sourcePath;
                                playlistExpander.coverImage = current.coverImage;
                                playlistExpander.folder = current.folder;
                                playlistExpander.description = current.description;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    }
                    // A CANCEL during addTracks or build is caught here, after the build, and
                    // reported with the id read before expanding.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist switches
                        // to it.
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs in this same job after EXPANDED is broadcast, moving status
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                        return;
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            if("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again and writes currentPlaylist; with no playlist
                // loaded, it ends at ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancelling is handled in onStartCommand
            "com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives and before it is queued, so a CANCEL
        // takes effect while an earlier job is still running on the worker.
        if(intent != null && "com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The LOAD and EXPAND paths read this flag. Nothing clears it on this instance, so any
            // job still queued here reports CANCELLED_LOADING or CANCELLED_EXPANDING.
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then takes no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread, so each write is seen by the other thread.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile PlaylistStatus status;
}
