/*
 * Runs a screen that lists a fixed set of audio tracks and drives a bound playback service and a
 * bound cache service. The playlist comes either straight from resource arrays or, when
 * expandable, from a playlist manager service that loads, expands and saves it and reports back by
 * local broadcast. The receivers then swap in the manager's playlist and hand it to the playback
 * service. Playback state, seek position and now-playing text arrive as local broadcasts that
 * update the control bar, while a background task keeps each row's cache status in line with the
 * cached files and the player. Bindings and receivers are set up in onStart and torn down in
 * onStop, and permission prompts keep their request in pending fields between callbacks.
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
import android.support.v4.view.MenuItemCompat;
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

import com.mivorio.dev442089.app485343.AudioService.PlayerState;
import com.mivorio.dev442089.app485343.Playlist.RepeatMode;
import com.mivorio.dev442089.app485343.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar buttons and as the row click and context-menu
 * listener for AudioListAdapter, so the adapter is built with this activity in all three roles.
 */
public class Audio67442 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.AudioItemClickListener,
		AudioListAdapter.AudioContextMenuListener {
	private static boolean defaultsEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	int appNameId;
	/**
	 * Holds the sound type and row index while a settings or storage permission prompt is open.
	 * The type is the context menu group id (1 ringtone, 2 notification, 3 alarm), and -1 in both
	 * means nothing is pending.
	 */
	private int pendingRingtoneType;
	private int pendingTrackIndex;
	private PlayerType playerType;
	private Toast toast;
	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
	 * call that may not have connected yet; onStart checks both so it does not bind twice, and
	 * onStop unbinds if either is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareOption;
	private boolean showShareAction;
	private CacheListenerHost cacheListenerHost;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * needRefreshAction decides whether the refresh menu item is kept; it and playlistExpandable
	 * survive recreation through the saved instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once both the playlist and the playback service are ready, and
	 * is cleared once used.
	 */
	private boolean playFirstPending;
	private boolean retainingInstance;
	private int toolbarColor;
	/**
	 * The list the screen shows; after onServiceConnected it may be the very object the playback
	 * service holds.
	 */
	private Playlist currentPlaylist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True while the track info dialog is up; saved across recreation, and when set it makes
	 * onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Lower-cases "Audio" and appends the suffix, giving "audio_event".
	 */
	protected static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handles playback service broadcasts; every action is dropped unless the service holds the
	 * same playlist as this screen, so another list playing elsewhere leaves this control bar
	 * alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent
						.getStringExtra("com.mivorio.dev442089.app485343.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev442089.app485343.extra.PLAYER_TYPE",
						0);

				// valueOf needs the exact enum name the service sent; an unknown name throws
				// IllegalArgumentException and a missing extra throws NullPointerException.
				PlayerState state = PlayerState.valueOf(stateText);
				switch (state) {

				// A new track is loading: show its text, show the pause button, stop the paused
				// blink and reset the seek bar and time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;

				case Stopped:
					// onStop drops the seek bar reference, so it is looked up again before being
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");

					updatePlayPauseButtons(false);
					resetTimeBlink();

					// The title is blanked unless it already reads the no-track text, so a stopped
					// player shows an empty title instead of the old track.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					resetTimeBlink();
					break;

				// Paused keeps the current time but starts the blinker, which runs until a
				// Preparing, Stopped or Playing state resets it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Every state change redraws the rows so each row's play state follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position goes to the seek bar as is and is formatted by TimeFormat for the
				// current-time label; without a seek bar nothing changes.
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev442089.app485343.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.mivorio.dev442089.app485343.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string, while non-empty text is blanked when the
				// service is stopped and the title shows a track, matching the Stopped case above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			} else if ("com.mivorio.dev442089.app485343.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev442089.app485343.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev442089.app485343.extra.ERROR_MESSAGE");
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev442089.app485343.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies results from the playlist manager: loaded and expanded lists replace
	 * currentPlaylist, a list that could not be loaded triggers an expansion, and an error while
	 * expanding stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before currentPlaylist is replaced, so the service gets the new list
				// only if it has none or holds the list this screen showed until now.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				// The modes are read before the swap so the loaded list takes the saved or current
				// shuffle and repeat modes instead of whatever it arrived with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the list through a static holder rather than the intent;
				// null means there is nothing to apply.
				Playlist playlist = Audio67442_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// Copies the service's index and player state onto the loaded list when both
					// are the same playlist, before the view and the service see it.
					adoptServicePlaylist(currentPlaylist);

					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the list back through the manager so the modes just applied are kept.
					savePlaylistState();
					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}

					updatePlayerUi();

					// Restarts the blinking time when the service is paused on this list, as
					// onServiceConnected does.
					if (audioService != null
							&& isCurrentPlaylistPlaying()
							&& audioService.getPlayerState() == PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			} else if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No usable saved list, so one is built by expanding the resource arrays; a
				// PLAYLIST_EXPANDED or ERROR broadcast follows.
				expandPlaylist();
			} else if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as PLAYLIST_LOADED but without a save, since the expand request
				// already asks the manager to save after expanding; the spinner stops whether or
				// not a list came back.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(currentPlaylist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio67442_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					adoptServicePlaylist(currentPlaylist);

					updatePlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusText = intent
						.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws on a status name PlaylistStatus lacks; only ERROR_EXPANDING
					// leads to an action.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusText);
					switch (playlistStatus) {

					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Brings the cache status of the playlist's items in line with the
	 * cached files and the player's state.
	 */
	final class CacheSyncTask extends
			AsyncTask<Object, Integer, Boolean> {

		/**
		 * Walks every row and returns true if any cache status changed; the loop checks
		 * isCancelled, so the cancel in onStop ends it early. Without a playback service only the
		 * cached flag and DOWNLOADED rows are reconciled.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean didAdjustStatus = false;

			if (currentPlaylist != null && cacheService != null) {

				// The settings are read once per run, so a change made during a run is picked up
				// by the next sync.
				boolean enableStreamCaching = CacheSettings.isEnabled();
				boolean enableDownloads = CacheSettings.isAutoDownloadEnabled();
				String url;

				if (audioService != null) {
					boolean servicePlaylist = currentPlaylist
							.isSamePlaylist(audioService.getPlaylist());

					// When the service holds another list, the empty item is used so that no row
					// counts as the service's current item.
					AudioItem serviceItem = servicePlaylist ? audioService
							.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							url = item.url;

							boolean isServiceItem = item
									.isSameAs(serviceItem);

							if (cacheService.isLoaded(url)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(url);

								// A row flagged cached keeps the flag only while stream caching is
								// on and its file still exists at the cache path.
								if (cacheItem.cached) {
									if (!(enableStreamCaching
											&& isCacheFileAvailable(url))) {
										cacheService.setItemFlag(url, false);
										didAdjustStatus = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enableStreamCaching
											&& isCacheFileAvailable(url)) {
										cacheService.setItemFlag(url, true);
									} else {
										cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									didAdjustStatus = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// A queued row starts downloading only when auto-download is on
								// and the item is a downloadable track that is not a live stream.
								if (enableDownloads
										&& status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										cacheService.startDownload(item.url);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING)
										&& (!servicePlaylist || !isServiceItem)) {
									// A row still showing PLAYING or STREAMING that is not the
									// service's current item on this list is set to STOPPED.
									cacheService.setItemStatus(url,
											CacheItem.CacheState.STOPPED);
									didAdjustStatus = true;
								}
							}

							// the item the player is on
							if (servicePlaylist && isServiceItem) {

								// The service's current item is marked STREAMING or PLAYING while
								// playing and PAUSED while paused; a stopped service leaves the
								// status as reconciled above.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setItemStatus(url,
												CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(url,
												CacheItem.CacheState.PLAYING);
									}
									didAdjustStatus = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(url,
											CacheItem.CacheState.PAUSED);
									didAdjustStatus = true;
								}
							}
						}
					}
				} else {
					// Without the playback service no row can be the current one, so play states
					// are left as they are.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							url = item.url;

							if (cacheService.isLoaded(url)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(url);

								if (cacheItem.cached) {
									if (!(enableStreamCaching
											&& isCacheFileAvailable(url))) {
										cacheService.setItemFlag(url, false);
										didAdjustStatus = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enableStreamCaching
											&& isCacheFileAvailable(url)) {
										cacheService.setItemFlag(url, true);
									} else {
										cacheService.setItemStatus(url,
												CacheItem.CacheState.NONE);
									}
									didAdjustStatus = true;
								}
							}
						}
					}
				}
			}

			return didAdjustStatus;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean didAdjustStatus) {
			// A cancelled task leaves the list alone.
			if (isCancelled()) {
				return;
			}

			// The adapter is redrawn only after a change, for example one DOWNLOADED row whose
			// file is gone being reset to NONE.
			if (didAdjustStatus && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A null or empty key answers false without asking the cache service; otherwise the answer is
	 * whether a file exists at the path the service gives for that key.
	 */
	private boolean isCacheFileAvailable(String fileKey) {
		return cacheService != null
				&& fileKey != null
				&& fileKey.length() > 0
				&& new File(cacheService.getFilePath(fileKey)).exists();
	}

	/**
	 * Handles the playback service binding: it takes the service from the binder, refreshes the
	 * control bar, reconciles the two playlists and starts any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder) service;
			// The reference can come back null; each later step checks audioService before using
			// it.
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getPlayerState() == PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciling needs both sides: a missing or empty service list receives ours, while
			// the same playlist in the service replaces ours so both share one object and its
			// current index.
			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {

					// Adopting the service's object keeps the index and player state the service
					// has moved on to, and the adapter must be pointed at it as well.
					currentPlaylist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An AutoPlayTrack index from the launch intent wins over play-first; both are
				// consumed so a later rebind does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag changes; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(ComponentName name) {

			serviceBound = false;
		}
	};

	/**
	 * True when the service holds the same playlist as this screen, whatever the player's state;
	 * it gates the receivers, the pause button, seeking and prev/next.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& currentPlaylist != null
				&& currentPlaylist.isSamePlaylist(audioService
						.getPlaylist());
	}

	private boolean cacheBound;
	/**
	 * Handles the cache service binding: it hands the service its file names and then starts a
	 * CacheSyncTask, since rows cannot be reconciled without the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder) service;
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.mergeAndDelete("Audio67442_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListenerHost = null;
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private String statusText;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private int dimColor;
	private int highlightColor;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Blinks the current-time label while paused; its runnable flips the label's visibility on
	 * each call.
	 */
	private BlinkController blinker;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	MetadataTask metadataTask;
	/**
	 * Url of a stream for which no track info is fetched; it round-trips through the saved
	 * instance state and isNewBadHtml compares against it.
	 */
	volatile String lastBadStreamUrl;

	private int displayRotation;

	/**
	 * Track index from the launch intent to play once the service and playlist are ready; -1 means
	 * none.
	 */
	private int autoPlayTrack;

	private final Handler handler;
	private Runnable progressUpdater;
	private boolean timeVisible;

	/**
	 * The defaults set here are replaced later: applyColors overwrites both colors in onCreate,
	 * and appNameId is resolved there while it is still -1.
	 */
	public Audio67442() {
		appNameId = -1;
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		highlightColor = 0xdfffffff;
		dimColor = 0xdfffffff;
		serviceBound = false;
		bindRequested = false;
		showRingtoneOption = true;
		showNotificationOption = true;
		showAlarmOption = true;
		showShareOption = true;
		showShareAction = true;
		timeVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;

		// Each run flips timeCurrentView between visible and invisible; timeVisible holds the
		// state for the next call.
		blinker = new BlinkController(new Runnable() {
			@Override
			public void run() {
				if (timeCurrentView != null) {
					int visibility;
					if (timeVisible) {
						visibility = View.VISIBLE;
					} else {
						visibility = View.INVISIBLE;
					}
					timeCurrentView.setVisibility(visibility);

					timeVisible = !timeVisible;
				}
			}
		});

		// Polls the service position and reposts itself every 1000 ms while the service is
		// playing; once playback stops it is simply not rescheduled.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						String positionText;
						// A position of -1 means none, and the label then shows 0:00.
						if (position != -1) {
							seekBar.setProgress(position);
							positionText = TimeFormat.format(position);
						} else {
							seekBar.setProgress(position);
							positionText = "0:00";
						}
						setTimeCurrent(positionText);
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};
	}

	/**
	 * Takes over the position and state of the service's playlist when it is
	 * the same list, then hands the playlist to the service.
	 */
	private void adoptServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();

				// When the service already holds currentPlaylist itself there is nothing to copy;
				// a different playlist in the service makes the method return without handing the
				// passed list over.
				if (!servicePlaylist.isSameInstance(currentPlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					// The service list's own index is used only when its item matches the
					// service's current item; otherwise that item is searched in the new list,
					// first as an item and then by url. For example, with the service index at -1
					// and its current item at row 2 of the new list, row 2 becomes current.
					int servicePosition = servicePlaylist.getCurrentIndex();
					if (servicePosition == -1
							|| !AudioItem.areSame(servicePlaylist
									.getItem(servicePosition),
									audioService.getCurrentItem())) {

						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							servicePosition = playlist.indexOf(serviceItem);
							// fall back to matching by address
							if (servicePosition == -1) {
								servicePosition = playlist
										.indexOfUrl(serviceItem.url);
							}
						} else {
							servicePosition = -1;
						}
					}
					// An item that is not found leaves -1, and the new list keeps its own index.
					if (playlist.isValidIndex(servicePosition)) {
						playlist.setCurrentIndex(servicePosition);
					}
				}

				// The player state is copied whenever the service has a list, so rows can show
				// playing or paused.
				playlist.playerState = audioService.getPlayerState();
			}

			// A service with or without a list ends up holding this list, with its resume position
			// reset.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Builds the long-press menu for a row: the group id selects the action and the item id
	 * carries the row index, which onContextItemSelected reads back. Nothing is added for an index
	 * outside the list.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {

			AudioItem item = currentPlaylist.getItem(position);
			if (item != null) {

				// Track info (group 6) is offered only when the row has an item; the other options
				// do not depend on it.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option needs a phone; hasPhoneService also counts a device without a
			// TelephonyManager as having one.
			if (showRingtoneOption && hasPhoneService()) {

				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {

				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {

				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {

				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}

			// Download and transport options appear only for downloadable items;
			// onContextItemSelected repeats its own checks before acting.
			if (item != null && item.isDownloadable()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
				menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_copy);
			}
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that row through playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id carries the track index and the group selects the action, matching the menu
	 * built in onCreateItemContextMenu. An id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			int group = item.getGroupId();

			switch (group) {

			// Remembers the item and opens the progress dialog; onPrepareDialog for id 3 then
			// starts the metadata fetch for trackInfoItem.
			case 6:
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(id);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Sound options first need the system write-settings right; without it the type and
			// row are stored and the user is sent to the settings screen, and onActivityResult
			// resumes from there.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, id);
					} else {
						requestWriteSettings(1, id);
					}
				}
				break;

			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, id);
					} else {
						requestWriteSettings(2, id);
					}
				}
				break;

			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, id);
					} else {
						requestWriteSettings(3, id);
					}
				}
				break;

			// The share text comes from getListeningText, and an empty result falls back to the
			// listening text with the app name.
			case 4:
				if (showShareOption) {
					Intent sendIntent = null;
					if (currentPlaylist != null) {
						AudioItem trackToSend = currentPlaylist.getItem(id);
						if (trackToSend != null) {
							String quotedTitle = getListeningText(trackToSend);
							if (quotedTitle.length() == 0) {
								quotedTitle = getString(R.string.listening_to,
										AppNames.getName(this, appNameId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent
									.putExtra(Intent.EXTRA_TEXT, quotedTitle);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case 11:
				// download the track and play it when the download is done
				if (currentPlaylist != null) {

					AudioItem trackToDownload = currentPlaylist.getItem(id);
					if (trackToDownload != null && trackToDownload.isDownloadable()
							&& !trackToDownload.type.isLiveStream()) {
						// Separate request codes from IdGenerator keep this PendingIntent and the
						// nested load one distinct, so neither is matched to an earlier
						// PendingIntent built from an equal intent.
						int requestCode = IdGenerator.next();

						Playlist playlist = currentPlaylist;
						String title = trackToDownload.title;
						// The play intent carries what the service needs to find the list without
						// this screen: the track index, playlist id, manager prefix, title and a
						// pending intent that loads the saved playlist file.
						Intent playTrackIntent = new Intent(
								"com.mivorio.dev442089.app485343.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playTrackIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX",
								id);
						playTrackIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE",
								0);

						if (playlist != null) {
							playTrackIntent.putExtra(
									"com.mivorio.dev442089.app485343.extra.PLAYLIST_ID",
									playlist.id);
						}

						playTrackIntent.putExtra(
								"com.mivorio.dev442089.app485343.extra.PLAYLIST_MANAGER_PREFIX",
								Audio67442_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty()) {
							playTrackIntent.putExtra("com.mivorio.dev442089.app485343.extra.TITLE",
									title);
						}

						Intent loadIntent = Audio67442_PlaylistManager
								.createLoadIntent(this, "Audio67442_playlist.json");
						playTrackIntent.putExtra(
								"com.mivorio.dev442089.app485343.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent, 0));

						PendingIntent pendingPlayTrackIntent = PendingIntent.getService(
								this,
								requestCode,
								playTrackIntent,
								0);
						// With the cache service bound, download is called directly; otherwise a
						// DOWNLOAD intent with autoplay on carries the same pending play intent to
						// the service.
						if (pendingPlayTrackIntent != null) {
							if (cacheService != null) {
								cacheService.download(
										trackToDownload.url,
										false,
										true,
										pendingPlayTrackIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.mivorio.dev442089.app485343.extra.FROM_URI",
										trackToDownload.url);
								downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.mivorio.dev442089.app485343.extra.AUTOPLAY_INTENT",
										pendingPlayTrackIntent);

								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// A plain download; with no bound cache service a DOWNLOAD intent with autoplay off is
			// sent instead.
			case 12:
				if (currentPlaylist != null) {
					AudioItem trackToDownload = currentPlaylist.getItem(id);
					if (trackToDownload != null && trackToDownload.isDownloadable()
							&& !trackToDownload.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI",
									trackToDownload.url);
							downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY",
									false);

							startService(downloadIntent);
						} else {
							cacheService.startDownload(trackToDownload.url);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it the choice does nothing but is
			// still reported as handled.
			case 13:
				if (currentPlaylist != null && cacheService != null) {
					AudioItem trackToCancel = currentPlaylist.getItem(id);
					if (trackToCancel != null) {
						cacheService.cancelDownload(trackToCancel.url);
					}
				}
				break;

			// Plays the row the same way a tap does.
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the service's current item on the same list,
			// and they go through startService with the service's own action and class.
			case 16:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					startService(new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;

			case 17:
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&& currentPlaylist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				break;

			// Resetting the current item also seeks the player to 0; any other row only has its
			// stored progress cleared, which needs the cache service.
			case 18:
				if (audioService != null && currentPlaylist != null) {
					boolean updateMainList = false;

					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
							&& currentPlaylist.isCurrentIndex(id)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(currentPlaylist.getItemUrl(id), 0);
						}
						updateMainList = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(currentPlaylist.getItemUrl(id), 0);
						updateMainList = true;
					}

					if (updateMainList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deleting the cached copy goes straight to the bound cache service or, when it is
			// unbound, through a DELETE intent.
			case 19:
				if (currentPlaylist != null) {
					AudioItem trackToDeleteFromCache = currentPlaylist.getItem(id);
					if (trackToDeleteFromCache != null) {
						if (cacheService == null) {
							Intent removeFromCacheIntent = new Intent(
									"com.mivorio.dev442089.app485343.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							removeFromCacheIntent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI",
									trackToDeleteFromCache.url);

							startService(removeFromCacheIntent);
						} else {
							cacheService.deleteCachedFile(trackToDeleteFromCache.url);
						}
					}
				}
				break;

			// Unknown groups fall through to super; every handled group returns true below.
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows share as an action or removes it, and keeps the refresh item only when
	 * needRefreshAction is set; a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true for handled items; anything else goes on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		// The scroll position is saved before expanding so updatePlaylistView can return to it
		// after the PLAYLIST_EXPANDED broadcast.
		case R.id.refresh:
			saveScrollPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		// Repeat choices need a playlist; without one the item goes on to super.
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS,
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF,
						null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK,
						null);
				handled = true;
			}
			break;

		// Prefers the service's now-playing text, plus the url for remote items; without a current
		// service track it falls back to the current row of this list, then to the app name.
		case R.id.share: {
			String quotedTitle = "";
			if (audioService != null
					&& audioService.hasCurrentTrack()) {
				String trackTitle = audioService
						.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					quotedTitle = getString(R.string.listening_to, trackTitle);
				}

				AudioItem trackToSend = audioService.getCurrentItem();
				if (trackToSend != null && trackToSend.isRemote()) {
					if (quotedTitle.length() > 0) {
						// For example, a remote item gives the listening text, one space, then the
						// item's url.
						quotedTitle += " ";
					}
					quotedTitle += trackToSend.url;
				}
			} else if (currentPlaylist != null
					&& currentPlaylist.getCurrentIndex() != -1) {
				AudioItem trackToSend = currentPlaylist.getCurrentItem();
				quotedTitle = getListeningText(trackToSend);
			}

			if (quotedTitle.length() == 0) {
				quotedTitle = getString(R.string.listening_to, AppNames.getName(
						this, appNameId));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, quotedTitle);

			startActivity(sendIntent);
			handled = true;
		}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL,
					null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE,
					null);
			handled = false;
			break;

		// Stop is sent only with a bound service but counts as handled either way.
		case R.id.stop:
			if (audioService != null) {

				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService
								.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Storage counts as available only in the MEDIA_MOUNTED state, so read-only media fails the
	 * check.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * Rebuilds the control bar from the service: with no service or another list playing it clears
	 * to zeros and the no-track text; otherwise it sets max, position, times and title, starts
	 * polling while playing and installs the seek listener.
	 */
	private void updatePlayerUi() {
		// Looked up again on every call since onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled in only when none is shown or it reads the no-track
					// text, so text already set from a broadcast is not overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String positionText;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setTimeCurrent(positionText);

					// The variable is reused for the duration, and -1 shows 0:00.
					position = audioService.getDuration();
					if (position != -1) {
						positionText = TimeFormat.format(position);
					} else {
						positionText = "0:00";
					}
					setTimeTotal(positionText);

					if (audioService.isPlaying()) {

						// Polling starts a second after this refresh, and progressUpdater reposts
						// itself while playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);

				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {

						// Only user drags seek, and only while the service holds this list; the
						// label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService
										.seekTo(progress);
							}
							setTimeCurrent(TimeFormat
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Shows play or pause, never both; pause is shown only when asked for and the service holds
	 * this list.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {

		showPauseButton = showPauseButton && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If the refresh item exists its action view expands at once; otherwise the request is stored
	 * and onCreateOptionsMenu honours it.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {

			MenuItemCompat.expandActionView(refreshItem);

			startProgressWhenReady = false;
		} else {

			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the stored request too, so a later menu creation does not restart the spinner.
	 */
	private void stopRefreshProgress() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the track resource arrays and save it;
	 * the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {

		final String PLAYLIST_FILENAME = "Audio67442_playlist.json";

		Intent expandIntent = new Intent(
				"com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio67442_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio67442/playlist_1";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.activityClassName = getClass().getName();

		// A fresh list with this screen's id and modes is handed to the manager before the intent
		// is sent.
		Audio67442_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent
				.putExtra(
						"com.mivorio.dev442089.app485343.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio67442_track_files);

		expandIntent
				.putExtra(
						"com.mivorio.dev442089.app485343.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio67442_track_titles);

		expandIntent
				.putExtra(
						"com.mivorio.dev442089.app485343.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio67442_track_descriptions);

		expandIntent
				.putExtra(
						"com.mivorio.dev442089.app485343.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio67442_track_types);

		expandIntent.putExtra(
				"com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		expandIntent
				.putExtra(
						"com.mivorio.dev442089.app485343.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);

		// The spinner starts after the request; stopRefreshProgress ends it on success or on an
		// expand error.
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Binds currentPlaylist to the list view, restores the scroll position, starts a cache sync
	 * and then runs any pending autoplay.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// The first call creates the adapter with this screen as row, context menu and click
			// listener; later calls only swap its playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					currentPlaylist, R.layout.audio_list_row_audio67442));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreScrollPosition();
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.execute();

		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = currentPlaylist
						.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so the track plays if the service is stopped, or if it
				// is paused on a different list. For example, when it is paused on this same list
				// nothing starts.
				if (audioService.isStopped()
						|| audioService.isPaused() && !isServicePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The autoplay index is consumed even when playback was skipped.
				autoPlayTrack = -1;
			} else {
				if (!playFirstPending) {
					return;
				}
				boolean isServicePlaylist = currentPlaylist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * Sets up the control bar and list, restores saved fields and then gets a playlist: expandable
	 * lists load through the manager, others are built at once from resources, and a manager load
	 * already running is left to finish.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio67442_activity_title);

		ViewStub playerControlsView;

		// The controls are inflated from a stub; NO_ID leaves the inflated root with the id from
		// its own layout.
		playerControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlsView != null) {

			playerControlsView.setLayoutResource(R.layout.music_controls);

			playerControlsView.setInflatedId(View.NO_ID);

			View inflatedView = playerControlsView.inflate();
			if (inflatedView == null) {
				playerControlsView.setVisibility(View.GONE);
			}
		}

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

		// Prev, next, shuffle and repeat all share onClick; buttons missing from the layout are
		// skipped.
		ImageButton actionButton = (ImageButton) findViewById(R.id.prev);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}
		actionButton = (ImageButton) findViewById(R.id.next);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}

		actionButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}
		actionButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (actionButton != null) {
			actionButton.setOnClickListener(this);
		}

		// The list view must exist; its LinearLayoutManager is kept for saving and restoring the
		// scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppNames.getNameResId(this);
		}

		boolean haveTrackInfo = false;

		// Restores what onSaveInstanceState wrote under the same keys; a track info dialog that
		// was open or loading makes haveTrackInfo true.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			haveTrackInfo = showingTrackInfo;

			lastBadStreamUrl = savedInstanceState
					.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				haveTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState
					.getString("StatusText");
			// The title shows the saved text before any service broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra names a row to play, -1 by default.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// A running manager load broadcasts its own result, so in that case only the flags are set
		// and the spinner shown if it is expanding.
		if (!Audio67442_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio67442_track_types,
					R.array.Audio67442_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age passed to the manager is 24*60*60*1000 = 86,400,000 ms, one day,
				// and drops to 0 when track info was open or loading.
				long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || haveTrackInfo) {
					maxAgeMilliSecs = 0;
				}
				startPlaylistLoad(maxAgeMilliSecs);

			} else {

				// A non-expandable list is built straight from the four resource arrays and shown
				// at once, without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.id = "Audio67442/playlist_1";

				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
						R.array.Audio67442_track_files,
						R.array.Audio67442_track_titles,
						R.array.Audio67442_track_descriptions,
						R.array.Audio67442_track_types);

				tracksBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();

				currentPlaylist = tracksBuilder.build();

				updatePlaylistView();
			}
		} else {

			// Only a fresh start recomputes the flags; a recreated screen keeps the saved ones.
			if (savedInstanceState == null) {

				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio67442_track_types,
						R.array.Audio67442_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio67442_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyColors take its colors from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * A null uri is never new. Any other string counts as new unless it equals lastBadStreamUrl.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Shuffle on is drawn in the highlight color, and off or any other mode in the dim color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton actionButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (actionButton != null) {
			int color;

			switch (shuffleMode) {
			case SEQUENTIAL:
				actionButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = dimColor;
				break;

			case SHUFFLE:
				color = highlightColor;
				break;

			default:
				actionButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				actionButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			actionButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the local and service lists, reshuffles, updates the icon and stores the
	 * mode under PLAYLIST_MODE; a non-empty hint is shown as a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String hintText) {

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {

			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only if it lacks the local list's order, or there
				// is no local list.
				if (currentPlaylist != null ? !servicePlaylist
						.hasSameOrder(currentPlaylist)
						: true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						shuffleMode.name());
				// commit writes to disk before returning.
				editor.commit();
			}
		}

		if (hintText != null && hintText.length() > 0) {
			showToast(hintText);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from the activity-private
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("com.mivorio.dev442089.app485343.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Off uses the plain icon dimmed; one-track uses the repeat-one icon and all-tracks the plain
	 * icon, both in the highlight color.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView actionView = (ImageView) findViewById(R.id.indicator_repeat);
		if (actionView != null) {
			int color;

			switch (repeatMode) {
			case OFF:
				actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				color = dimColor;
				break;

			case ONE_TRACK:
				actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				color = highlightColor;
				break;

			case ALL_TRACKS:
				actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				actionView.setColorFilter(ThemeUtils
						.resolveColor(this, R.attr.colorPrimary));
				color = highlightColor;
				break;

			default:
				actionView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				actionView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			actionView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One Toast is reused so rapid mode changes replace its text instead of queueing new toasts;
	 * empty text shows nothing.
	 */
	private void showToast(String messageString) {
		if (messageString != null && messageString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(messageString);
				toast.show();
			}
		}
	}

	/**
	 * A swatch of -1 takes the foreground color of the toolbar theme, when one resolves, and the
	 * dim color is then derived from that theme against the highlight. Transport buttons and the
	 * time and title texts take the highlight, the shuffle and repeat indicators the dim color.
	 */
	private void applyColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatchColor = ThemeUtils.getForegroundColor(ThemeUtils
						.getThemeColor(this, toolbarTheme));
				highlightColor = swatchColor;
			}
		} else {
			highlightColor = swatchColor;
		}

		// With no toolbar theme, dim equals highlight, so the indicators look the same on or off.
		dimColor = highlightColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			dimColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemeColor(this, toolbarTheme), highlightColor);
		}

		ImageView actionView;
		actionView = (ImageView) findViewById(R.id.play);
		if (actionView != null) {
			actionView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		actionView = (ImageView) findViewById(R.id.pause);
		if (actionView != null) {
			actionView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(highlightColor);
		}

		titleView = (TextView) findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(highlightColor);
		}

		actionView = (ImageView) findViewById(R.id.prev);
		if (actionView != null) {
			actionView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		actionView = (ImageView) findViewById(R.id.next);
		if (actionView != null) {
			actionView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}

		actionView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (actionView != null) {
			actionView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		actionView = (ImageView) findViewById(R.id.indicator_repeat);
		if (actionView != null) {
			actionView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		titleView = (TextView) findViewById(R.id.time_total);
		if (titleView != null) {
			titleView.setTextColor(highlightColor);
		}
	}

	/**
	 * The saved preference comes first; the playlist, the service and SEQUENTIAL are fallbacks
	 * used only when the preferences object is null, since the saved lookup has a default.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: saved preference, then playlist, service and OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {

				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * A missing key yields OFF, while a stored name that is not a RepeatMode makes valueOf throw.
	 */
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			String repeatModeString = settings.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeString);
		}

		return repeatMode;
	}

	/**
	 * Unlike shuffle, repeat goes through the service's own setter; the local list, icon and
	 * REPEAT_MODE preference follow.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String hintText) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {

			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}

		if (hintText != null && hintText.length() > 0) {
			showToast(hintText);
		}
	}

	private ShuffleMode getSavedShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSettings();
		if (settings != null) {
			String playlistMode = settings.getString(
					"PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(playlistMode);
		}

		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved under listIndex in the activity's own preferences, 0 if none was
	 * saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the list's player state and current
	 * index.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null) {

			return;
		}

		int listIndex = layoutManager
				.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (currentPlaylist != null) {
					editor.putString("playerState",
							currentPlaylist.playerState.name());
					editor.putInt("currentTrack",
							currentPlaylist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Stores the request, then asks whether to open the write-settings screen; OK starts it with
	 * request code 50, and cancel or dismissal clears the request.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {

		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The uri names this app's package so the settings screen opens on its own
					// toggle.
					intent.setData(Uri.parse("package:com.mivorio.dev442089.app485343"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message,
				listener,
				cancelListener);
	}

	/**
	 * OK and Cancel share one listener that switches on the button; a back press goes to the
	 * cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Code 50 returns from the write-settings screen: with the right now granted the stored
	 * request resumes, otherwise it is dropped. Every code also goes on to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case 50:
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1
						&& pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Also needs WRITE_EXTERNAL_STORAGE: if missing it shows a rationale dialog or asks directly,
	 * using the sound type 1 to 3 as request code so onRequestPermissionsResult can tell the cases
	 * apart. With the grant it maps the type to a RingtoneManager type and clears the request.
	 */
	private void setSoundWithPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		final String EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionStatus = ContextCompat
				.checkSelfPermission(this, EXTERNAL_STORAGE_PERMISSION);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					EXTERNAL_STORAGE_PERMISSION)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the stored type, matching the cases in
							// onRequestPermissionsResult.
							ActivityCompat
									.requestPermissions(Audio67442.this,
											new String[] { EXTERNAL_STORAGE_PERMISSION },
											pendingRingtoneType);
							break;

						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message,
						listener,
						cancelListener);
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[] { EXTERNAL_STORAGE_PERMISSION },
					ringtoneType);
			return;
		}

		// The stored values are used; they were set from the arguments on entry.
		int ringtoneTypeToSet = pendingRingtoneType;
		int trackIndexToSet = pendingTrackIndex;

		// menu groups 1, 2 and 3 map to the ringtone, notification and alarm sound types
		switch (ringtoneTypeToSet) {
		case 1:
			setTrackSound(trackIndexToSet, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setTrackSound(trackIndexToSet, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setTrackSound(trackIndexToSet, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission, and a grant
	 * applies the stored row. The pending request is cleared in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissionList, int[] permissionStatus) {
		switch (requestCode) {

		case 1:
			if (permissionStatus.length > 0
					&& permissionStatus[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (permissionStatus.length > 0
					&& permissionStatus[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (permissionStatus.length > 0
					&& permissionStatus[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissionList,
					permissionStatus);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Looks the label up once and keeps the reference for later calls.
	 */
	private void setTimeCurrent(String timeText) {

		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {

			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted. Any other value throws, so
	 * callers must map menu group 3 to TYPE_ALARM first.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: "
					.concat(String.valueOf(soundType)));
		}

		return typeName;
	}

	/**
	 * Builds the share phrase: a blank title falls back to the url, otherwise artist, album and
	 * year go in brackets after the title, and remote items also get their url. For example, title
	 * Song with artist A and album B gives Song (A, B), and a remote item then adds a space and
	 * its url.
	 */
	private String getListeningText(AudioItem item) {
		String trackTitleString = "";
		if (item != null) {
			String title = item.title;

			if (title == null || title.length() <= 0) {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackTitleString = item.url;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String qualifier = title;
					qualifier += " (";
					if (hasArtist) {
						qualifier += artist;
						if (hasAlbum) {
							qualifier += ", ";
							qualifier += album;
						}
						if (hasYear) {
							qualifier += ", ";
							qualifier += year;
						}
					} else if (hasAlbum) {
						qualifier += album;
						if (hasYear) {
							qualifier += ", ";
							qualifier += year;
						}
					} else {
						qualifier += year;
					}
					qualifier += ")";

					title = qualifier;
				}

				trackTitleString = title;

				if (item.isRemote()) {
					String listeningFormat = "%s %s";
					if (trackTitleString.length() <= 0) {
						listeningFormat = "%s%s";
					}
					trackTitleString = String.format(
							listeningFormat, trackTitleString, item.url);
				}

			}
		}

		return getString(R.string.listening_to, trackTitleString);
	}

	/**
	 * Checks storage, the row, live streams and phone support in that order, each failure ending
	 * in a toast; otherwise SetRingtoneService gets the item, the playlist folder and the sound
	 * type.
	 */
	private void setTrackSound(int trackIndex, int ringtoneType) {

		if (isExternalStorageMounted()) {

			AudioItem item = null;
			if (currentPlaylist != null) {
				if (currentPlaylist.isValidIndex(trackIndex)) {
					item = currentPlaylist.getItem(trackIndex);
				}

				if (item == null) {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				} else {
					if (item.type.isLiveStream()) {

						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {

						// Ringtones need phone support; notification and alarm sounds do not.
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {

						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent
								.putExtra(
										"com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_ITEM",
										item);
						setRingtoneIntent.putExtra(
								"com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_FOLDER",
								currentPlaylist.folder);
						setRingtoneIntent.putExtra(
								"com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

						startService(setRingtoneIntent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

		} else {

			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a null manager
	 * counts as a phone.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhoneService = true;
		} else {
			hasPhoneService = false;
		}
		return hasPhoneService;
	}

	private void setTimeTotal(String timeText) {

		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {

			timeTotalView.setText(timeText);
		}
	}

	/**
	 * statusText mirrors the last text set here, so other code can compare it with the no-track
	 * string.
	 */
	private void setTrackTitle(String titleText) {

		statusText = titleText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {

			trackTitleView.setText(titleText);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Makes the row current, hands the list to the service and sends a PLAY intent with the index;
	 * if the adapter has no item at that index it returns after setting the index.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item == null) {

			return;
		}

		if (audioService != null) {

			audioService.setPlaylist(currentPlaylist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			Intent playTrackIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playTrackIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX",
					trackIndex);
			startService(playTrackIntent);

			// Dropping the cached title view makes setTrackTitle look it up again.
			trackTitleView = null;

			// When not yet bound, the same play intent is used to bind, and onServiceConnected
			// then refreshes the control bar.
			if (!serviceBound) {

				bindRequested = true;

				bindService(playTrackIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Routes the control bar buttons: play, pause and stop go to the service; prev and next go to
	 * the service when it holds this list and otherwise move this list's own index; the indicators
	 * cycle shuffle and repeat.
	 */
	@Override
	public void onClick(View control) {

		if (control == null) {
			return;
		}

		int controlId = control.getId();

		if (controlId == R.id.play) {
			if (audioService != null) {

				// Play hands the service this list first, so it always applies to what the screen
				// shows.
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;

				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

				// Play resumes at this list's current index, or at 0 without a list.
				int trackIndex = currentPlaylist != null ? currentPlaylist
						.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX",
						trackIndex);

				playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE",
						0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}

		} else if (controlId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(pauseIntent);
			}

		} else if (controlId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(stopIntent);
			}

		} else if (controlId == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent prevIntent = new Intent(
						audioService.getPrevAction(),
						null,
						this,
						audioService.getClass());
				startService(prevIntent);
			} else {
				// Without the service on this list, prev only moves the local index and redraws;
				// no sound starts.
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (controlId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(nextIntent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (controlId == R.id.indicator_shuffle) {
			ShuffleMode mode = getShuffleMode();

			if (mode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (controlId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
			// new mode.
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				mode = RepeatMode.ONE_TRACK;

				setRepeatMode(mode,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				mode = RepeatMode.ALL_TRACKS;

				setRepeatMode(mode,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				mode = RepeatMode.OFF;

				setRepeatMode(mode,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}

		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * Marks that a configuration change is retaining this instance; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the reads in onCreate; the track info scroll offset is saved only while the
	 * dialog is shown with its view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service once, binds the cache service, registers the three local
	 * receivers if they are not registered yet and refreshes the control bar.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {

			bindRequested = true;
			Intent startIntent = new Intent(
					"com.mivorio.dev442089.app485343.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; onStop unbinds it only after it has
		// connected.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter;

		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev442089.app485343.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the sync task,
	 * unbinds both services, unregisters the receivers and drops cached views, so onStart can redo
	 * each step.
	 */
	@Override
	public void onStop() {

		super.onStop();
		if (playlistExpandable
				&& !Audio67442_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested also covers a bind that was sent but has not connected yet, which still
		// has to be undone.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * The list goes to the manager's static holder first, then the SAVE intent names the file to
	 * write.
	 */
	private void savePlaylistState() {
		Intent saveIntent = new Intent("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.SAVE",
				null,
				this,
				Audio67442_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME",
				"Audio67442_playlist.json");
		Audio67442_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(saveIntent);
	}

	/**
	 * Stops blinking and leaves the time visible; without the label there is nothing to reset.
	 */
	private void resetTimeBlink() {
		if (blinker == null
				|| timeCurrentView == null) {
			return;
		}
		blinker.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;

		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				shuffleMode = getShuffleMode();
				int menuItemId;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * For expandable lists a restart follows the manager's last status: EXPANDED expands again,
	 * SAVED reloads with a maximum age of 24*3600*1000 = 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdHelper.onActivityRestarted();

			final PlaylistStatus playlistStatus = Audio67442_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 3600 * 1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio67442_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sends a LOAD request for the playlist file with the given maximum age; the manager answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(final long maxAgeMilliSecs) {
		final String PLAYLIST_FILENAME = "Audio67442_playlist.json";

		Intent loadIntent = new Intent("com.mivorio.dev442089.app485343.Audio67442.PlaylistManager.action.LOAD",
				null,
				this,
				Audio67442_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);
		startService(loadIntent);
	}

	/**
	 * Dialog 2 shows the track info view, and its OK or cancel clear showingTrackInfo; dialog 3 is
	 * the spinner shown while metadata loads, and cancelling it cancels the task and drops the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info,
					null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case 3:
			ProgressDialog progress = new ProgressDialog(this);

			dialog = progress;

			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;

						// removeDialog discards the instance, so the next showDialog(3) builds a
						// fresh one.
						removeDialog(3);
					}
				}
			});
			break;

		default:

			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dialog 2 fills the info sections from the trackInfo fields; dialog 3 starts fetching
	 * metadata for trackInfoItem with a task chosen by the item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleTextView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
					titleTextView.setText(R.string.track_has_no_title);
				} else {
					titleTextView.setText(trackInfoTitle);
				}
			}

			View viewToShowOrHide = trackInfoView
					.findViewById(R.id.artist_heading);

			View viewToShowOrHide2 = trackInfoView.findViewById(R.id.artist_line);

			TextView detailsTextView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

			// Each section's heading, line and text are hidden together when its value is empty,
			// and shown with the text otherwise; the same pattern repeats for album, year, stream
			// info and description.
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.GONE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.GONE);
				}
				if (detailsTextView != null) {
					detailsTextView.setVisibility(View.GONE);
				}
			} else {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.VISIBLE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.VISIBLE);
				}
				if (detailsTextView != null) {
					detailsTextView.setText(trackInfoArtist);
					detailsTextView.setVisibility(View.VISIBLE);
				}
			}

			viewToShowOrHide = trackInfoView
					.findViewById(R.id.album_heading);
			viewToShowOrHide2 = trackInfoView.findViewById(R.id.album_line);

			detailsTextView = (TextView) trackInfoView
					.findViewById(R.id.album_text);

			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.GONE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.GONE);
				}
				if (detailsTextView != null) {
					detailsTextView.setVisibility(View.GONE);
				}
			} else {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.VISIBLE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.VISIBLE);
				}

				if (detailsTextView != null) {
					detailsTextView.setText(trackInfoAlbum);
					detailsTextView.setVisibility(View.VISIBLE);
				}
			}

			viewToShowOrHide = trackInfoView.findViewById(R.id.year_heading);
			viewToShowOrHide2 = trackInfoView.findViewById(R.id.year_line);

			detailsTextView = (TextView) trackInfoView
					.findViewById(R.id.year_text);

			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.GONE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.GONE);
				}
				if (detailsTextView != null) {
					detailsTextView.setVisibility(View.GONE);
				}
			} else {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.VISIBLE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.VISIBLE);
				}

				if (detailsTextView != null) {
					detailsTextView.setText(trackInfoYear);
					detailsTextView.setVisibility(View.VISIBLE);
				}
			}

			viewToShowOrHide = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			viewToShowOrHide2 = trackInfoView
					.findViewById(R.id.shoutcast_line);

			detailsTextView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null
					|| trackInfoShoutcast.length() <= 0) {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.GONE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.GONE);
				}
				if (detailsTextView != null) {
					detailsTextView.setVisibility(View.GONE);
				}
			} else {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.VISIBLE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.VISIBLE);
				}

				if (detailsTextView != null) {
					detailsTextView.setText(trackInfoShoutcast);
					detailsTextView.setVisibility(View.VISIBLE);
				}
			}

			viewToShowOrHide = trackInfoView
					.findViewById(R.id.description_heading);
			viewToShowOrHide2 = trackInfoView
					.findViewById(R.id.description_line);

			detailsTextView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription == null
					|| trackInfoDescription.length() <= 0) {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.GONE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.GONE);
				}
				if (detailsTextView != null) {
					detailsTextView.setVisibility(View.GONE);
				}
			} else {
				if (viewToShowOrHide != null) {
					viewToShowOrHide.setVisibility(View.VISIBLE);
				}
				if (viewToShowOrHide2 != null) {
					viewToShowOrHide2.setVisibility(View.VISIBLE);
				}

				if (detailsTextView != null) {
					detailsTextView
							.setText(trackInfoDescription);
					detailsTextView.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied after layout by posting, and only when a
					// description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {

				// A live stream is queried only if its uri differs from lastBadStreamUrl. Otherwise
				// empty info is shown.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						trackInfoItem = item;

						StreamInfoTask task = new StreamInfoTask(
								new Audio67442TrackListener(this, item));
						metadataTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
					return;
				}

				// Non-live items use a metadata listener: assets are read from the app's asset
				// files, anything else goes through RemoteInfoTask on the url.
				trackInfoItem = item;

				MetadataListener listener = new Audio67442MetadataListener(this, item);

				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(
							listener);
					metadataTask = task;
					try {
						String assetPath = item.url;
						// Asset paths are relative to the playlist folder when it is set. A list
						// still loading has the folder every list is built with.
						String playlistFolder = currentPlaylist != null ? currentPlaylist.folder : Playlist.ASSET_FOLDER;
						// For example, folder "audio" and url "track.mp3" open "audio/track.mp3";
						// a null or empty folder leaves the url as is.
						if (playlistFolder != null
								&& !"".equals(playlistFolder)) {
							assetPath = playlistFolder
									+ "/" + assetPath;
						}

						// openFd throws IOException for a missing asset; the catch clears the task
						// and item and posts the no-metadata runnable.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					} catch (IOException e) {
						e.printStackTrace();

						metadataTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio67442NoMetadataRunnable(this, item));
						}
					}
					return;
				}

				RemoteInfoTask task = new RemoteInfoTask(
						listener);
				metadataTask = task;
				task.execute(new String[] { item.url });
			} else if (handler != null) {
				handler.post(new Audio67442ErrorRunnable(this));
			}
		}
	}

	void hideTrackInfoLoading() {
		metadataTask = null;
	}

	/**
	 * Resets the info dialog's scroll to the top for its next showing.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	void stopTrackInfoLoading() {
		trackInfoItem = null;
	}

	/**
	 * Clears the running fetch and, on the handler's thread, swaps the spinner dialog for the info
	 * dialog filled from the item and the stream info; null or empty info leaves only the title
	 * and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String title;
					String description;
					// Stream info adds the stream title after a blank line, and puts an online or
					// offline line from status plus listener, peak, maximum and bitrate lines into
					// the shoutcast field.
					if (info != null && info != TrackInfo.empty()) {
						String linefeed = System.getProperty("line.separator");

						if (info.getStreamTitle().length() <= 0) {
							title = item.title;
						} else {
							title = item.title + linefeed + linefeed
									+ info.getStreamTitle();
						}

						description = info.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						description += linefeed;
						description += getString(
								R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners);
						description += linefeed;
						description += getString(
								R.string.metadata_peak_listeners,
								info.peakListeners);
						description += linefeed;
						description += getString(
								R.string.metadata_max_listeners,
								info.maxListeners);
						description += linefeed;
						description += getString(
								R.string.metadata_bitrate,
								info.bitrate);
					} else {
						title = item.title;
						description = "";
					}

					Audio67442.this.trackInfoTitle = title;
					Audio67442.this.trackInfoShoutcast = description;
					Audio67442.this.trackInfoArtist = "";
					Audio67442.this.trackInfoAlbum = "";
					Audio67442.this.trackInfoYear = "";

					Audio67442.this.trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					// The flag is set before showDialog so onPrepareDialog fills the sections.
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Cancels an unfinished metadata fetch and drops references before super runs.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int highlightColor) {
		// A color of -1 leaves the controls background unchanged. The view with this id must
		// be a LinearLayout.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// applyColors runs in every case with the given highlight, and -1 falls back to the theme.
		applyColors(highlightColor);
	}

}
