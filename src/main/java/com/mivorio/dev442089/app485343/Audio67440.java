/*
 * Runs one audio playlist screen: a list of tracks with play, pause, seek, shuffle and repeat
 * controls that drive a bound AudioService, plus per-track context actions (ringtone, share, cache
 * download, track info). onCreate either builds the playlist from resource arrays or asks
 * Audio67440_PlaylistManager to load or expand it, and the result comes back as a local broadcast
 * handled by PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and
 * registers the broadcast receivers; onStop saves, cancels the cache sync, unbinds and unregisters
 * them, so the two must stay paired. When the service already holds the same playlist, the
 * activity adopts the service's instance so both share the current index and player state.
 * CacheSyncTask reconciles each list row with the cache service in the background and refreshes
 * the adapter when anything changed.
 */
package com.mivorio.dev442089.app485343;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click, row-click and row context-menu listener; refreshAdapter passes
 * `this` for all three adapter callbacks.
 */
public class Audio67440 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioContextMenuListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * Intent extra with the start track index.
	 */
	private static final String EXTRA_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Intent extra with a boolean indicating whether the activity was opened
	 * from a notification.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/*
	 * Instance state keys.
	 */
	private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadStreamUrl; onSaveInstanceState writes it and onCreate reads it back,
	 * so both must use this constant.
	 */
	private static final String STATE_BAD_HTML = "LastBad7Html";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Bundle key for startProgressWhenReady, which lets a refresh animation requested before the
	 * menu existed restart after recreation.
	 */
	private static final String STATE_SHOW_REFRESH_ACTION = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/*
	 * Preference Keys.
	 */
	/** Key identifying this activity's shared preferences. */
	private static final String PREF_ACTIVITY = "com.mivorio.dev442089.app485343.AudioActivity";
	/**
	 * Holds the shuffle mode by enum name; readShuffleMode passes the stored string to valueOf, so
	 * only ShuffleMode constant names may be written here.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/** Dialog Ids */
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the legacy showDialog API; onCreateDialog builds and onPrepareDialog fills each id.
	 */
	static final int DIALOG_GET_TRACK_INFO = 3;

	/*
	 * Permission request codes.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	/**
	 * REQUEST_RINGTONE through REQUEST_ALARM_SOUND double as runtime-permission request codes and
	 * as pendingRequestCode values; REQUEST_WRITE_SETTINGS is the startActivityForResult code that
	 * onActivityResult matches.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/*
	 * Context menu groups and modes.
	 */
	private static final int GROUP_RINGTONE = 1;
	/**
	 * Each context menu item uses one of these group ids to name its action and the track position
	 * as its item id, which onContextItemSelected reads back.
	 */
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_QUEUE_DOWNLOAD_CACHE = 11;
	private static final int GROUP_DOWNLOAD_CACHE = 12;
	private static final int GROUP_DELETE_CACHE = 13;
	/**
	 * onContextItemSelected treats GROUP_PLAY the same as GROUP_PLAY_TRACK.
	 */
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_CLEAR_TRACK = 18;
	private static final int GROUP_FORCE_STREAM = 19;

	/*
	 * Settings.
	 */
	private static boolean enabled = true;

	/**
	 * True when the resource arrays describe a playlist that needs expanding; it switches onCreate
	 * to file loading, lets onRestart reload or re-expand and lets onStop save, and it survives
	 * recreation through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the service and list are ready; onCreate sets it false, and
	 * onServiceConnected and refreshAdapter clear it after use.
	 */
	private boolean playFirstTrack;
	private boolean shareMenuVisible = true;
	/**
	 * These flags gate which context menu entries are added and which selections are acted on;
	 * shareMenuVisible decides whether the toolbar share action is kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * Track index from EXTRA_PLAY_TRACK; -1 means none. It is consumed once, by onServiceConnected
	 * or refreshAdapter, whichever finds both a playlist and a service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Resolved in onCreate when still -1; used for the fallback share text naming the app.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Starting values only; applyThemeColors, called at the end of onCreate and from
	 * onToolbarSwatchReady, replaces both.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/*
	 * State.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** Set to true when stopping only because of a configuration change. */
	private boolean configChanging;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Mirrors the last text given to setTrackTitle, even if the title view was missing; compared
	 * against the no_track string to decide whether a title must be restored or blanked, and saved
	 * in instance state.
	 */
	private String statusText;
	/**
	 * pendingRequestCode and pendingItemIndex carry a ringtone, notification or alarm request
	 * through the permission dialogs and the settings screen; -1 in either means nothing is
	 * pending, and every exit path resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * May be swapped for the service's own instance when both describe the same playlist, so
	 * changes to index or modes reach the service directly.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Taken from the binder's serviceRef in onServiceConnected; stays null until then, is checked
	 * for null before use, and is cleared in onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	// must track service started so it can be stopped if started in onStart and
	// stopped before bound
	private boolean serviceStarted = false;
	/**
	 * Set when the cache connection completes; code that needs cache actions falls back to
	 * startService intents while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	/**
	 * Reused by showToast so a new message replaces the visible one instead of queueing another
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it, where
	 * the dialog and view calls in showTrackInfo and onPrepareDialog are made.
	 */
	private final Handler handler = new Handler();

	/**
	 * showingTrackInfo and the trackInfo fields below hold the content of DIALOG_TRACK_INFO;
	 * onSaveInstanceState and onCreate carry them across recreation so onPrepareDialog can fill
	 * the dialog again.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info lookup is running; non-null while the progress dialog is up, and it is
	 * parcelled into instance state so a recreated activity loads the playlist with the short
	 * freshness.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Volatile because it is compared in isNewBadHtml and may be written outside the main thread;
	 * a live stream whose URL equals it gets empty info instead of a new StreamInfoTask.
	 */
	volatile String lastBadStreamUrl;

	/**
	 * Latest background reconciliation of list rows with the cache; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheListenerHost cacheClient;
	/**
	 * Running metadata lookup for the info dialog; cancelled from the progress dialog's cancel
	 * listener and in onDestroy.
	 */
	MetadataTask metadataTask;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
	 * the info dialog has been created once.
	 */
	private View trackInfoView;

	/** For broadcast receiver registration. */
	private LocalBroadcastManager broadcastManager;

	/** Receives broadcasts from the audio service. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Receives broadcasts from the SetRingtoneService. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Receives broadcasts from the PlaylistManagerService. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/*
	 * views.
	 */
	private SeekBar seekBar;
	/**
	 * The view fields below are looked up lazily by id and some are nulled in onStop, so helpers
	 * re-find them before use.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The toolbar refresh item; null before the menu exists or when onCreateOptionsMenu removed it
	 * because needRefreshAction is false.
	 */
	private MenuItem refreshItem;

	/*
	 * action mode.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/*
	 * blink mode.
	 */
	private boolean blinkState = false;

	/**
	 * Implements ServiceConnection to bind to and communicate with the
	 * AudioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder; the later checks allow the reference
			// from serviceRef to be null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs first so the seek bar, times and buttons match whatever the service is already
			// doing before playlists are reconciled.
			refreshPlaybackControls();
			// A service found paused on this playlist makes the current time blink, as the Paused
			// broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// makes sure the service uses the correct copy of the playlist if
			// it already exists
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty service gets the activity's playlist; resumePosition 0 and auto-resume
				// off make the next play start from the beginning.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// service doesn't have playlist, so give it the
					// activity's playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// Same playlist: the activity adopts the service's instance so index and
					// player state are shared, and the adapter is pointed at it so rows reflect
					// the service.
					playlist = currentPlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// start playback if indicated by intent
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					playTrack(0);
					playFirstTrack = false;
				}
			}

			// Redraws both indicators now that the service may be known and the controls exist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache service is pointed at the shared cache file and given the
			// activity-specific file name to merge from, before any sync reads its entries.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio67440_cache.dat");
			// A sync is started here because CacheSyncTask returns at once while cacheService is
			// null, so runs begun earlier may have found nothing to check.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio67440.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and cacheClient; cacheService itself is left as it was.
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	/** Blinks the current time while playback is paused. */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time view between visible and invisible, so a paused
			// track's time blinks at the pace BlinkController calls this.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Receives broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Service broadcasts describe whatever the service plays; the early return below drops
			// all of them unless the service holds this activity's playlist.
			String action = intent.getAction();

			// only show what is playing from this activity
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			// valueOf throws if the STATE extra is missing or not a PlayerState name, so the
			// service must send the enum constant name.
			if ("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.STATE");
				intent.getIntExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {
					// A new track is being prepared: show the service's now-playing text, the
					// pause button and a zeroed seek bar and time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideTrackTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTrackTitleBlink();
						// Blanks the title unless it already reads no_track, so a stopped player
						// keeps the no_track text rather than an empty line.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlaybackControls sets the seek range and posts progressRunner,
						// which keeps the time moving while playing.
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						hideTrackTitleBlink();
						break;

					case Paused:
						// Shows the play button and starts the blinking time until a later state
						// calls hideTrackTitleBlink.
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;

					default:
						break;
				}
				// Every state change refreshes all rows so the list can show each track's current
				// play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackControls sets from getDuration.
					int progress = intent.getIntExtra("com.mivorio.dev442089.app485343.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormat.format(progress));
				}
			} else if ("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; when the service is stopped and the title shows
				// something else, the title is blanked. For example, stopped with "Song A" showing
				// and text "Song B" arriving gives "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev442089.app485343.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev442089.app485343.broadcast.ERROR".equals(action)) {
				// Errors replace the track title; a missing message leaves the title as it was.
				String message = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the AudioCacheService service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcasts from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both ringtone outcomes are accepted and ignored here.
			if ("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev442089.app485343.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Receives broadcasts from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// if service has no playlist or it matches the current one,
				// then sync service playlist in case something has changed
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// updateService is computed before playlist is replaced, so it compares the
				// service against the old playlist; the modes are read first so the newly loaded
				// playlist keeps the user's shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the loaded playlist over through this static getter rather
				// than through the broadcast extras.
				Playlist loadedPlaylist = Audio67440_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Aligns the new playlist's current index and player state with the service
					// before the adapter shows it.
					setPlaylistToSyncedPlaylistWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist, now carrying the current modes, is written back through
					// the manager.
					savePlaylist();
					// Only a service that had no playlist or this same playlist is switched to the
					// new instance; a service playing something else is left alone.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackControls();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if ("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// if not loaded then expand
				expandPlaylist();
			} else if ("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// if service has no playlist or it matches the current one,
				// then sync service playlist in case something has changed
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Same steps as the loaded case, except nothing is saved here, since
				// expandPlaylist asks the manager to save after expanding.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio67440_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistToSyncedPlaylistWithService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Runs whether or not a playlist came back, so the refresh progress always ends
				// when expansion finishes.
				hideRefreshAction();
			} else if ("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name for valueOf; only ERROR_EXPANDING
				// stops the refresh progress, other errors are ignored.
				String mode = intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS");
				if (mode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(mode);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Updates the cache for the displayed list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background work reads the activity's playlist, services
		 * and cache files through it.
		 */
		Audio67440 owner;

		/**
		 * Returns a Boolean telling onPostExecute whether any cache entry changed; the cache
		 * service is called from the background thread.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// result is false.
			if (owner.playlist == null || owner.cacheService == null) {
				return changed;
			}

			// Both settings are read once per run so every row is judged against the same values.
			boolean cachingEnabled = CacheSettings.isEnabled();
			boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

			if (owner.audioService != null) {
				// get playlist item being played now
				boolean playingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
				// When the service plays another playlist, nowPlaying comes from AudioItem.empty()
				// instead of the service's current item.
				AudioItem nowPlaying = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

				// have to look at playlist since cacheservice queue or cache
				// could have items out of range for current playlist
				int count = owner.playlist.size();
				// The loop stops early once the task is cancelled, as onStop does, leaving
				// remaining rows unchecked.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String trackUrl = item.url;
						boolean itemPlaying = item.isSameAs(nowPlaying);
						if (owner.cacheService.isLoaded(trackUrl)) {
							// get the item out of the cache for examination
							CacheItem cacheItem = owner.cacheService.getCacheItem(trackUrl);

							// A cached flag survives only when caching is on and the file is still
							// on disk; otherwise it is cleared.
							if (cacheItem.cached) {
								// drop the cached flag when caching is off or
								// the file is gone
								if (!(cachingEnabled && owner.cacheFileExists(trackUrl))) {
									owner.cacheService.setItemFlag(trackUrl, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && owner.cacheFileExists(trackUrl)) {
									owner.cacheService.setItemFlag(trackUrl, true);
								} else {
									owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							/*
							 * enable auto download setting
							 */
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.cacheService.startDownload(item.url);
								}
							} else
							// clear playing/streaming entry out of cache when
							// no longer current item
							if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING) {
								// A row still marked playing or streaming is reset to STOPPED once
								// it is no longer the service's current item on this playlist.
								if (!playingPlaylist || !itemPlaying) {
									owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// make sure list has correct state for now playing
						if (playingPlaylist && itemPlaying) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// only pay attention to downloaded items if no current playing
				// service
				int count = owner.playlist.size();
				// Without a bound audio service, only cached flags and DOWNLOADED states are
				// reconciled; playing states are left untouched.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String trackUrl = item.url;
						if (owner.cacheService.isLoaded(trackUrl)) {
							// get the item out of the cache for examination
							CacheItem cacheItem = owner.cacheService.getCacheItem(trackUrl);

							if (cacheItem.cached) {
								boolean fileExists = cachingEnabled && owner.cacheFileExists(trackUrl);
								if (!fileExists) {
									owner.cacheService.setItemFlag(trackUrl, false);
									changed = true;
								}
							} else {
								CacheItem.CacheState cacheState = cacheItem.state;

								// only worry about if downloaded
								if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cachingEnabled && owner.cacheFileExists(trackUrl);
									if (!fileExists) {
										owner.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
									} else {
										owner.cacheService.setItemFlag(trackUrl, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; the Boolean from doInBackground is unboxed, and a cancelled
		 * task does not touch the adapter.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (isCancelled()) {
				return;
			}

			if (changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			// Does nothing until the audio service is bound.
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 still goes to setProgress, but the time text shows 0:00 instead
				// of a formatted -1.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// The runner keeps posting itself every 1000 ms while the service plays and stops
				// as soon as it does not or the seek bar is gone.
				if (audioService.isPlaying()) {
					// re-post this runner with a delay, updating every
					// second until playback stops
					seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play always hands this activity's playlist to the service and starts from the playlist's
		// current index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

		}
		else if (id == R.id.pause) {
			// Pause and stop only send an intent to the bound service; without a service the click
			// is ignored.
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}

		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

		}
		else if (id == R.id.prev) {
			// While the service holds this playlist, previous and next go to the service;
			// otherwise only the local current index moves and the rows are redrawn.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, saving the choice and showing a toast.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		}
		else if (id == R.id.indicator_repeat) {
			// Each tap cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}

		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The menu is built only for a valid position; every entry carries that position as its
		// item id so onContextItemSelected knows the track.
		if (playlist != null && playlist.isValidIndex(position)) {

			// build context menu
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info needs a real item, so it is offered only when getItem returned one; a
				// null item gets a generic header.
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio; notification and alarm
			// sounds do not need one.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// The cache and playback entries appear only for downloadable items.
			if (item != null && item.isDownloadable()) {
				menu.add(GROUP_QUEUE_DOWNLOAD_CACHE, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(GROUP_DOWNLOAD_CACHE, position, 0, R.string.audio_context_menu_download);
				menu.add(GROUP_DELETE_CACHE, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
				menu.add(GROUP_PAUSE_TRACK, position, 0, R.string.audio_context_menu_pause);
				menu.add(GROUP_STOP_TRACK, position, 0, R.string.audio_context_menu_stop);
				menu.add(GROUP_CLEAR_TRACK, position, 0, R.string.audio_context_menu_reset_position);
				menu.add(GROUP_FORCE_STREAM, position, 0, R.string.audio_context_menu_delete_cached_copy);
			}
		}
	}

	/**
	 * Builds the share text: title, then a parenthesised list of the non-empty artist, album and
	 * year, then the URL for remote items; an item without a title uses its URL alone.
	 */
	private String listeningText(AudioItem item) {
		String trackDisplay = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// get info
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasAlbum = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasYear = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				// For example, title "T", artist "A", no album, year "Y" gives "T (A, Y)"; title
				// "T" with only album "B" gives "T (B)".
				if (hasArtist || hasAlbum || hasYear) {
					trackDisplay = title + " (";
					if (hasArtist) {
						trackDisplay += artist;
						if (hasAlbum) {
							trackDisplay += ", " + album;
						}
						if (hasYear) {
							trackDisplay += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackDisplay += album;
							if (hasYear) {
								trackDisplay += ", " + year;
							}
						} else if (hasYear) {
							trackDisplay += year;
						}
					}
					trackDisplay += ")";
				} else {
					trackDisplay = title;
				}

				// if shoutcast add URL
				if (item.isRemote()) {
					// A space separates the URL from the text before it; trackDisplay is non-empty
					// here because the title was non-empty.
					if (trackDisplay.length() > 0) {
						trackDisplay += " ";
					}
					trackDisplay += item.url;
				}

			} else {
				String itemUrl = item.url;
				if (itemUrl != null && itemUrl.length() > 0) {
					trackDisplay = item.url;
				}
			}

		}

		// The built text is always wrapped in the listening_to string, even when it is empty.
		return getString(R.string.listening_to, trackDisplay);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Super runs first so the layout given by setContentView exists before the views below are
		// looked up.
		super.onCreate(savedInstanceState);

		// Used in onStart and onStop to register and unregister the three receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio67440_activity_title);

		// The controls are inflated from a stub; a null inflate result hides the stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated layout keeps its own root id instead of taking the
			// stub's.
			viewStub.setInflatedId(View.NO_ID);
			View result = viewStub.inflate();
			if (result == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// find/create views
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is used without null checks in several handlers, so the layout must provide
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppNames.getNameResId(this);
		}

		// restore saved state
		boolean tracking = false;
		if (savedInstanceState != null) {
			// tracking becomes true when the info dialog was showing or a lookup was pending,
			// which later picks the short playlist freshness.
			boolean showing = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
			tracking = showing;
			showingTrackInfo = showing;
			lastBadStreamUrl = savedInstanceState.getString(STATE_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				tracking = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// The restored text goes straight to the title view so the header matches the previous
			// instance.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_SHOW_REFRESH_ACTION);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		// get intent extras
		Intent intent = getIntent();
		if (intent != null) {
			// Only the track index is kept; the notification flag is read and discarded.
			autoPlayTrack = intent.getIntExtra(EXTRA_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		// Reset on every creation, so only an intent track index can start playback automatically.
		playFirstTrack = false;

		/*
		 * load or expand playlist
		 */

		if (!Audio67440_PlaylistManager.isLoadingOrExpanding(this)) {
			// No manager job is running, so this instance decides how to obtain the playlist: load
			// or expand it from a file, or build it at once from resources.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio67440_track_types, R.array.Audio67440_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist file normally counts as fresh for one day; with a dialog to
				// restore, freshness 0 asks for a reload right away.
				long freshnessMillis = PLAYLIST_FRESHNESS_LONG;
				if (showingTrackInfo || tracking) {
					// reload right away when recreated with the info dialog
					freshnessMillis = PLAYLIST_FRESHNESS_SHORT;
				}
				// The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
				// latter triggers expandPlaylist.
				loadPlaylistFile(freshnessMillis);
			} else {
				// build playlist from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id must match the one expandPlaylist uses so both paths produce the same
				// playlist identity for isSamePlaylist.
				builder.id = "Audio67440/playlist_0";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio67440_track_files,
						R.array.Audio67440_track_titles, R.array.Audio67440_track_descriptions,
						R.array.Audio67440_track_types);
				resourceBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				// The resource path has the playlist immediately, so the adapter and the first
				// cache sync start here.
				refreshAdapter();
			}
		} else {
			// A manager job is already running, so the playlist arrives by broadcast; the
			// expandable flag is recomputed only on a fresh start because saved state already
			// restored it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio67440_track_types, R.array.Audio67440_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion still running from before recreation shows refresh progress again.
			if (Audio67440_PlaylistManager.isExpanding(this)) {
				// re-start progress indicator while expanding list
				showRefreshAction();
			}
		}

		// Hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the default colour from the toolbar theme.
		applyThemeColors(-1);

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio67440_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// Inflated without a parent because the dialog hosts it; kept in trackInfoView for
				// onPrepareDialog to fill.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Both closing paths clear showingTrackInfo so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the wait stops the lookup, forgets the item and removes the dialog so
				// a later showDialog builds a new one; with no running task nothing happens.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
				// Ids not handled here go to the superclass.
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Call this when an item in the list with a position has been clicked.
	 * 
	 * @param position
	 *            index in the list.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position is passed to playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if the permission is now granted, the pending
		// request continues to the storage-permission step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; -1 means the item came
		// from elsewhere.
		int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group) {
			// Ringtone, notification and alarm follow the same path: with write-settings access,
			// go on to the storage permission; without it, first ask for write-settings access.
			case GROUP_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_RINGTONE, track);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, track);
					}
				}
				break;

			case GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, track);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, track);
					}
				}
				break;

			case GROUP_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_ALARM_SOUND, track);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, track);
					}
				}
				break;

			// Shares listeningText for the item through ACTION_SEND; a missing playlist or item
			// shows a toast instead.
			case GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					int error = 0;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							String trackDisplay = listeningText(audioItem);

							if (trackDisplay.length() == 0) {
								trackDisplay = getString(R.string.listening_to, AppNames.getName(this, appNameId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDisplay);
						} else {
							error = R.string.error_could_not_get_selected_item;
						}
					} else {
						error = R.string.error_no_playlist;
					}
					if (error != 0) {
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog for that id starts
			// the actual lookup.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			// Download and play: a PLAY intent for this track is wrapped in a PendingIntent and
			// handed to the cache so it can start playback once the file is downloaded.
			case GROUP_QUEUE_DOWNLOAD_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep this PendingIntent and the
						// load one distinct from earlier ones with equal intents.
						int requestCode = IdGenerator.next();

						Playlist clientPlaylist = playlist;
						String title = audioItem.title;

						Intent queueIntent = new Intent("com.mivorio.dev442089.app485343.audio.action.PLAY", null, this,
								AudioService.class);
						queueIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", track);
						queueIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
						if (clientPlaylist != null) {
							queueIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_ID", clientPlaylist.id);
						}
						queueIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_MANAGER_PREFIX",
								Audio67440_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							queueIntent.putExtra("com.mivorio.dev442089.app485343.extra.TITLE", title);
						}

						// then add the intent that loads the playlist
						Intent loadIntent = Audio67440_PlaylistManager.createLoadIntent(this, "Audio67440_playlist.json");
						// A second PendingIntent carries the manager's load intent for the
						// playlist file, so the service can get the playlist when it acts.
						queueIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, queueIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// travels as a DOWNLOAD intent with autoplay set.
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Download only: no autoplay, through the bound service when present or a DOWNLOAD
			// intent otherwise.
			case GROUP_DOWNLOAD_CACHE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							cacheService.startDownload(audioItem.url);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the selection does nothing.
			case GROUP_DELETE_CACHE: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			}

			case GROUP_PLAY:
			case GROUP_PLAY_TRACK: {
				playTrack(track);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track.
			case GROUP_PAUSE_TRACK:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean trackselected = playlist.isCurrentIndex(track);
					if (isPlaying && trackselected) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case GROUP_STOP_TRACK:
				if (audioService != null && playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean trackselected = playlist.isCurrentIndex(track);
					if (isPlaying && trackselected) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// Reset position: the current track of a playing playlist is also sought to 0;
			// otherwise only the cache's stored progress is cleared, and the list redraws when
			// anything changed.
			case GROUP_CLEAR_TRACK:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean trackselected = playlist.isCurrentIndex(track);
					if (isPlaying && trackselected) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(track), 0);
						}
						changed = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(track), 0);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, through the bound cache service or a DELETE intent.
			case GROUP_FORCE_STREAM:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
							startService(cacheIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.url);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group reports the event consumed, even when its checks skipped the action.
		return true;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE; once granted, the ringtone is set
	 * immediately and the pending values are cleared.
	 */
	private void requestRingtonePermission(int type, int track) {
		pendingRequestCode = type;
		pendingItemIndex = track;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog explains it first; OK requests the permission with
			// pendingRequestCode, Cancel or dismissal drops the request.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio67440.this,
												new String[]{Manifest.permission
														.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// The request code is the type, so onRequestPermissionsResult knows which sound to
				// set.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case REQUEST_RINGTONE:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_SOUND:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_SOUND:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Before Android M there is no separate write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package;
	 * onActivityResult resumes or drops the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingRequestCode = type;
		pendingItemIndex = track;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev442089.app485343"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The same click listener serves OK and Cancel, which tell themselves apart by the which
	 * argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Setting any sound needs mounted external storage; otherwise a toast names the sound type and
	 * nothing else happens.
	 */
	private void setRingtone(final int position, final int type) {
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		String error = null;
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(position)) {
				audioItem = playlist.getItem(position);
			}

			if (audioItem != null) {
				// Live streams cannot become ringtones, so they produce an error toast.
				if (audioItem.type.isLiveStream()) {
					error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				} else {
					// Only a phone ringtone needs a phone radio; notification and alarm sounds are
					// sent to SetRingtoneService with the item, asset folder and type.
					if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					} else {
						error = getString(R.string.unable_to_set_ringtone_on_wifi);
					}
				}
			} else {
				error = getString(R.string.error_could_not_get_selected_item);
			}
		} else {
			error = getString(R.string.error_no_playlist);
		}
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reports a phone service unless the TelephonyManager says PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * Call this whenever the playback state may have changed, such as when the
	 * audio service is first bound, the playlist item changes, or the playback
	 * status could have changed.
	 */
	private void refreshPlaybackControls() {

		// The seek bar is looked up on every call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service holds this playlist; otherwise everything
			// resets to no_track and 0:00.
			if (audioService != null && isCurrentPlaylistPlaying()) {

				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// The seek range is the service's duration, so positions from broadcasts and
					// getCurrentPosition map directly onto it.
					seekBar.setMax(audioService.getDuration());

					// the title may have been reset to "No Track", so restore it
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// Restores the now-playing text when the title view is not cached, no
						// title was set, or it reads no_track.
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// update total time
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						// Starts the once-per-second progress updates while the service plays.
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only user drags seek, and only while the
				// service holds this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(seekPosition);
							}
							setCurrentTimeText(TimeFormat.format(seekPosition));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The idle state also redraws the rows so none shows as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				hideTrackTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the caller says playing and the service holds this
		// playlist; otherwise play shows.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view exists yet, so later comparisons and
		// instance state see the latest text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/** Stops blinking and shows the current time again. */
	private void hideTrackTitleBlink() {
		// Needs the time view already found; otherwise blinking is left running.
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Whether the cached file of the given URL exists. */
	private boolean cacheFileExists(String url) {
		// Called from CacheSyncTask's background thread; an empty or null URL or an unbound cache
		// service counts as no file.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Plays the track at the specified index, starting the AudioService.
	 * 
	 * @param position
	 *            of the track in the playlist that should be started.
	 */
	private void playTrack(int position) {

		// The index is set first so the service, which is given this playlist below, sees the
		// chosen track as current.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// The play request is sent only when the adapter returns an item for the position and the
		// service is bound.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			// refresh service playlist
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Forgets the cached title view so the next setTrackTitle looks it up again.
			trackTitleView = null;

			// An unbound service is bound here; serviceStarted lets onStop unbind even if the
			// connection never completed.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// refresh readout
				refreshPlaybackControls();
			}
		}

	}

	/**
	 * Seeds the manager with an empty playlist carrying the id and modes, then sends the resource
	 * array ids to expand; the manager answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio67440_PlaylistManager.class
		);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio67440/playlist_0";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio67440_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67440_track_files);
		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67440_track_titles);
		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67440_track_descriptions);
		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67440_track_types);

		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67440_playlist.json");
		// The manager saves the expanded playlist itself, which is why the expanded broadcast
		// handler does not call savePlaylist.
		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// show progress while expanding
		showRefreshAction();
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter; later calls only give it the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio67440
			));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Each refresh starts a new cache sync so row states match the new playlist.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();

		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !match): autoplay starts over a stopped
				// service, or over one paused on another playlist, but not over playback already
				// going.
				if (audioService.isStopped() || audioService.isPaused() && !match) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstTrack) {
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !match) {
					playTrack(0);
				}
			} else {
				// Nothing was requested, so playFirstTrack is left as it is.
				return;
			}
			playFirstTrack = false;
		}
	}

	/**
	 * Makes the new playlist the service's playlist, first copying the service's current track and
	 * player state onto it when both describe the same playlist.
	 */
	private void setPlaylistToSyncedPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// If the service already holds this activity's instance, index and state are
				// already shared and the search is skipped.
				if (!servicePlaylist.isSameInstance(playlist)) {
					// The service plays a different playlist, so it is left untouched and the new
					// playlist is not given to it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = servicePlaylist.getCurrentIndex();

					// find the item the service is playing in the new playlist
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index not found (-1) leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * One day for a normal load; 0 asks the manager for an immediate reload.
	 */
	private static final long PLAYLIST_FRESHNESS_LONG = TimeUnit.DAYS.toMillis(1);
	private static final long PLAYLIST_FRESHNESS_SHORT = 0L;

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long freshness) {
		Intent intent = new Intent(
				"com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.LOAD",
				null,
				this,
				Audio67440_PlaylistManager.class
		);

		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67440_playlist.json");
		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.action.SAVE",
				null,
				this,
				Audio67440_PlaylistManager.class
		);

		intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67440_playlist.json");
		// The manager reads the playlist through this static setter, so it must be set before the
		// SAVE intent starts.
		Audio67440_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Activity-named preferences holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_ACTIVITY, Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; the playlist, the service, then OFF are used only when
	 * readRepeatMode gives null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Defaults to OFF when nothing is saved; a stored string that is not a RepeatMode name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode readRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Defaults to SEQUENTIAL when nothing is saved; valueOf throws on any string that is not a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode readShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Uses getPreferences, a different file from getPrefs, and scrolls to the index saved by
	 * saveListState, or 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {

			// NO_POSITION, as with an empty list, is saved as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the index is stored before a following
					// recreation reads it.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; startProgressWhenReady replays a
		// progress request made before the menu existed.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// after rotation, must restart animation
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * With no menu item yet, the request is remembered and onCreateOptionsMenu calls this again;
	 * otherwise the item's action view is expanded at once.
	 */
	private void showRefreshAction() {
		// if it is null, store that it needs when ready
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Also clears the remembered request so a later menu build does not restart it.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stops any running lookup and drops the service reference before the activity goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Repeat choices need a playlist; shuffle choices are applied but left unhandled, so
			// super.onOptionsItemSelected also sees them.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh:
				// Saves the scroll position before expanding so refreshAdapter can restore it
				// afterwards.
				saveListState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share: {
				String trackDisplay = "";
				// Shares the service's now-playing text when it has a track, with the URL added
				// for remote items; otherwise the playlist's current item goes through
				// listeningText.
				if (audioService != null && audioService.hasCurrentTrack()) {
					// share what the service is playing
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackDisplay = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackDisplay.length() > 0) {
							trackDisplay += " ";
						}
						trackDisplay += currentItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						trackDisplay = listeningText(audioItem);
					}
				}
				// Nothing to share falls back to listening_to with the app name.
				if (trackDisplay.length() == 0) {
					trackDisplay = getString(R.string.listening_to, AppNames.getName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackDisplay);
				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the repeat mode in the repeat indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = inactiveColor;
			// ONE_TRACK has its own icon; OFF and ALL_TRACKS share an icon and differ in colour.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = inactiveColor;
			// SHUFFLE keeps whatever icon is set and only switches to the active colour.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode in the service and playlist, updates the indicator, saves
	 * the mode in shared prefs and shows the message, if any.
	 * 
	 * @param mode
	 *            that should be set.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		// The mode goes to the service and the playlist, then is saved by name for readRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// save it for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode in this playlist and the service's playlist, updates the
	 * indicator, saves the mode in shared prefs and shows the message, if any.
	 * 
	 * @param mode
	 *            that should be set.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		// Choosing SHUFFLE reshuffles the activity's playlist each time it is chosen.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle the service playlist unless it has the same order
				boolean differentPlaylist = playlist == null ? true : !servicePlaylist.hasSameOrder(playlist);
				if (differentPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// save it for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Filled only while showingTrackInfo and once the view exists; each section with
				// empty text hides its heading, divider line and value.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
								R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// restore the scroll position once laid out
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				// Live streams get stream info unless their URL matches lastBadStreamUrl, in which
				// case the dialog opens with empty info.
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {

						if (isNewBadHtml(audioItem.url)) {
							pendingTrackItem = audioItem;
							StreamInfoTask task = new StreamInfoTask(new Audio67440TrackListener(this, audioItem));
							metadataTask = task;
							task.execute(new String[]{audioItem.url});
						} else {
							showTrackInfo(audioItem, TrackInfo.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						MetadataListener listener = new Audio67440MetadataListener(this, audioItem);

						// Asset tracks are read from the app's assets; a non-empty playlist folder
						// is prepended, so folder "music" and URL "a.mp3" open "music/a.mp3".
						if (audioItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							metadataTask = task;
							try {
								String fromUri = audioItem.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									// prepend the asset folder
									fromUri = folder + '/' + fromUri;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(fromUri);
								task.execute(new AssetFileDescriptor[]{assetFd});
							} catch (IOException e) {
								// An asset that cannot be opened clears the lookup and posts the
								// no-metadata handling.
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Audio67440NoMetadataRunnable(this, audioItem));
								}
							}
						} else {
							// Other items are looked up from their URL by RemoteInfoTask.
							RemoteInfoTask task = new RemoteInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// Without a pending item the progress dialog is removed. The removal is posted
					// so it runs after the current showDialog returns, with an error toast.
					if (handler != null) {
						handler.post(new Audio67440ErrorRunnable(this));
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * True for a non-null URL different from lastBadStreamUrl.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Clears the lookup state at once, then posts the dialog changes to the handler so they run on
	 * its thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcast = null;
					// Compared by reference with TrackInfo.empty(); non-empty info appends the
					// stream title to the item title after a blank line and builds the listener
					// summary.
					if (info != null && info != TrackInfo.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newline
								+ newline + info.getStreamTitle() : item.title;

						// A non-zero status reads as online, zero as offline.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + newline +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
										getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
										getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;

						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					// Stream info has no artist, album or year, so those sections are emptied and
					// hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	/** The lookup is over. */
	void hideTrackInfoLoading() {
		metadataTask = null;
	}

	/** The info dialog opens at the top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** No lookup is pending. */
	void stopTrackInfoLoading() {
		pendingTrackItem = null;
	}

	/**
	 * Saves the list state whenever the activity pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		configChanging = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the current option in the shuffle mode menu
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// check the current option in the repeat mode menu
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestarted();

			PlaylistStatus status = Audio67440_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(PLAYLIST_FRESHNESS_LONG);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is stopping for a configuration change.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(STATE_BAD_HTML, lastBadStreamUrl);
		outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// last stored value is left unsaved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_SHOW_REFRESH_ACTION, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service once; serviceStarted is set before binding so onStop unbinds
		// even if the connection is still pending.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent startIntent = new Intent("com.mivorio.dev442089.app485343.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop, keeping the calls
		// paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// listen for play state broadcasts from service
		if (audioServiceReceiver == null) {
			// Receivers are created only when null; onStop nulls them, so each start registers
			// exactly one of each.
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// listen for broadcasts about setting the phone ringtone
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev442089.app485343.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// listen for broadcasts from playlist manager service about loading
		// playlist file
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67440.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// get the current state and reflect in view
		refreshPlaybackControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is still saving or expanding it.
		if (playlistExpandable && !Audio67440_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from the audio service so it can stop, also while its bind is still connecting
		if (serviceBound || serviceStarted) {
			// Unbinds whenever a bind was made or requested, then clears both flags so the next
			// onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;

		// stop listening to broadcasts from the audio service
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// stop listening to broadcasts from set ringtone service
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// stop listening to broadcasts from playlist manager service
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are forgotten so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Empty or null messages show nothing; otherwise the shared toast's text is replaced and
	 * shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int cPrimary, int lightestAccent) {
		// -1 means no primary colour; otherwise the controls bar takes it as its background.
		if (cPrimary != -1) {
			toolbarColor = cPrimary;
			LinearLayout viewWidget = (LinearLayout) findViewById(R.id.music_controls);
			if (viewWidget != null) {
				viewWidget.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(lightestAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * -1 picks the toolbar theme's foreground colour as the active colour; the inactive colour is
	 * derived from the theme and the active one.
	 */
	private void applyThemeColors(int accent) {
		if (accent == -1) {
			// pick default from theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accent = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				activeColor = accent;
			}
		} else {
			activeColor = accent;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
		}

		// Playback buttons and times use the active colour; shuffle and repeat start inactive
		// until their indicators are updated.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the static helper, with the "material" argument, whether the parent screen can be
		// reached.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
