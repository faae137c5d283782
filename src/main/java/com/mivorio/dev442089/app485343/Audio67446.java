/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService and track caching through a bound AudioCacheService. Loading, expanding and saving
 * the playlist are handed to Audio67446_PlaylistManager by intents, and its results come back as
 * local broadcasts that PlaylistManagerReceiver applies by swapping in the new playlist and
 * syncing the service to it. Player broadcasts update the control bar only while the service holds
 * a playlist matching this one. Shuffle and repeat modes are stored in shared preferences and read
 * back through getShuffleMode and getRepeatMode. Services are bound and receivers registered in
 * onStart, then released in onStop.
 */
package com.mivorio.dev442089.app485343;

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

public class Audio67446 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.AudioContextMenuListener
{
	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the shown one. A
	 * missing saved file starts an expansion. An expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so the comparison uses the old
				// playlist. It is true when the service has no playlist yet or holds one matching
				// the old list; in that case the service is moved onto the new list below.
				boolean playingList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap so the user's current repeat and shuffle
				// choice overrides whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio67446_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist carries the service's current track index onto the new playlist
					// before the list view and the save use it.
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Saving right after a load writes the modes just applied back to the playlist
					// file through the manager.
					savePlaylist();
					if(playingList)
					{
						// keep playing from the same playlist
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					// refreshPlaybackUi does not start the blinking time display, so a paused
					// player on this playlist restarts it here.
					if(audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// expand the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// make sure playlist play/repeat modes get kept
				boolean playingList = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Same steps as PLAYLIST_LOADED except that there is no save here, because
				// expandPlaylist asks the manager to save after expanding.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio67446_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if(playingList)
					{
						// keep playing from the same playlist
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}	
				// Runs even when getCurrentPlaylist returns null, so the spinner stops whatever
				// the outcome.
				hideRefreshItem();
			}
			else if ("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define. Only ERROR_EXPANDING has an effect here.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch(ps)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev442089.app485343.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts into the control bar and the list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are dropped unless the service holds a playlist matching this one, so
			// playback started from another list does not overwrite this screen's title or seek
			// bar.
			if(!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.STATE");
				intent.getIntExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException if the STATE extra is missing, and
				// IllegalArgumentException if it names an unknown state.
				switch(AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
						// For a track that is preparing, the pause button is shown and the bar
						// restarts at 0:00 before any position broadcast arrives.
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideLoadingText();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						hideLoadingText();
						// An existing "no track" message is kept; any other title is blanked when
						// playback stops.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						hideLoadingText();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}

				// The adapter is redrawn after every state change so the row icons follow the
				// player.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is applied directly as progress. It is on the same scale as the
					// seek bar's maximum, which refreshPlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.mivorio.dev442089.app485343.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title;
				String nowPlaying = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the "no track" string. While the service is stopped,
				// a title other than "no track" becomes blank; otherwise the broadcast text is
				// shown as is.
				if(nowPlaying == null || nowPlaying.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
						else
						{
							title = nowPlaying;
						}
					}
					else
					{
						title = nowPlaying;
					}
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev442089.app485343.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev442089.app485343.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles the cache service's item states with the files on disk and with the player, off
	 * the main thread. It then redraws the list only if something changed. The activity field must
	 * be set before execute.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// With caching turned off, found is false for every track, so cached flags are
				// cleared and DOWNLOADED items fall back to NONE.
				boolean prefOn = CacheSettings.isEnabled();
				boolean queueOn = CacheSettings.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					// When the service holds another playlist, currentItem is an empty
					// placeholder. isCurrentTrack can then be computed without a null, and the
					// sync checks below keep the player states from being applied.
					boolean sync = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = sync ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked for each track, so cancel(true) from onStop ends the
					// scan early.
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}
						String url = item.url;
						boolean isCurrentTrack = item.isSameAs(currentItem);
						if(activity.audioCacheService.isLoaded(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// refresh state based on current file existence
							if(cacheItem.cached)
							{
								// A cached flag is kept only while the file is still on disk.
								boolean found = prefOn && activity.cachedFileExists(url);
								if(!found)
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED item is marked cached when its file exists and
								// reset to NONE otherwise. Either way, the list is marked changed.
								boolean found = prefOn && activity.cachedFileExists(url);
								if(found)
								{
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// refresh based on the audio service's current state
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are restarted only when auto-download is on, and
							// only for downloadable items that are not live streams.
							if (queueOn && state == CacheItem.CacheState.QUEUED)
							{
								// restart queued downloads
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.startDownload(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sync || !isCurrentTrack))
							{
								// item claims to be playing but is not the current track
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// This runs even for URLs the cache service has not loaded. The current
						// track takes STREAMING, PLAYING or PAUSED from the service, and a stopped
						// service leaves its mark untouched.
						if(sync && isCurrentTrack)
						{
							// update cache item state with current audio service state
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if(activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file-existence checks are made;
					// there is no player state to apply.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
						{
							continue;
						}
						String url = item.url;
						if(activity.audioCacheService.isLoaded(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// refresh state based on current file existence
							if(cacheItem.cached)
							{
								boolean found = prefOn && activity.cachedFileExists(url);
								if(!found)
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean found = prefOn && activity.cachedFileExists(url);
								if(found)
								{
									activity.audioCacheService.setItemFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			// Boxed as a Boolean; onPostExecute casts it back.
			return changed;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task skips the redraw. That includes one cancelled in onStop after the
			// activity's views were released.
			if(!isCancelled())
			{
				boolean changed = (Boolean)result;
				if (changed)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter a = activity.recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Set by both creators of the task before execute; doInBackground reads the activity's
		 * fields through it.
		 */
		Audio67446 activity;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if(position < 0)
		{
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)  
	{  
		// Each entry's group id selects the action and its item id carries the track position;
		// onContextItemSelected switches on the group. Group 15 is never added here, but it is
		// handled together with 14.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);				
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that report a phone type.
			if (ringtoneEnabled && isPhoneAvailable())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}	
			// The download and playback entries are offered only for items that report themselves
			// downloadable.
			if (item != null && item.isDownloadable())
			{
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_copy);
			}
		}
	}  

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio67446_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets the content view to be displayed when this activity is started.
	 */
	@Override
	protected void setContentView()
	{	
		setContentView(R.layout.audio_main);
	}	

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private static final int SETTINGS_WRITE_REQUEST = 50;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// This returns from the system write-settings screen. If access was granted, the stored
		// sound type and track continue into the storage-permission step; for example, ringtone on
		// track 4 resumes as requestPermissionAndSet(1, 4).
		if(requestCode == SETTINGS_WRITE_REQUEST)
		{
			// If WRITE_SETTINGS permission was just enabled...
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingRequestArg != -1)
				{
					requestPermissionAndSet(pendingRequestCode, pendingRequestArg);
				}
			} 
			else
			{
				// Permission wasn't granted
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}	
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Play always hands this playlist to the service and starts at its current
					// index, even when the service was playing another list.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if(playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev)
			{
				// While the service holds this playlist, prev and next are sent to the service.
				// Otherwise only the local selection moves and the list is redrawn, with no
				// playback.
				if(isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			}
			else if(id == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Shuffle toggles between its two modes.
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each.
				switch(mode)
				{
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
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the track position, as set in onCreateItemContextMenu. -1 falls
		// through to the superclass.
		int position = item.getItemId(); // track position in list

		if(position != -1)
		{
			switch (item.getGroupId())
			{
				// The three sound types share one flow. Without write-settings access the user is
				// first sent to grant it; the storage permission is then requested, and setSoundAs
				// runs. The type number doubles as the permission request code.
				case 1: // set as ringtone
				{
					if(ringtoneEnabled)
					{
						if(canWriteSettings())
						{
							requestPermissionAndSet(1, position);
						}
						else
						{
							requestWriteSettingsAndSet(1, position);
						}
					}
				}

				break; 
				case 2: // set as notification sound
				{
					if(notificationSoundEnabled)
					{
						if(canWriteSettings())
						{
							requestPermissionAndSet(2, position);
						}
						else
						{
							requestWriteSettingsAndSet(2, position);
						}
					}
				}

				break;
				case 3: // set as alarm sound
				{
					if(alarmSoundEnabled)
					{
						if(canWriteSettings())
						{
							requestPermissionAndSet(3, position);
						}
						else
						{
							requestWriteSettingsAndSet(3, position);
						}
					}
				}

				break;
				case 4: // share
				{
					if(shareEnabled)
					{
						Intent emailIntent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								// The share text is built from the item's own title, album,
								// artist, year and URL, with the app name as a fallback.
								String message = buildNowPlayingText(audioItem);
								if(message.length() == 0)
								{
									message = getString(R.string.listening_to, AppNames.getName(this, appNameId));
								}
								emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.setType("text/plain");
								emailIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(emailIntent != null)
						{
							startActivity(emailIntent);
						}
					}		
				}

				break;
				case 6: // track info
				{
					if(playlist != null)
					{
						AudioItem entry = playlist.getItem(position);
						if(entry != null)
						{
							// The chosen item is stored before the progress dialog opens, because
							// onPrepareDialog for dialog 3 starts the lookup from
							// gettingTrackInfo.
							gettingTrackInfo = entry;
							showDialog(3);
						}
					}
				}	
				break;
				case 11: // download, then play
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// The PendingIntent below plays this position of this playlist once
							// the download finishes. The two PendingIntents get separate request
							// codes from IdGenerator so they are not matched to each other.
							int requestCode = IdGenerator.next();
							Playlist p = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev442089.app485343.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
							if(p != null)
							{
								playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_MANAGER_PREFIX", Audio67446_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev442089.app485343.extra.TITLE", title);
							}
							// A load intent for the playlist file is wrapped as a second
							// PendingIntent and attached to the play intent under
							// PLAYLIST_LOAD_INTENT.
							Intent loadIntent = Audio67446_PlaylistManager.createLoadIntent(this, "Audio67446_playlist.json");
							playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
							if(pendingIntent != null)
							{
								if(audioCacheService != null)
								{
									// A bound cache service takes the request directly. Otherwise
									// the same request goes to AudioCacheService as a DOWNLOAD
									// intent with autoplay set.
									audioCacheService.download(audioItem.url, false, true, pendingIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
				case 12: // add to cache
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// This adds the track to the cache without playing it, again falling
							// back to an intent when the service is not bound.
							if(audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
				case 13: // remove from cache
				{
					// Cancelling needs a bound cache service; there is no intent fallback here.
					if(playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;
				case 14:
				case 15: // play now
				{
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 16: // pause
				{
					// Pause and stop act only when the chosen row is the service's current track
					// on this playlist. Auto-resume is switched off so the track does not restart
					// on its own.
					if(audioService != null && playlist != null && 
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case 17: // stop
				{
					if(audioService != null && playlist != null && 
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case 18: // rewind
				{
					if(audioService != null && playlist != null)
					{
						boolean cacheChanged = false;
						// On the current track, rewinding seeks the player to 0 and clears its
						// cached progress. Other tracks only have their cached progress cleared,
						// which needs the cache service.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
							}
							cacheChanged = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
							cacheChanged = true;
						}
						if(cacheChanged)
						{
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if(a != null)
							{
								a.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				case 19: // delete from cache
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
				}
				break;
				default:
					// Unknown groups go to the superclass. Every group listed above returns true,
					// even when its checks made it do nothing.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/*
		 * Set up a receiver for local broadcast announcements
		 */
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		/*
		 * Initialize the toolbar
		 */
		setToolbarTitle(R.string.Audio67446_activity_title);

		// The control bar is inflated from its stub before the findViewById calls below, which
		// would otherwise find none of the buttons.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own root id instead of taking one from the
			// stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			// The play and pause buttons are kept in fields and reused by updatePlayPauseButtons.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler; several methods use recyclerView without a null
		// check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(appNameId == -1)
		{
			appNameId = AppNames.getNameResId(this);
		}
		
		// initialize track info strings
		boolean restore = savedInstanceState != null;
		boolean trackInfoPending = false;
		if(restore)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackInfo != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launcher = getIntent();
		if(launcher != null)
		{
			// AutoPlayTrack is a track index to play once the service connects or the list is
			// refreshed; -1 means none.
			autoPlayTrack = launcher.getIntExtra("AutoPlayTrack", -1);
			launcher.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is not already loading, an expandable playlist is loaded from its JSON
		// file. Otherwise the playlist is built straight from the resource arrays.
		if(!Audio67446_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio67446_track_types, R.array.Audio67446_track_files);
			if(playlistIsExpandable)
			{					
				/*
				 * Get / restore the list of audio tracks.
				 * Load from Audio67446_playlist.json file.
				 */
				needRefreshAction = true;
				// maxAge is 0 when track info was showing or pending. Otherwise it is 1000 * 60 *
				// 60 * 24 = 86,400,000 ms, one day. The manager receives it as MAX_AGE_MILLISECS.
				long maxAge = showingTrackInfo || trackInfoPending ? 0 : 1000 * 60 * 60 * 24;

				loadPlaylist(maxAge);
			}
			else
			{
				/*
				 * Initialize the list of audio tracks
				 */
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.title = "Audio67446/playlist_3";
				builder = builder.fromResources(this, R.array.Audio67446_track_files, 
						R.array.Audio67446_track_titles, 
						R.array.Audio67446_track_descriptions,
						R.array.Audio67446_track_types);
				builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The class name is the playlist id, the same one expandPlaylist uses, so both
				// paths give playlists with the same id.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is still busy, so its broadcast will supply the playlist. Only a fresh
			// launch recomputes the expandable flag; a restore keeps the saved flags.
			if(savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio67446_track_types, R.array.Audio67446_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// playlist manager is still expanding a playlist
			if(Audio67446_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		/*
		 * Allow changing device volume control from within the app no matter what is playing.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		/*
		 * Remember the starting screen orientation
		 */
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}	
		// -1 makes applyThemeColors derive the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
			// Dialog 2 shows track info. Both the OK button and cancelling clear showingTrackInfo,
			// so a later save does not reopen it.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{	
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create()
						;
				break;
			// Dialog 3 is the spinner shown while metadata is fetched; onPrepareDialog starts the
			// fetch each time it is shown.
			case 3: // download metadata for single item info
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the lookup task. removeDialog(3) discards the dialog,
						// so the next request builds a fresh one.
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item becomes an always-visible action when enabled and is removed from the
		// menu otherwise.
		if(shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a playlist file is in use. If an expansion started
		// before the menu existed, startProgressWhenReady starts the spinner now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled so it does not call back into the destroyed activity.
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean done = false;

		/*
		* Handle item selection
		*/
		switch (id)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				done = true;
				break;
			case R.id.refresh:
				// re-expand playlist from file
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				done = true;
				break;
			case R.id.share:
				String message = "";
				// Sharing prefers the service's now-playing text, plus the URL of a remote track.
				// Without a current service track, it uses this playlist's current item, and it
				// falls back to the app name.
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.url;
					}
				}
				else
				{
					if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						message = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if(message.length() == 0)
				{
					message = getString(R.string.listening_to, AppNames.getName(this, appNameId));
				}
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(emailIntent);
				done = true;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				done = true;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					done = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					done = true;
				}
				break;
			// The shuffle items leave done false, so the superclass also receives the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				done = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				done = false;
				break;

			default:
				break;
		}

		return done || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// This persists the first fully visible row plus the playlist's player state and index,
		// for restoreListScroll.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			// Each section's heading, divider line and text are shown together when the value is
			// non-empty and hidden together otherwise.
			if(showingTrackInfo && trackInfoView != null)
			{
				// populate track info strings
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView detailsText = (TextView)trackInfoView.findViewById(R.id.artist_text); 
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(detailsText != null)
					{
						detailsText.setText(trackInfoArtist);
						detailsText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(detailsText  != null)
					{
						detailsText.setVisibility(View.GONE);
					}
				}

				// album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.album_text); 
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(detailsText  != null)
					{
						detailsText.setText(trackInfoAlbum);
						detailsText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(detailsText  != null)
					{
						detailsText.setVisibility(View.GONE);
					}
				}

				// year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.year_text); 
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(detailsText  != null)
					{
						detailsText.setText(trackInfoYear);
						detailsText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(detailsText  != null)
					{
						detailsText.setVisibility(View.GONE);
					}
				}

				// shoutcast metadata
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(detailsText  != null)
					{
						detailsText.setText(trackInfoShoutcast);
						detailsText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(detailsText  != null)
					{
						detailsText.setVisibility(View.GONE);
					}
				}

				// description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				detailsText = (TextView)trackInfoView.findViewById(R.id.description_text); 
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if(detailsText  != null)
					{
						detailsText.setText(trackInfoDescription);
						detailsText.setVisibility(View.VISIBLE);
						// scrollTo is posted so it runs after the dialog lays out its text.
						// trackInfoScrollY carries the position saved across recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if(heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if(line != null)
					{
						line.setVisibility(View.GONE);
					}
					if(detailsText  != null)
					{
						detailsText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3)
		{
			final AudioItem item = gettingTrackInfo;
			if(item != null)
			{
				// A live stream is looked up over HTML unless its URL equals lastBadStreamUrl, the last
				// URL whose page could not be read. That case shows the item's own fields without
				// fetching again.
				if(item.type.isLiveStream())
				{
					if(isNewBadHtml(item.url))
					{
						gettingTrackInfo = item;
						TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.url});
					}
					else
					{
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					gettingTrackInfo = item;
					MetadataLoadListener listener = new MetadataLoadListener(this, item);
					// Asset tracks are opened from the APK assets. The playlist folder is used as
					// a prefix, so folder "sounds" and url "a.mp3" open "sounds/a.mp3".
					if(item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;
						try
						{
							String assetName = item.url;
							String assetFolder = playlist.folder;
							if(assetFolder != null && !"".equals(assetFolder))
							{
								assetName = assetFolder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (handler != null)
							{
								// On a failed open, the state is cleared and ShowTrackInfoRunnable
								// is posted, so it runs after this prepare call returns.
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Other tracks are looked up by URL with RemoteInfoTask, which reports
						// back through the same listener type.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						metadataTask = task;
						task.execute(new String[]{item.url});
					}
				}
			}
			else
			{
				// A null item means there is nothing to fetch. The progress dialog is removed in a
				// posted runnable, after this prepare call returns, with an error toast.
				if (handler != null)
				{
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if(shuffle != null)
		{
			SubMenu submenu = shuffle.getSubMenu();
			if(submenu != null)
			{
				// Each time the menu opens, the submenu entry for the current shuffle mode is
				// checked.
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem modeItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if(repeat != null)
		{
			SubMenu submenu = repeat.getSubMenu();
			if(submenu != null)
			{
				// The same is done for repeat, mapping each mode to its submenu item.
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(mode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = submenu.findItem(itemId);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			// Request codes 1, 2 and 3 match the sound types passed by requestPermissionAndSet;
			// the track position comes from pendingRequestArg. An empty result, from a cancelled
			// request, changes nothing.
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAs(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAs(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundAs(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		// The pending request is cleared after every result, including ones passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// While stopped, the playlist may have been expanded or saved in the background. EXPANDED
		// starts expandPlaylist, SAVED reloads the file with a one-day max age, and other statuses
		// are left alone.
		if(playlistIsExpandable)
		{
			AdHelper.onActivityRestarted();	

			// playlist might have been expanding in the background
			PlaylistStatus playlistStatus = Audio67446_PlaylistManager.readStatus(this);

			if(playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 1000 * 60 * 60 * 24;

				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The item being looked up travels as a Parcelable, so onCreate can mark the lookup as
		// pending.
		if(gettingTrackInfo != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// key is absent and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if(scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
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
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bind while one is in flight, including one started by
		// playTrackAt.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev442089.app485343.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in every onStop, so its connection
		// callback runs a fresh CacheRefreshTask each time.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver field is null after onStop, so each receiver is registered once per start.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev442089.app485343.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev442089.app485343.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Until the service connects, this shows the "no track" state; onServiceConnected
		// refreshes it again.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is written back on stop unless the manager is already saving it.
		if(playlistIsExpandable && !Audio67446_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The running cache task is cancelled; its onPostExecute then skips the redraw.
		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if(serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The view references are dropped here. setTrackTitle and refreshPlaybackUi look them up
		// again when needed.
		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor)
	{
		// A background of -1 leaves the control bar color unchanged; the title color is passed
		// through, where -1 means derive it from the theme.
		if(backgroundColor != -1)
		{
			swatchColor = backgroundColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}	

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown by the adapter. Loads, expansions and onServiceConnected replace it, the
	 * last with the service's own instance.
	 */
	private Playlist playlist;
	private CacheListenerHost pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;
	/**
	 * These fields fill dialog 2 and are saved in onSaveInstanceState so the dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Mirrors the last text given to setTrackTitle. Several checks compare it with the "no track"
	 * string.
	 */
	private String statusText;
	private int swatchColor;

	boolean showingTrackInfo;
	MetadataTask metadataTask;
	volatile String lastBadStreamUrl;
	AudioItem gettingTrackInfo;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The code below checks audioService for null after this assignment.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if(audioService != null && isPlayingThisPlaylist())
			{
				if(audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
					startBlink();
				}
			}

			// If the service already holds a non-empty playlist matching this one, the activity
			// adopts that instance so both share one current index. Otherwise the service is given
			// this playlist.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
						if(a != null)
						{
							a.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// A requested autoplay is consumed here, so a later rebind does not start it
				// again.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// Cache state is switched to the shared file, and entries from this screen's own file
			// are merged in, before the refresh task reads them.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio67446_cache.dat");
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio67446.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Builds "title (album, artist, year)" from the non-empty fields, adds the URL for remote
	 * items, and wraps the result in the listening_to string. For example, title "Song", album
	 * "A", artist "B" and no year give "Song (A, B)". An item with no title uses its URL instead.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String title = "";
		if(item != null)
		{
			title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;				
				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if(hasAlbum)
					{
						title += album;
						if(hasArtist)
						{
							title += ", " + artist;
						}
						if(hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						if(hasArtist)
						{
							title += artist;
							if(hasYear)
							{
								title += ", " + year;
							}
						}
						else if(hasYear)
						{
							title += year;
						}
					}
					title += ")";
				}
				if(item.isRemote())
				{
					if(title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
			}
			else
			{
				title = item.url;
				if(title == null || title.length() == 0)
				{
					title = "";
				}
			}
		}
		title = getString(R.string.listening_to, title);
		return title;
	}

	private void syncPlaylist(Playlist newPlaylist)
	{
		// When the service's playlist is a different instance of the same playlist, the service's
		// current track is located in newPlaylist. The player state is copied and the service
		// switched over. A service holding an unrelated playlist is left untouched.
		if(audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if(current != null)
			{
				Playlist.ensureLoaded();
				if(!current.isSameInstance(playlist))
				{
					if(!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// carry the current track over to the new playlist
					int index = current.getCurrentIndex();
					// The old index is kept unless it is -1 or its item differs from the service's
					// current item. In those cases the item is searched in newPlaylist, first as
					// an item and then by URL. For example, if the service is at -1 and the
					// current item's URL sits at row 2, the index becomes 2.
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							index = newPlaylist.indexOf(item);
							if(index == -1)
							{
								index = newPlaylist.indexOfUrl(item.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not valid in newPlaylist leaves its current index as it was.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	
	private void applyThemeColors(int primaryText)
	{
		// For -1, the primary color is the foreground color of the toolbar theme. If that
		// attribute does not resolve, primaryColor keeps its previous value.
		if(primaryText == -1)
		{
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeRes != 0)
			{
				primaryText = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeRes));
				primaryColor = primaryText;
			}
		}
		else
		{
			primaryColor = primaryText;
		}
		// secondaryColor is the theme's inactive variant of the primary color, used for the
		// shuffle and repeat indicators when they are off.
		secondaryColor = primaryColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeRes != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeRes), primaryColor);
		}
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if(buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if(buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		buttonView = (ImageView)findViewById(R.id.prev);
		if(buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.next);
		if(buttonView != null)
		{
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(buttonView != null)
		{
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if(buttonView != null)
		{
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void hideLoadingText()
	{
		// Blinking stops and the time is made visible only once currentTimeView has been looked
		// up.
		if(blinkController != null)
		{
			if(currentTimeView != null)
			{
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void startBlink()
	{
		if(blinkController != null)
		{
			blinkController.start();
		}
	}

	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(final int type)
	{
		int id = 0;

		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private int lastRotation = -1;

	private void expandPlaylist()
	{
		// Use an intent to start playlist expansion so it happens in the background and is unaffected by destruction of this activity
		Intent expandIntent = new Intent("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio67446_PlaylistManager.class);

		// An empty playlist with the same title, id and modes is registered with the manager
		// before the service starts. The PLAYLIST_EXPANDED broadcast later returns the manager's
		// current playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.title = "Audio67446/playlist_3";
		builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist p = builder.build();

		Audio67446_PlaylistManager.setCurrentPlaylist(p);

		expandIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67446_track_files);
		expandIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67446_track_titles);
		expandIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67446_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67446_track_types);
		expandIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67446_playlist.json");
		expandIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshItem();
	}

	/**
	 * The modes live in a named preference file; the list scroll, track index and player state go
	 * to the activity's own getPreferences file.
	 */
	private static final String AUDIO_ACTIVITY_PREFERENCES_NAME = "com.mivorio.dev442089.app485343.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static final String CURRENT_TRACK_INDEX = "currentTrack";
	private static final String CURRENT_UI_STATE = "playerState";
	private static final String LAST_VISIBLE_ITEM_INDEX = "listIndex";

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			// The default is OFF. valueOf throws if the stored name is not a RepeatMode constant.
			String modeName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return mode;
	}

	/**
	 * -1 until onCreate resolves it through AppNames.
	 */
	int appNameId = -1;
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

		// The saved preference wins. The playlist, then the service, then SEQUENTIAL are consulted
		// only when loadSavedShuffleMode returns null, which happens when getPrefs returns null.
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;   
	}

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();

		if(mode == null)
		{
			// Same order as getShuffleMode, with OFF as the last fallback.
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void loadPlaylist(final long maxAgeMillis)
	{
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent loadIntent = new Intent("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.action.LOAD", null, this, Audio67446_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67446_playlist.json");
		loadIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int lastVisibleIndex = prefs.getInt(LAST_VISIBLE_ITEM_INDEX, 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(lastVisibleIndex);
			}
		}
	}
	
	private void saveListState()
	{
		if(layoutManager != null)
		{
			int lastVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), as in an empty list, is stored as 0, so the restore scrolls to the
			// top.
			lastVisibleIndex = lastVisibleIndex == RecyclerView.NO_POSITION ? 0 : lastVisibleIndex;		
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt(LAST_VISIBLE_ITEM_INDEX, lastVisibleIndex);
					if(playlist != null)
					{
						editor.putString(CURRENT_UI_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
		{
			return;
		}

		// The adapter is created once and afterwards only handed the new playlist. Each refresh
		// also runs a new cache reconciliation.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio67446));
		}
		else
		{
			AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
			if(a != null)
			{
				a.setPlaylist(playlist);
			}
		}
		cacheTask = new CacheRefreshTask();
		cacheTask.activity = this;
		cacheTask.execute();
		
		restoreListScroll();
		
		// start the requested track if nothing else is playing
		if(playlist != null && audioService != null)
		{
			// A requested autoplay starts only when the service is stopped, or paused on a
			// different playlist, so it does not interrupt current playback. The request is
			// consumed either way.
			if(autoPlayTrack >= 0)
			{
				boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !sync))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if(autoPlayFirst)
			{
				boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !sync))
				{
					playTrackAt(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	private void playTrackAt(int position)
	{
		if(playlist != null)
		{
			// The index is set before the item is checked, so a position the adapter cannot
			// resolve still moves the selection.
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = a != null ? a.getItem(position) : null;
		if(item == null)
		{
			return;
		}
		if(audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing titleView makes refreshPlaybackUi take the service's now-playing text as
			// the title.
			titleView = null;
			// When the service is not bound yet, the play intent is also used to bind;
			// onServiceConnected then refreshes the UI.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}		
	}
	
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on every call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.hasCurrentTrack())
				{
					// The bar's maximum is the track duration, and positions are set on the same
					// scale. A position of -1 shows 0 and "0:00".
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view has not been looked up yet, or the
					// status is empty or "no track". Text already shown, such as an error message,
					// is kept.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					String timeText;
					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						timeText="0:00";
					}			
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
					setTotalTimeText(timeText);
					if(audioService.isPlaying())
					{
						// progressUpdater then reschedules itself every 1000 ms for as long as the
						// service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service holds this playlist;
						// the time text follows the thumb in either case.
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

				});		
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With no matching service playlist, the whole bar resets to a disabled "no track"
				// state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideLoadingText();
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}	
	}

	private void requestPermissionAndSet(int type, int position)
	{
		// The type and position are stored first because the rationale dialog and
		// onRequestPermissionsResult read them later. The type, 1, 2 or 3, is also the permission
		// request code.
		pendingRequestCode = type;
		pendingRequestArg = position;
		int permCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if(permCheck != PackageManager.PERMISSION_GRANTED)
		{
			//permission not granted, so request it
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				//explain why we need it
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio67446.this, 
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
							}
							break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			}
			else
			{
				//request the permission, and then wait for onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		}
		else
		{
			//previously-granted permission
			switch(type)
			{
				case 1:
					// With the permission already granted, the sound is set at once and the
					// pending request is cleared.
					setSoundAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}
	
	private void requestWriteSettingsAndSet(int type, int position)
	{
		pendingRequestCode = type;
		pendingRequestArg = position;
		// OK opens the system screen for this package, and onActivityResult continues with
		// SETTINGS_WRITE_REQUEST. Cancel or dismissing clears the pending request.
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Navigate user to the app's settings so they can allow writing system settings
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev442089.app485343"));
							startActivityForResult(intent, SETTINGS_WRITE_REQUEST);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;	
					}
				}
			}, 
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				
			});
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	
	private void setSoundAs(final int position, final int type)
	{       
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and a phone for ringtones. Each failure shows a toast and stops. SetRingtoneService then
		// receives the item, folder and type.
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null)
			{
				if(item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void fillTrackInfo(final AudioItem item, final TrackInfo result)
	{
		String shoutcast;
		// A result that is the TrackInfo.empty() instance is treated like no result: only the
		// item's own title and description are shown.
		if(result != null && result != TrackInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			// When the stream reports a title, it goes under the item title after a blank line,
			// for example "Song", then an empty line, then "Now". A nonzero status shows as
			// online.
			trackInfoTitle = result.getStreamTitle().length() > 0 ? item.title + newline + newline + result.getStreamTitle() : item.title;
			
			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + 
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline + 
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared, so onPrepareDialog hides those sections for stream
		// results.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	void showTrackInfo(final AudioItem item, final TrackInfo result)
	{
		// This can be called from lookup callbacks. The dialog work is posted to the handler,
		// created with the activity, so it runs on that thread.
		metadataTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/** The lookup is over. */
	void hideTrackInfoLoading()
	{
		metadataTask = null;
	}

	/** The info dialog opens at the top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/** No lookup is pending. */
	void stopTrackInfoLoading()
	{
		gettingTrackInfo = null;
	}

	private boolean cachedFileExists(final String url)
	{
		// False for a missing or empty URL or an unbound cache service, so callers treat the
		// file as absent.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getFilePath(url)).exists();
	}
	
	/**
	 * True for any non-null URL other than lastBadStreamUrl; while that field is null, every
	 * non-null URL counts.
	 */
	private boolean isNewBadHtml(final String url)
	{
		return url != null && !url.equals(lastBadStreamUrl);
	}
	
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		// The activity's playlist is set and reshuffled first. The service's playlist is
		// reshuffled only when its order differs from this one, so a shared instance is not
		// shuffled twice.
		Playlist p = playlist;
		if(p != null)
		{
			p.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				p.shuffle();	
			}
		}
		p = null;
		if(audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if(p != null)
		{
			p.shuffleMode = mode;
			// when not using the same playlist, randomize it now
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if((playlist != null ? !p.hasSameOrder(playlist) : true))
				p.shuffle();		
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// The choice is persisted, so getShuffleMode returns it from the preferences on
				// later reads.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		// The service, the playlist and the preferences all get the new repeat mode, so any of
		// them can be read back consistently.
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	private void updateRepeatIcon(final Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			int color = secondaryColor;
			// ALL_TRACKS and ONE_TRACK end tinted with primaryColor, and OFF with secondaryColor.
			// The default branch applies its own tint and returns early.
			switch(mode)
			{
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * -1 means no sound-setting request is waiting for a permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	
	private void updateShuffleIcon(final Playlist.ShuffleMode mode)
	{				
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicator != null)
		{
			int color;
			switch(mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				// SHUFFLE keeps the current drawable and only changes its tint to primaryColor.
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view is missing, so it is saved and compared later.
		statusText = text;
		if(titleView == null)
		{
			titleView =  (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(text);
		}
	}
	
	private boolean retainingInstance;
	/**
	 * Each tick flips the current-time view between visible and invisible; blinkVisible holds the
	 * state for the next flip.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable(){
	
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	
	private boolean blinkVisible = false;
	
	private void setCurrentTimeText(final String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(final String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{  
		// The play button shows whenever the service is not playing, or holds another playlist,
		// and the pause button shows otherwise, so only one of them is visible.
		boolean serviceStopped = !isPlaying || !isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(serviceStopped)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			else
			{
				playButton.setVisibility(View.GONE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(serviceStopped)
			{
				pauseButton.setVisibility(View.GONE);
			}
			else
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// One Toast is created and reused, so repeated mode changes replace its text rather
			// than stacking new toasts.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 there is no separate write-settings permission, so access is assumed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private boolean isPhoneAvailable()
	{
		// True when no TelephonyManager is available; false only for PHONE_TYPE_NONE.
		boolean phoneAvailable = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null)
		{
			int phoneType = tm.getPhoneType();			
			phoneAvailable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return phoneAvailable;
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean playlistIsExpandable;
	private boolean autoPlayFirst;
	private PlayerType playerType = PlayerType.STREAM;
	private int autoPlayTrack = -1;
	private Audio67446.CacheRefreshTask cacheTask;

	/**
	 * serviceBound is set on connection; serviceBinding covers the time between bindService and
	 * that callback. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	
	private static boolean sessionFlag = true;
	private static MivorioActivity.NavigationHelper parentResolver = new MivorioActivity.NavigationHelper();
	
	private void showRefreshItem()
	{
		boolean needStartProgress = true;
		// Without a menu item yet, the request is remembered in startProgressWhenReady, and
		// onCreateOptionsMenu starts the spinner later.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needStartProgress = false;
		}
		else
		{
			needStartProgress = true;
		}
		startProgressWhenReady = needStartProgress;
	}
	
	private void hideRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev442089.app485343.Audio67446.PlaylistManager.action.SAVE", null, this, Audio67446_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67446_playlist.json");
		// The intent carries only the filename, so the playlist is handed to the manager through
		// setCurrentPlaylist first.
		Audio67446_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service holds a playlist matching this one, whether or not it is
		// playing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	private final Handler handler = new Handler();
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				// A local copy is used because onStop can null the field between ticks, which ends
				// the loop.
				SeekBar seeker = seekBar;
				if(seeker != null)
				{
					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seeker.setProgress(position);
						String positionText = TimeFormat.format(position);
						setCurrentTimeText(positionText);
					}
					else
					{
						seeker.setProgress(position);
						String positionText = "0:00";
						setCurrentTimeText(positionText);
					}

					// Rescheduling stops as soon as the service is no longer playing.
					if(audioService.isPlaying())
					{
						seeker.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelHandler);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
