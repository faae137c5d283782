/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, which the static isLoading, isSaving and
 * isExpanding helpers read without needing the service instance. The loaded or expanded playlist
 * is kept in a static field that EXPAND and SAVE work on, so one of those needs a playlist already
 * set by a LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread and
 * sets flags that the worker checks after loading or expanding.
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

public class Audio67442_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Replaced after a successful LOAD or EXPAND, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio67442_PlaylistManager() {
		super("Audio67442_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context c, String filename) 
	{
		Intent intent = new Intent("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.LOAD", null, c, Audio67442_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, finds no file or finds a file older than
	 * maxAgeMillis, and each case except cancellation records its own status. Example: now 10,000
	 * and lastModified 4,000 give an age of 6,000, so maxAgeMillis 5,000 yields STALE and null,
	 * while maxAgeMillis 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
	    Playlist playlist = null;
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try 
			{
				// The time is taken before loading, so age is measured from the start of the
				// request. A file dated later than that has a negative age and also counts as
				// stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return null;
				long age = now - loader.lastModified;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) { 
					setStatus(PlaylistStatus.STALE); 
					return null; 
				}
				playlist = loader.read(this);
			    setStatus(PlaylistStatus.FRESH);
			    AudioService.onPlaylistLoaded(playlist); 
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND); 
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			} 
		}
		return playlist;
	}

	/**
	 * Lets other components query the state without the service running. Returns UNKNOWN when no
	 * status was ever saved. The stored string goes through valueOf, so it must match a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = cw.getSharedPreferences("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Broadcasts PLAYLIST_SAVED on success. It broadcasts ERROR with ERROR_SAVING when the
	 * playlist or name is null or empty, or when the write throws. The loader is kept in
	 * this.loader, and the SAVING status stops onDestroy from cancelling it mid-write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is what the broadcasts report, and the preference is what readStatus returns;
	 * commit writes synchronously, so a readStatus right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(broadcast);
	}

	private void saveStatusPref(String keyName, PlaylistStatus value) 
	{
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) 
			{
				editor.putString(keyName, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Extras are added only when non-null, so receivers must allow filename or playlistId to be
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static boolean isExpanding(ContextWrapper cw) { return PlaylistStatus.EXPANDING == readStatus(cw); }
	static boolean isLoading(ContextWrapper cw) { 
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status; 
	}
	static boolean isSaving(ContextWrapper cw) { 
		PlaylistStatus status = readStatus(cw);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Except during SAVING, a loader that is pending or running is cancelled so a write can
		// finish. An expander that is pending or running is cancelled in every case.
		if (status != PlaylistStatus.SAVING) { //do not interrupt saving
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age is 86,400,000 ms, but createLoadIntent always
				// sets it to 0.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000); //24 hours by default
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a load cancelled through
					// CANCEL is reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (playlist != null) { 
						if (playlist != null) { 
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} 
					else { 
						// The status tells receivers why nothing loaded, such as NOT_FOUND, STALE
						// or ERROR_LOADING as set in loadPlaylist.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					} 
				}
			} 
			else if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.EXPAND".equals(action))  
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist; 
				if (playlist == null) { 
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, null); 
				} else { 
					String playlistId = playlist.id;
					// Each ID must name a string-array resource, because all four are read with
					// getStringArray and passed together to addTracks.
					final int tracksResId = intent.getIntExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING extra and a filename other than empty,
					// and savePlaylist itself turns a null name into ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					    broadcastError(null, playlist.id); 
					    return;
					} else if (playlist != null) { 
						final Resources r = getResources(); 
						if (r != null) {
							final Playlist.PlaylistExpander e = expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (e != null) 
							{ 
								final String tracks[] = r.getStringArray(tracksResId);
								final String titles[] = r.getStringArray(titlesResId);
								final String descrs[] = r.getStringArray(descrsResId);
								final String types[] = r.getStringArray(typesResId);
								// The builder's constructor takes only the id and title, so the
								// other fields are copied from the source playlist here.
								e.folder = playlist.folder; 
								e.description = playlist.description; 
								e.fileName = playlist.fileName;
								e.parentId = playlist.parentId;
								expandedPlaylist = e.addTracks(tracks, titles, descrs, types).build();
							}
						} 
					}
					// This is checked after building, so a CANCEL that arrives while tracks are
					// being added discards the result instead of replacing currentPlaylist.
					if (expander != null && expander.isCancelled()) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistId); 
						return;
					}
					if (expandedPlaylist != null) { 
						setStatus(PlaylistStatus.EXPANDED);
						expandedPlaylist.activityClassName = playlist.activityClassName; // the screen the notification opens
					    // AudioService gets the expanded playlist before currentPlaylist is
					    // replaced and PLAYLIST_EXPANDED goes out; any save follows the broadcast.
					    AudioService.onPlaylistExpanded(expandedPlaylist);  
					    if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast); 
						}
						if (saveAfterExpanding) { 
						    savePlaylist(expandedPlaylist, filename); 
						}
					} else { 
						setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, playlistId); 
					}
				} 
			} 
			else if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} 
			else if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		} 
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) 
		{
		    final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while an earlier request is still being handled on the worker thread.
			if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true; 
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf(); 
			} 
		} 
		return super.onStartCommand(intent, flags, startId);
	}
}
