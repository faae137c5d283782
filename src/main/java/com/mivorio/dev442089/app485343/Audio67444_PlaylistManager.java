/*
 * Runs the playlist steps one intent at a time on the IntentService worker thread. ACTION_LOAD
 * reads a playlist file and checks how old it is. ACTION_EXPAND builds a new playlist from the
 * held one plus four string-array resources. ACTION_SAVE writes the held playlist to a file. Each
 * step records a PlaylistStatus in the volatile field and in private shared preferences, so the
 * static helpers can read it from other components, and reports its result through
 * LocalBroadcastManager. The static currentPlaylist hands data between steps: a successful load or
 * expand stores into it, and expand and save read from it, so an expand needs an earlier load or
 * setCurrentPlaylist.
 */
package com.mivorio.dev442089.app485343;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, expanding and saving playlists
 */
public class Audio67444_PlaylistManager extends IntentService {

	/** These actions are supported by the playlist manager */
	public static final String ACTION_LOAD = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.action.CANCEL";

	/** The broadcast actions that the playlist manager can raise */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app485343.PlaylistManager.extra";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	// Extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	/**
	 * When true and EXTRA_FILENAME is not empty, the expanded playlist is also written to that
	 * file right after the expanded broadcast.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	/** The preferences file for the stored status */
	private static final String PREFS_NAME = "com.mivorio.dev442089.app485343.Audio67444.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread; it holds the same value that setStatus last
	 * persisted.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand and never cleared, so once true it affects every later intent
	 * that this service instance handles.
	 */
	private volatile boolean cancelled;

	/** Used to broadcast the result of a step in the playlist preparation chain */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so that the playlist outlives the service instance and can still be fetched through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced by each load and save, so cancelling and onDestroy act only on the most recent
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio67444_PlaylistManager()
	{
		super("Audio67444_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio67444_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent; 
	}

	/** Loads a track list from a playlist file */
	private Playlist loadPlaylist(String pathname, long maxAgeMilliSecs)
	{
		// Stays null when the file is not found, fails, is stale or the load is cancelled.
		Playlist playlist = null;
		// Stored in the field before load runs, so a cancel that arrives mid-load can mark this
		// same loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) 
		{
			try 
			{
				// Taken before the load, so the age is measured from the start of the call.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, pathname);
				// A failed open records ERROR_LOADING. A cancelled one sets no status here and
				// returns null, so the caller reports the cancel.
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: the file was modified 2 hours ago, so fileAge is 7,200,000; with a
					// one-day max (86,400,000) it is read as FRESH. A negative age, from a
					// modification time in the future, counts as STALE unless the max age is 0 or
					// less.
					long fileAge = currentTime - playlistLoader.lastModified;
					if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs))  {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				//
				// Case: Couldn't find the file
				//
			}
			catch (FileNotFoundException fnf)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				//
				// Case: Some other kind of error trying to find or load the file
				//
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Gets the most recently stored status from the preferences */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		// With no stored key the result is UNKNOWN; a stored string that matches no constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) 
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Returns the name with a trailing dot, while the file itself is opened under PREFS_NAME
	 * without it.
	 */
	static public String getPrefsName() { return PREFS_NAME + "."; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Writes a playlist to a file */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING and the error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename))   {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while SAVING is the status, which tells onDestroy to leave it
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);   
	}

	/** Changes the value of the status and saves it to the preferences */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Persisted through commit, which writes synchronously, so readStatus in other components
		// sees the new value as soon as this returns.
		saveStatus("STATUS", newStatus);
	}

	/** Sends the file name of a successfully saved playlist */
	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Saves a status to the preferences */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}    
	}

	/** Notifies that an error occurred anywhere in the playlist processing chain */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Carries the status that the caller has just set, such as CANCELLED_LOADING or
		// ERROR_SAVING, so receivers can tell what failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted value, not the field, so it works without a running instance and
		// reports the last recorded step.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus lastStatus = readStatus(context);
		return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method depends on this, so none of them may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//
		// Don't interrupt the saving process.
		//
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			// A loader that has already finished is left untouched; only a running or pending one
			// is flagged as cancelled.
			if (playlistLoader.isRunning() || playlistLoader.isPending())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/** Handles Intent objects sent to the IntentService. */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Intents are handled one by one in arrival order, so an EXPAND queued after a LOAD
			// sees the playlist that the load stored.
			if (ACTION_LOAD.equals(action)) 
			{
				// Persisted first, so isLoadingOrExpanding answers true for the whole load,
				// including an invalid filename.
				setStatus(PlaylistStatus.LOADING);
				final String pathname = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				//
				// Case: No filename was provided
				//
				if (pathname == null || "".equals(pathname)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(pathname, null);
				}
				else {
					// loadPlaylist has already recorded NOT_FOUND, STALE, ERROR_LOADING or FRESH
					// by the time it returns.
					Playlist playlist = loadPlaylist(pathname, maxAgeMilliSecs);
					//
					// Case: The load was cancelled
					//
					if (cancelled || 
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						// The cancel check comes before the null check, so a cancelled load sends
						// BROADCAST_ERROR with CANCELLED_LOADING rather than the not-loaded
						// broadcast.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(pathname, null);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							//
							// Success, has to be kept locally so that the activity can retrieve it.
							//
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, pathname);
							// Receivers get only the id and fetch the playlist itself through
							// getCurrentPlaylist.
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Passes on the status that loadPlaylist recorded, for example STALE
							// when the file was older than the max age.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, pathname);
							broadcastManager.sendBroadcast(broadcastIntent);
						}						
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// A snapshot of the static field, so a setCurrentPlaylist call during the
				// expansion does not change the source used here.
				Playlist playlist = currentPlaylist;
				//
				// Case: something went wrong loading the playlist
				//
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
				else {
					playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// A missing extra leaves 0, which getStringArray cannot resolve as a resource
					// id, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; if the flag is set, savePlaylist then
					// rejects the null name and records ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					//
					// Case: The expansion was cancelled
					//
					if (cancelled) {
						// Checked only once, before the build; a cancel that arrives during
						// addTracks is detected afterwards through the expander.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);     
						return;
					} 
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before addTracks, so onStartCommand and
							// onDestroy can cancel the build in progress.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] filePaths = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The playlist-level metadata is copied across so the expanded
								// playlist keeps it.
								playlistExpander.description = playlist.description;
								playlistExpander.coverImage = playlist.coverImage;
								playlistExpander.creator = playlist.creator;
								playlistExpander.link = playlist.link;
								expandedPlaylist = playlistExpander.addTracks(
										filePaths, trackTitles, descriptions, trackTypes).build();
							}
						}
					}
					//
					// Case: Something went wrong, or the expansion was cancelled
					//
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						// A null result with an expander that was not cancelled, for example when
						// resources are unavailable, is reported as ERROR_EXPANDING.
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Replacing the held playlist means a later ACTION_SAVE writes the
							// expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							// The save runs after the expanded broadcast, so receivers get
							// EXPANDED before SAVED or the save error.
							if (saveAfterExpand) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistId);     
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String pathname = intent.getStringExtra(EXTRA_FILENAME);
				// With no playlist held, savePlaylist records ERROR_SAVING and broadcasts the
				// error.
				savePlaylist(currentPlaylist, pathname);
			}
			else if (ACTION_CANCEL.equals(action))		// Handled in onStartCommand
			{
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent is still queued and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the service to stop, which leads to onDestroy and its own cancelling of any
				// running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
