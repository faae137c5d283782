/*
 * Hosts an audio playlist screen that builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService for playback and a bound AudioCacheService for offline copies.
 * Loading and expanding the playlist is handed to Audio67444_PlaylistManager through startService
 * intents, and the results come back as local broadcasts to PlaylistManagerReceiver, which swaps
 * in the new list and syncs it into the service. Player state, position and now-playing text
 * arrive through AudioServiceReceiver and a one-second progressUpdater loop, which update the seek
 * bar, the time labels and the play/pause buttons. Shuffle and repeat modes are persisted in
 * SharedPreferences and applied to both this screen's list and the service's list. onStart binds
 * both services and registers three receivers, and onStop releases them, so every service call
 * here has to tolerate a null or disconnected service.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter. onClick, onItemClick and onCreateItemContextMenu are
 * therefore the only entry points for user actions on the controls and rows.
 */
@SuppressWarnings({"deprecation", "WeakerAccess"})
public
class Audio67444 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener,
    AudioListAdapter.AudioContextMenuListener
{
    // Request code for the system write-settings screen opened by requestWriteSettingsPermission.
    // onActivityResult matches it to resume the pending ringtone request. It is separate from the
    // permission request codes 1 to 3 used by requestRingtonePermission.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    // Shared by every instance of this screen; isParentReachable asks it whether the parent screen
    // can be navigated to.
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions are ignored. Any other position goes to playTrackAt, which sets the
        // playlist's current index and sends a play intent to the service for that row.
        if (pos < 0) return;
        playTrackAt(pos);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // Each entry is added with the action as its group id and the row position as its item id.
        // onContextItemSelected reads both back, so the two must stay in this order. No menu is
        // built when the playlist is missing or the position is out of range.
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);

            // A null item still gets the ringtone, notification, alarm and share entries under a
            // generic header, but it gets no track-info entry and no download entries.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuItem.TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone radio (hasTelephony).
            // Notification and alarm sounds are offered on any device.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(ContextMenuItem.RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(ContextMenuItem.NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(ContextMenuItem.ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(ContextMenuItem.SHARE, pos, 0, R.string.audio_context_menu_share);
            }

            // Downloadable items get all eight cache and playback entries at once. Whether a copy
            // already exists, or whether the row is the current track, is not checked here; the
            // handlers in onContextItemSelected do those checks.
            if (item != null && item.isDownloadable())
            {
                menu.add(ContextMenuItem.DOWNLOAD, pos, 0, R.string.audio_context_menu_download_and_play);
                menu.add(ContextMenuItem.BACKGROUND_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
                menu.add(ContextMenuItem.CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
                menu.add(ContextMenuItem.PLAY_DOWNLOADED, pos, 0, R.string.audio_context_menu_play);
                menu.add(ContextMenuItem.PAUSE, pos, 0, R.string.audio_context_menu_pause);
                menu.add(ContextMenuItem.STOP, pos, 0, R.string.audio_context_menu_stop);
                menu.add(ContextMenuItem.RESET_PROGRESS, pos, 0, R.string.audio_context_menu_reset_position);
                menu.add(ContextMenuItem.DELETE_CACHED_FILE, pos, 0, R.string.audio_context_menu_delete_cached_copy);
            }
        }
    }

    // Stays -1 until onCreate resolves it through AppNames. It is used for the fallback share text
    // when no track text can be built.
    int appNameId = -1;
    private int toolbarColor;
    // Holds the pending ringtone request (1 ringtone, 2 notification, 3 alarm) and, in
    // pendingTrackIndex, the row it is for. Both survive the rationale dialog, the system settings
    // screen and the runtime permission prompt, and are reset to -1 when the flow finishes, is
    // declined or is cancelled.
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private static String getAnalyticsEventName()
    {
        // Yields "audio_event": the lowercase form of "Audio" followed by the "_event" suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio67444_activity_title);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Refreshed from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // This screen's current list. It is null until it is built in onCreate or delivered by the
    // playlist manager. It may be replaced by the service's own instance in onServiceConnected so
    // that both sides share one current index.
    private Playlist playlist;
    private CacheListenerHost cacheListenerHost;

    // Stored preferences win. loadRepeatMode returns null only when getPrefs returns null, because
    // otherwise the stored name or the default "OFF" is read. So the playlist and service
    // fallbacks run only in that case. Example: with nothing stored, the mode is OFF. A stored
    // name that is not a RepeatMode constant makes valueOf throw.
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    // Same precedence as getRepeatMode. With nothing stored, prefs yield SEQUENTIAL, so the
    // playlist and service fallbacks run only when getPrefs returns null.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    // The latest cache reconciliation task. A new one is started on every refreshPlaylistView and
    // on every cache-service connection, and onStop cancels whichever is held here.
    private CacheSyncTask cacheTask;
    // Reused by showToast, so a quick series of mode changes replaces the text of one toast
    // instead of queueing several.
    private Toast toast = null;
    // Starting tints for the control icons; applyThemeColors overwrites both in onCreate and again
    // when the toolbar swatch arrives.
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    //region Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    // Registered in onStart only while null and set back to null after unregistering in onStop, so
    // there is at most one registration per started period.
    private AudioServiceReceiver audioServiceReceiver;
    // Reacts to the service's state, position, now-playing text and error broadcasts. Every
    // broadcast is ignored unless the service is playing this screen's playlist.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The guard keeps broadcasts about a list started from another screen from overwriting
            // this screen's title, seek bar and buttons.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name a PlayerState constant; valueOf throws
                // on null or on an unknown name.
                switch (AudioService.PlayerState.valueOf(stateText))
                {
                    // Preparing shows the pause button, takes the title from the service and
                    // starts the seek bar and time label from zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideLoadingIndicator();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // A stopped player resets the seek bar and shows the play button. A title
                    // other than the no-track text is cleared to an empty string, while the
                    // no-track text itself is left in place.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideLoadingIndicator();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updateSeekBar reads the duration and position again and restarts
                    // progressUpdater while the player reports playing.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideLoadingIndicator();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Every state change redraws all rows so that per-track play and cache indicators
                // follow the new state. recyclerView is assumed to be set, since onCreate assigns
                // it before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the seek bar and time label to the broadcast position. A missing extra
                // reads as 0. Nothing is updated while seekBar is null, for example after onStop
                // has cleared it.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev442089.app485343.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.NOW_PLAYING_TEXT");

                // A non-empty text is shown as is, except when the service is stopped and the
                // title already shows something other than the no-track text; then the title is
                // cleared. Example: a stopped player sending "Song" while the title reads "Song"
                // clears the title. An empty or missing text shows the no-track string.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev442089.app485343.broadcast.ERROR".equals(action))
            {
                // The error message replaces the track title. A broadcast without a message leaves
                // the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev442089.app485343.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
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
    // Registered for the SetRingtoneService result actions in onStart and unregistered in onStop,
    // in the same way as the other receivers.
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev442089.app485343.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;
    // Handles the playlist manager's outcomes: a loaded list, no saved list, an expanded list and
    // errors. The first three decide whether to replace this screen's list.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This has to be decided before playlist is replaced: it is true when the service
                // holds no list, or holds one matching the current list. Only then is the service
                // handed the new instance below.
                boolean playingThisPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                    {
                        playingThisPlaylist = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist))
                    {
                        playingThisPlaylist = true;
                    }
                }

                // The current modes (preferences first) are copied onto the incoming list, so the
                // list keeps the user's shuffle and repeat choices instead of whatever modes it
                // was stored with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio67444_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already refers to newPlaylist here, so syncServicePlaylist compares
                    // the service's list against the new list when it carries over the current
                    // track index.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is written back through the manager right away;
                    // setCurrentPlaylist in savePlaylist hands it the same instance.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        // audioService is non-null here because playingThisPlaylist can only be
                        // true when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Refreshes the seek bar, time labels and title for the new list. If the
                    // service is paused on this list, the time label starts blinking again.
                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy exists, so the list is rebuilt from the resource arrays.
                // expandPlaylist also shows the refresh progress until PLAYLIST_EXPANDED or an
                // expansion error arrives.
                expandPlaylist();
            }
            else if ("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement steps as PLAYLIST_LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // progress is hidden even when no list came back.
                boolean playingThisPlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                    {
                        playingThisPlaylist = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist))
                    {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio67444_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING stops the
                // refresh progress; other statuses change nothing here.
                String statusText = intent.getStringExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // Give up
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
    //endregion

    private AudioService audioService;
    // serviceBound becomes true once the connection callback runs. bindRequested is true from the
    // bindService call onward, so onStart does not bind twice and onStop unbinds even before the
    // connection arrives.
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // On connect it unwraps the service, refreshes the controls, reconciles this screen's list
    // with the service's list and runs any pending autoplay. On disconnect it only clears
    // serviceBound.
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder. serviceRef.get() can give null, which the checks
            // below tolerate.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that matches ours, this screen
                // adopts the service's instance so both share one current index and state, and the
                // adapter is pointed at it. If the service's list is null or empty, it is given
                // ours. A non-empty list that does not match is left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index passed in the launch intent plays as soon as a list and the
                // service are both present, then resets to -1 so a reconnect does not start it
                // again. refreshPlaylistView consumes it instead when the list arrives after the
                // connection.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so later
            // calls may still reach the disconnected service object.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    // On connect it selects the cache file, calls mergeAndDelete with this screen's own cache file
    // name and starts a CacheSyncTask, so row cache flags match the files on disk as soon as the
    // cache service is available.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio67444_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio67444.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound and the listener host leaves cacheService set, so isCachedFile
            // still consults it.
            cacheBound = false;
            cacheListenerHost = null;
        }
    };

    // Switches for the context-menu actions and the share menu item; each is read before the
    // matching entry is added or the action runs.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOption = true;

    private boolean isCachedFile(String fileName)
    {
        // Returns false without touching the disk when the cache service is missing or the name is
        // null or empty. Otherwise the name is mapped through the cache service's getFilePath and
        // the file's existence decides.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable when the shared navigationHelper reports it for the "material"
        // key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // The dialog view and the track-info fields below are saved in onSaveInstanceState and read
    // back in onCreate, so an open info dialog, its scroll offset or an unfinished lookup survive
    // recreation.
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    MetadataTask loadTask;
    // Volatile, so a write from any thread is seen by the others. isNewUri compares live-stream
    // urls against it before starting a stream lookup.
    volatile String lastBadStreamUrl;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    // Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
    // saved across recreation and compared with the no-track string in several places.
    private String statusText;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Flips on every blinker tick, so the current-time label alternates between visible and
    // invisible.
    private boolean blinkVisible = false;
    private boolean configRetained;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Created on the main thread, so runnables posted by showTrackInfo and the lookup failure
    // paths run where dialogs may be shown.
    private final Handler handler = new Handler();
    private int rotation = -1;
    private int autoPlayTrack = -1;

    // The refresh progress can be requested before the options menu exists. startProgressPending
    // remembers such a request and onCreateOptionsMenu applies it. needRefreshAction decides
    // whether the refresh item stays in the menu at all.
    private MenuItem refreshItem;
    private boolean startProgressPending;
    private boolean needRefreshAction;

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // Taken before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio67444_activity_title);

        //region Music player controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps the id from its layout.
        // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout to colour it.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) controlsStub.setVisibility(View.GONE);
        }

        // Every control found here reports to onClick, which dispatches by view id. Missing
        // controls are skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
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
        //endregion

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) appNameId = AppNames.getNameResId(this);

        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing, or when a lookup item was
        // saved mid-flight. It forces a fresh playlist load below instead of accepting a day-old
        // copy.
        if (state != null)
        {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStreamUrl = state.getString("LastBad7Html");
            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoPending = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Restoring the title immediately avoids a blank title until the service reports.
            if (statusText != null) setTrackTitle(statusText);
            startProgressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing AutoPlayTrack extra gives -1, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent; the
        // running one reports through PlaylistManagerReceiver.
        boolean managerBusy = Audio67444_PlaylistManager.isLoadingOrExpanding(this);

        if (!managerBusy)
        {
            // Whether the list can be expanded is decided from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio67444_track_types,
                R.array.Audio67444_track_files);

            if (playlistExpandable)
            {
                // Keeps the refresh item in the options menu. The maximum age passed below is 24 ×
                // 60 × 60 × 1000 = 86,400,000 ms.
                needRefreshAction = true;

                // Reload immediately while track info is showing or pending, otherwise allow a day old copy
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // A non-expandable list is built here directly from the resource arrays. It
                // carries the same title, expand policy and id (the class name) that
                // expandPlaylist gives its seed list, so lists built either way carry the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.title = "Audio67444/playlist_2";
                builder = builder.fromResources(this, R.array.Audio67444_track_files, R.array.Audio67444_track_titles,
                    R.array.Audio67444_track_descriptions, R.array.Audio67444_track_types);
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes these. A restored state already carries both values
            // from onSaveInstanceState.
            if (state == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio67444_track_types,
                    R.array.Audio67444_track_files);
            }

            // Shows the refresh progress for an expansion that is already running;
            // hideRefreshAction runs when PLAYLIST_EXPANDED or an expansion error arrives.
            if (Audio67444_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is read only when a default display is available; otherwise it stays -1.
        if (display != null) rotation = display.getRotation();

        // Passing -1 makes applyThemeColors take the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Re-read on each start, so a preference change made elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound only when it is neither bound nor already requested; the same
        // flags let onStop unbind exactly once.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev442089.app485343.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.mivorio.dev442089.app485343.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // A receiver is created and registered only while its field is null. onStop nulls it after
        // unregistering, so each started period holds one registration per receiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev442089.app485343.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev442089.app485343.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev442089.app485343.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev442089.app485343.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev442089.app485343.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects, so it uses whatever audioService reference remains
        // from a previous start, or shows the no-track state when there is none.
        updateSeekBar();
    }

    // Walks the playlist off the main thread and makes the cache service's per-track flags and
    // states match the files on disk and the live player. It returns whether anything changed, and
    // onPostExecute then redraws the rows.
    final class CacheSyncTask extends AsyncTask
    {
        Audio67444 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Nothing is reconciled without a list or a bound cache service; the task then returns
            // false and no redraw happens.
            if (playlist != null && activity.cacheService != null)
            {
                // The cache settings are read once per pass, so a settings change takes effect on
                // the next pass.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When another list is playing, nowPlaying is AudioItem.empty(), and the
                    // isSameAs check against it decides which rows count as the playing track.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem nowPlaying = playingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.url;
                        boolean nowPlayingItem = item.isSameAs(nowPlaying);

                        // Only entries the cache service has already loaded are reconciled; other
                        // tracks are skipped.
                        if (activity.cacheService.isLoaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.cached)
                            {
                                // 'Keep offline copy' flag is ON
                                boolean fileExists = cacheEnabled && activity.isCachedFile(uri);
                                if (!fileExists)
                                {
                                    // Reset flag if file deleted
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // 'Keep offline copy' flag is OFF
                                boolean fileExists = cacheEnabled && activity.isCachedFile(uri);
                                if (fileExists)
                                {
                                    // Set flag if item downloaded and offline copy exists
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    // Reset status if file deleted
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The state is read from the cacheItem fetched before the updates
                            // above.
                            CacheItem.CacheState state = cacheItem.state;

                            // Only non-live, downloadable items are started, because a live stream
                            // has no finite file to store.
                            if (autoCache && state == CacheItem.CacheState.QUEUED)
                            {
                                // Queued item: start the download if caching everything is enabled
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.startDownload(item.url);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Not playing this track. Fix state
                                if (!playingThisPlaylist || !nowPlayingItem)
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's state is taken from the live service: playing and
                        // streaming gives STREAMING, playing otherwise gives PLAYING, paused gives
                        // PAUSED. Any other player state skips the row without marking a change.
                        if (playingThisPlaylist && nowPlayingItem)
                        {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }
                            activity.cacheService.setItemStatus(uri, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file-flag checks run; player states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.url;

                        if (activity.cacheService.isLoaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                // 'Keep offline copy' flag is ON
                                boolean fileExists = cacheEnabled && activity.isCachedFile(uri);
                                if (!fileExists)
                                {
                                    // Reset flag if file deleted
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // 'Keep offline copy' flag is OFF
                                boolean fileExists = cacheEnabled && activity.isCachedFile(uri);
                                if (fileExists)
                                {
                                    // Set flag if item downloaded and offline copy exists
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    // Reset status if file deleted
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task (onStop cancels it) and a pass that changed nothing both leave the
            // rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The share item is forced into the action bar with its icon when shareOption is set, and
        // removed otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A progress request made before the
        // menu existed is applied now through showRefreshAction.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked submenu entry follows the current modes: any shuffle mode other than
        // SEQUENTIAL checks "on", and repeat modes other than ONE_TRACK and ALL_TRACKS check
        // "off".
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unprocessed go to super. The shuffle cases apply their mode but leave
        // processed false, so super also sees those items.
        boolean processed = false;

        String text;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item always shows the no-current-track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat choices apply only when a list exists; otherwise processed stays false and
            // super handles the item.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can return to it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.share:
            {
                // Text precedence: the service's now-playing text (unless empty or the no-track
                // string) with a remote item's url appended after a space; otherwise this list's
                // current item through buildNowPlayingText; otherwise a listening_to line with the
                // app name.
                text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (text.length() > 0) text += " ";
                        text += item2.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.stop:
            {
                // Stopping goes through a started-service intent carrying the service's own stop
                // action, so it reaches the running player.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
        }

        if (!processed)
        {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Item id -1 never comes from this screen's context menu, where the item id is always a
        // row position, so such items go to super.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == ContextMenuItem.TRACK_INFO)
        {
            // Only the item is recorded and the progress dialog shown. onPrepareDialog for
            // GETTING_TRACK_INFO starts the actual lookup from pendingItem.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(DialogId.GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // The three sound actions use 1, 2 and 3 as request codes. Without write-settings
            // access the user first goes to the system settings screen, and onActivityResult
            // resumes the request from there.
            case ContextMenuItem.RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings()) requestRingtonePermission(1, itemId);
                    else requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case ContextMenuItem.NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings()) requestRingtonePermission(2, itemId);
                    else requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case ContextMenuItem.ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings()) requestRingtonePermission(3, itemId);
                    else requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            case ContextMenuItem.SHARE:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Uses the same text rules as the current-track share, but for the
                            // long-pressed row instead of the playing track.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppNames.getName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download and play: a PLAY intent for this row is wrapped in a PendingIntent and
            // handed to the cache service, so playback can start once the download ends. It also
            // carries the playlist id, the manager's prefs name, the title and a PendingIntent
            // that reloads the saved list, so the service can play this list even if this screen
            // is gone.
            case ContextMenuItem.DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two request codes from IdGenerator keep the play and load
                        // PendingIntents apart. PendingIntents are matched by request code and
                        // intent, not by extras.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev442089.app485343.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio67444_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev442089.app485343.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio67444_PlaylistManager.createLoadIntent(this, "Audio67444_playlist.json");
                        playIntent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service gets the request directly. Otherwise the same
                            // url and autoplay PendingIntent go to the cache service through a
                            // DOWNLOAD intent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same download request without autoplay; live streams and non-downloadable items are
            // ignored.
            case ContextMenuItem.BACKGROUND_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev442089.app485343.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.startDownload(audioItem.url);
                        }
                    }
                }
                break;
            }
            case ContextMenuItem.CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; without one the action does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Both play actions resolve to playTrackAt, which picks the row's stored source.
            case ContextMenuItem.PLAY_DOWNLOADED:
            case ContextMenuItem.PLAY_STREAMING:
            {
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case ContextMenuItem.PAUSE:
            {
                // Pause and stop act only when this list is playing and the row is its current
                // track; any other row is ignored without a message.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case ContextMenuItem.STOP:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the current track of a playing list, the service seeks to 0 and the stored
            // progress is zeroed. For any other row only the stored progress is zeroed, which
            // needs a bound cache service. Rows are redrawn only if one of these ran.
            case ContextMenuItem.RESET_PROGRESS:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ContextMenuItem.DELETE_CACHED_FILE:
            {
                // Deletes through the bound cache service, or through a DELETE intent to the cache
                // service when it is not bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev442089.app485343.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev442089.app485343.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    // Builds the share line. Examples: title "T", album "A" and year "Y" give "T (A, Y)"; title
    // "T" with artist "R" only gives "T (R)". A remote item then gets a space and its url. An
    // untitled item uses its url alone, with no parenthetical. The result is placed into the
    // listening_to string, and a null item formats an empty string.
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String s = title + " (";
                    if (hasAlbum)
                    {
                        s += album;

                        if (hasArtist)
                        {
                            s += ", " + artist;
                        }

                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        s += artist;

                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        s += year;
                    }
                    s += ")";
                    title = s;
                }

                if (item.isRemote())
                {
                    // In case title is empty don't add space
                    if (title.length() > 0) title += " ";
                    title += item.url;
                }
                nowPlayingText = title;
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0) nowPlayingText = item.url;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private boolean isNewUri(String uri)
    {
        // False for a null url and for the url last recorded as a failing stream. onPrepareDialog
        // then shows the info dialog without a stream lookup.
        return uri != null && !uri.equals(lastBadStreamUrl);
    }

    // Fills the info-dialog fields for a live stream. A stream title "S" gives the item title, a
    // blank line and "S". The status block has five lines: online or offline (non-zero status
    // means online), current and unique listeners, peak, maximum and bitrate. Artist, album and
    // year are cleared so those sections are hidden.
    private void setStreamTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcast;
        // The empty case is recognised by reference to TrackInfo.empty(), not by comparing
        // contents.
        if (info != null && info != TrackInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                ? item.title + separator + separator + info.getStreamTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + separator
                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + separator
                + getString(R.string.metadata_max_listeners, info.maxListeners)
                + separator
                + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Called when a lookup finishes. The lookup state is cleared at once; the dialog work is
    // posted to the main-thread handler, where the progress dialog is removed, the fields are
    // filled and the info dialog opens at the top.
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        loadTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog, so the next showDialog of
                    // GETTING_TRACK_INFO builds a new one.
                    removeDialog(DialogId.GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    isNewUri(item.url);
                }
            });
        }
    }

    // The lookup is over.
    void hideTrackInfoLoading()
    {
        // With loadTask null, cancelling the progress dialog afterwards neither cancels a task nor
        // removes the dialog, because its cancel listener checks loadTask first.
        loadTask = null;
    }

    // The info dialog opens at the top.
    void refreshTrackInfoViews()
    {
        // onPrepareDialog posts a scroll to this offset once a description is shown.
        trackInfoScrollY = 0;
    }

    // No lookup is pending.
    void stopTrackInfoLoading()
    {
        // With pendingItem null, onSaveInstanceState stores no lookup item, so a recreated screen
        // does not restart the lookup.
        pendingItem = null;
    }

    // When the service holds another instance of the same playlist, its current track is carried
    // into newPlaylist before the service switches over. If the service holds a different
    // playlist, the method returns without touching the service. If the service holds no list,
    // newPlaylist is handed over with no index sync.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // The index step is skipped when the service's list is this screen's own instance,
                // since the index is already shared.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's index is kept when its item there is the one the service
                    // reports as current. Otherwise the current item is looked up in newPlaylist,
                    // first by item and then by url. Example: the service list is at index 3, but
                    // the current item sits at 5 in the new list, so the new list's index becomes
                    // 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state, so a list that replaces the service's keeps reporting
                // playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Only an unfinished lookup stores its item; onCreate treats its presence as a reason to
        // reload the playlist immediately.
        if (pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadStreamUrl);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog is showing and its scroll view exists;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads back.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on every pause lets restoreListPosition return to the same row after a stop or
        // recreation.
        saveListPosition();

        configRetained = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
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
        // Cancelling the running lookup keeps its result from reaching a destroyed activity's
        // dialogs.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are reloaded on return. EXPANDED re-runs the expansion, SAVED
        // reloads a copy at most a day old, and other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestarted();

            PlaylistStatus status = Audio67444_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000L);                                                 // 1 day
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved only while the manager is idle, so a save does not overlap one already
        // running or an expansion that will save on its own.
        if (playlistExpandable && !Audio67444_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelling prevents a late pass from redrawing rows while stopped.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bindService must be matched by unbindService even if the connection never
        // arrived, which is why bindRequested counts here too.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so that the next lookups find the views again after a restart.
        titleText = null;
        seekBar = null;
        // Collapses the refresh progress; the menu item reference itself is kept.
        hideRefreshAction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // If the user granted write-settings access, the stored request resumes with the
            // runtime storage permission check. If not, or if nothing was pending, the stored
            // request is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from requestRingtonePermission and map to RingtoneType 1, 2 and 4. A
        // denial or an empty result (an interrupted prompt) sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneType.RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneType.NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneType.ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending request is cleared after any result, including codes handed to super.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int actionModeColor)
    {
        // -1 means no toolbar colour, so the controls keep their background. The action-mode
        // colour still goes to applyThemeColors, where -1 falls back to the theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(actionModeColor);
    }

    // Sets activeColor from the given colour, or from the toolbar theme's foreground when the
    // colour is -1. It then derives inactiveColor from the theme colour and the active one, and
    // tints the controls: buttons and text in the active colour, the shuffle and repeat indicators
    // in the inactive one.
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // When the theme attribute does not resolve, activeColor keeps its previous value.
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeRes));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeRes), activeColor);
        }

        // updateModeIcons later re-tints the indicators by mode, so the inactive tint here is only
        // their starting state.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) track.setTextColor(activeColor);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) time.setTextColor(activeColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView duration = (TextView)findViewById(R.id.time_total);
        if (duration != null) duration.setTextColor(activeColor);
    }

    private boolean hasTelephony()
    {
        // Only a reported PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts as
        // telephony.
        boolean telephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            telephony = false;
        }

        return telephony;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DialogId.TRACK_INFO:
            {
                // The view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing by OK or by cancel both clear showingTrackInfo, so
                            // onSaveInstanceState stops storing the dialog as open.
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
                    .create();
                break;
            }
            case DialogId.GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // A cancel stops the lookup only while loadTask is still set. After a result has
                // arrived, showTrackInfo has already cleared it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (loadTask != null)
                        {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, so the info dialog always reflects the current fields and each
        // show of the progress dialog starts a lookup.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DialogId.TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty title shows the no-title text instead of a blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            textView.setText(trackInfoTitle);
                        }
                    }

                    // Each section's heading, divider and text are shown together when the field
                    // is non-empty and hidden together otherwise; the same pattern repeats for
                    // album, year, trackInfoShoutcast and description.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can be reached. It is only scheduled when a description
                                // is shown.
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DialogId.GETTING_TRACK_INFO:
            {
                // Dispatches by item kind: live streams get StreamInfoTask, asset items get
                // AssetMetadataTask on an opened file descriptor, and everything else gets
                // RemoteInfoTask on the url. Each task reports through a listener that receives
                // this activity and the item.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewUri(item.url))
                        {
                            // Get stream track info
                            pendingItem = item;
                            // The task is stored in loadTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio67444TrackListener(this, item));
                            loadTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            // Already known as a bad page, show the item without stream info
                            showTrackInfo(item, TrackInfo.empty());
                        }
                        break;
                    }

                    pendingItem = item;
                    MetadataListener listener = new Audio67444MetadataListener(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        loadTask = assetTask;
                        try
                        {
                            String assetFile = item.url;
                            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
                            // Assets live under the playlist folder when one is set, and a list
                            // still loading has the folder every list is built with. For example,
                            // folder "f" and uri "a.mp3" open "f/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                            // openFd throws IOException for a missing asset, and for one stored
                            // compressed; the catch below handles both.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            // On failure the lookup state is cleared and a runnable for an item
                            // with no metadata is posted instead.
                            ex.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio67444NoMetadataRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        loadTask = remoteTask;
                        remoteTask.execute(new String[]{item.url});
                    }
                }
                else
                {
                    // No pending item, for example after a recreation that lost it, posts the
                    // error runnable so the progress dialog can be dealt with.
                    if (handler != null)
                    {
                        handler.post(new Audio67444ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    // Updates the seek bar and current-time label from the service, then reposts itself on the
    // seek bar every 1000 ms while the service reports playing. Pausing or stopping therefore ends
    // the loop by itself.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // An unknown position (-1) shows 0:00 on the label.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // The time view is looked up lazily and kept; when it is absent the text is dropped.
    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    // Same lazy lookup as setCurrentTimeText, for the total-duration label.
    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void resetSeekBar()
    {
        // The seek bar is looked up on demand, because onStop clears the cached reference.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private static boolean isExternalStorageMounted()
    {
        // Ringtone setting needs mounted external storage; any other state fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setTrackTitle(String s)
    {
        // statusText is updated before the view lookup, so the saved state and the no-track
        // comparisons follow the newest title even when the title view is missing.
        statusText = s;
        if (titleText == null)
        {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(s);
        }
    }

    private void showRefreshAction()
    {
        // With the menu built, the refresh item's action view is expanded; before that, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the pending flag also cancels a request made before the menu existed.
        startProgressPending = false;
    }

    private void updatePlayPauseButtons(boolean show)
    {
        // The pause button shows only when asked to and when this list is the service's. Example:
        // show true while the service plays another list still shows the play button.
        boolean playing = show && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever both lists exist and match, whether the player is playing, paused or
        // stopped.
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void hideLoadingIndicator()
    {
        // Stopping needs the time view to be known, so that the label can be left visible.
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Each tick applies the current visibility and then flips it, so successive ticks alternate
    // the time label between visible and invisible.
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void updateModeIcons()
    {
        // Both indicators follow the modes from getShuffleMode and getRepeatMode, so preferences
        // take priority over the list's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color;
            // SEQUENTIAL sets the shuffle drawable and the inactive tint. SHUFFLE keeps whatever
            // drawable is set and tints it active.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }
                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color;
            // OFF shows the plain repeat drawable dimmed, ONE_TRACK the repeat-one drawable and
            // ALL_TRACKS the plain drawable, both active. The last setColorFilter call is the one
            // that stays in effect.
            switch (mode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies the mode to this screen's list, shuffling it when the mode is SHUFFLE, then to the
    // service's list. The service's list is not shuffled again when it already has the same order
    // as ours. The mode is saved under PLAYLIST_MODE, and a toast appears only for a non-empty
    // message, so menu choices (null message) stay silent.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // Pushes the mode to the service and to this list, updates the icon and saves it under
    // REPEAT_MODE, where getRepeatMode reads it first.
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            // One toast is created and then reused for later messages.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;

        if (v != null)
        {
            int id = v.getId();

            // Play hands the service this list and asks it to play the list's current index, or
            // index 0 when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev442089.app485343.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only while it plays this list.
                // Otherwise they only move this list's current index and redraw the rows, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                // for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    // Values passed to SetRingtoneService and getRingtoneTypeLabel. ALARM is 4, while the
    // context-menu and permission request code for alarm is 3; onRequestPermissionsResult and
    // requestRingtonePermission convert between the two.
    interface RingtoneType
    {
        int RINGTONE = 1;
        int NOTIFICATION = 2;
        int ALARM = 4;
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 there is no separate write-settings grant, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Stores the request, then asks for confirmation. OK opens the system write-settings screen
    // for this package, and the answer comes back to onActivityResult. Cancel, back or any other
    // button drops the stored request.
    private void requestWriteSettingsPermission(final int type, final int pendingIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = pendingIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev442089.app485343"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // The type (1 to 3) doubles as the permission request code, so onRequestPermissionsResult can
    // tell which sound to set. With storage permission already granted, the sound is set at once
    // and the stored request cleared. Otherwise the runtime prompt comes first, after an
    // explanation when the platform asks for one.
    private void requestRingtonePermission(int type, final int pendingIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = pendingIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain first; the permission is requested if the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionRequest still holds the type here, so it serves
                                // as the request code.
                                ActivityCompat.requestPermissions(Audio67444.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Maps codes 1, 2 and 3 to RingtoneType 1, 2 and 4. Any other code sets nothing and
            // only clears the stored request.
            switch (type)
            {
                case 1:
                {
                    setAsSound(pendingIndex, RingtoneType.RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(pendingIndex, RingtoneType.NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(pendingIndex, RingtoneType.ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Checks, in order, that storage is mounted, that a list exists, that the index is valid, that
    // the item is not a live stream and, for ringtones, that the device has telephony. Each
    // failure shows its own message. Otherwise SetRingtoneService receives the item, the list's
    // folder and the type; its result actions are the ones SetRingtoneReceiver is registered for.
    private void setAsSound(int pendingIndex, int type)
    {
        Intent intent;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(pendingIndex) ? playlist.getItem(pendingIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Can't use streams as ringtones
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneType.RINGTONE)
                    {
                        // Don't set ringtone on devices without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev442089.app485343.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type)
    {
        int resId;

        // Only the three RingtoneType values are accepted. Example: 3, the menu code for alarm,
        // throws IllegalArgumentException instead of giving the alarm label.
        switch (type)
        {
            case Audio67444.RingtoneType.RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case Audio67444.RingtoneType.NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case Audio67444.RingtoneType.ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(resId);
    }

    // Group ids for context-menu entries; onContextItemSelected switches on them, and the item id
    // carries the row position.
    static class ContextMenuItem
    {
        static final int RINGTONE = 1;

        static final int NOTIFICATION_SOUND = 2;

        static final int ALARM_SOUND = 3;

        static final int SHARE = 4;

        static final int TRACK_INFO = 6;

        static final int DOWNLOAD = 11;

        static final int BACKGROUND_DOWNLOAD = 12;

        static final int CANCEL_DOWNLOAD = 13;

        static final int PLAY_DOWNLOADED = 14;

        static final int PLAY_STREAMING = 15;

        static final int PAUSE = 16;

        static final int STOP = 17;

        static final int RESET_PROGRESS = 18;

        static final int DELETE_CACHED_FILE = 19;
    }

    // Ids for showDialog and removeDialog, handled in onCreateDialog and onPrepareDialog.
    interface DialogId
    {
        int TRACK_INFO = 2;
        int GETTING_TRACK_INFO = 3;
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to read the saved list file, accepting a copy no older than maxAge
        // milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.action.LOAD", null,
            this, Audio67444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67444_playlist.json");
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // The manager is first given a seed list with the title, expand policy, modes and id, then
        // asked to fill it from the resource arrays and save it afterwards. The result arrives as
        // PLAYLIST_EXPANDED. The refresh progress is shown until then.
        Intent intent = new Intent("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio67444_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.title = "Audio67444/playlist_2";
        playlistBuilder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio67444_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILES_RES_ID", R.array.Audio67444_track_files);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio67444_track_titles);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio67444_track_descriptions);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio67444_track_types);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67444_playlist.json");
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev442089.app485343.Audio67444.PlaylistManager.action.SAVE", null,
            this, Audio67444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev442089.app485343.PlaylistManager.extra.FILENAME", "Audio67444_playlist.json");
        // The list is handed over before the SAVE intent is sent, so the manager has it when the
        // request arrives.
        Audio67444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView()
    {
        // Points the adapter at the current list, creating the adapter on first use. It then
        // starts a cache reconciliation pass, restores the saved scroll position and runs any
        // pending autoplay.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                playlist, R.layout.audio_list_row_audio67444));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // Autoplay from the launch intent runs only when the service is stopped, or paused on
            // another list; a playing service is never interrupted. Either way the index is
            // consumed. Example: the service is playing another list, so autoPlayTrack is dropped
            // without playing.
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisList = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisList))
                {
                    // Play this list
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // Without a pending autoplay nothing else is done, and autoPlayPending is left
                    // as it was.
                    return;
                }

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisList = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisList))
                {
                    // Play this list
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Get the first completely visible row
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The list's player state name and current index are stored next to the
                        // scroll row, in this activity's private preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing entry scrolls to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    //region Settings
    private SharedPreferences getPrefs()
    {
        // One named preferences file holds the PLAYLIST_MODE and REPEAT_MODE keys for this screen.
        return getSharedPreferences("com.mivorio.dev442089.app485343.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Returns null only when no preferences object is available; otherwise the stored
            // name, or SEQUENTIAL by default, is converted with valueOf.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    //endregion

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base activity; onCreate looks up the music controls and the
        // list inside it.
        setContentView(R.layout.audio_main);
    }

    // Sets the list's current index first, then takes the item from the adapter at the same
    // position. Without an adapter item or a service, nothing is sent to the player. Otherwise the
    // service gets this list and a PLAY intent for the position.
    private void playTrackAt(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(pos) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev442089.app485343.extra.TRACK_INDEX", pos);
            startService(intent);
            // Nulling titleText makes updateSeekBar look the view up again and accept the new
            // track's title.
            titleText = null;
            // If the service is not bound yet, the same intent is used to bind it, and
            // onServiceConnected refreshes the controls once it connects.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    // The seek bar is looked up again on every call. It is enabled only while the service plays
    // this list; then the maximum, position, labels and title come from the service and the
    // progress loop runs while playing. Otherwise every control shows the no-track state and the
    // rows are redrawn.
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or it reads as no-track, so an
                    // error or preparing title is not overwritten on each refresh.
                    if (titleText == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    {
                        String timeText;
                        int position = audioService.getCurrentPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            timeText = TimeFormat.format(position);
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            timeText = "0:00";
                        }
                        setCurrentTimeText(timeText);

                        int duration = audioService.getDuration();
                        // An unknown duration (-1) shows as 0:00.
                        timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                        setTotalTimeText(timeText);
                    }
                    if (audioService.isPlaying())
                    {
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
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this list is playing; the label
                        // still follows the drag in any case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideLoadingIndicator();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
