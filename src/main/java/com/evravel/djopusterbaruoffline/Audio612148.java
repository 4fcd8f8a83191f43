/*
 * Runs a playlist screen for audio tracks: it gets a playlist, shows it in a list, and drives a
 * separately running playback service through intents. onCreate either builds the playlist at once
 * from resource arrays or asks the playlist manager service to load or expand it; the manager
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist, which is
 * then synced into the playback service. onStart binds the playback and cache services and
 * registers the receivers, and onStop saves the playlist and undoes all of that, so these two must
 * stay paired. The fields playlist, audioService and audioCacheService are shared by the lifecycle
 * methods, the service callbacks, the receivers and the background CacheSyncTask, and nearly every
 * use checks them for null first. Track details use two managed dialogs: the progress dialog
 * starts a lookup, and its result is shown in the info dialog.
 */
package com.evravel.djopusterbaruoffline;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter receives this activity for three roles, as item-click listener, context-menu
 * builder and owner, so taps and long presses on rows come back here as positions.
 */
public class Audio612148 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * A single checker is shared by every instance of this screen; isParentReachable asks it with
     * a fixed key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set only by onToolbarSwatchReady, from a background color other than -1, and painted onto
     * the control bar there.
     */
    private int swatchColor;
    /**
     * The text last shown as the track title. setTrackTitle writes it even when the view is
     * missing, it survives recreation through the saved bundle, and several checks compare it with
     * the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected and set to null again in onDestroy. It stays null until the
     * first connection, so each use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards against binding the cache service twice; onServiceDisconnected and onStop clear it.
     */
    private boolean cacheBound;
    /**
     * The bound cache service. When it is null, the context-menu actions fall back to starting the
     * cache service with intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on each cache-service connection, and onStop cancels and drops it, so
     * at most one started from this screen is tracked at a time.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved only while that dialog is
     * showing and is reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * These fields hold what the track-info dialog shows. setTrackInfo or the lookup listener fill
     * them, onPrepareDialog reads them, and they survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending. Dialog 3 reads it to know which item to
     * query, and it is put into the bundle so that a recreated screen restarts the lookup.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * A URL that shouldFetchInfo refuses to query. It is declared volatile, so a read on any
     * thread sees the latest write, and it is carried across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist has to be expanded by the playlist manager.
     * This flag picks the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are ready. It is cleared
     * after one use so that a later rebind does not start playback again.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu exists or when the menu drops that item,
     * and the refresh animation is attached to it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * starts the animation then, and stopRefreshAnimation clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. The OK and cancel handlers clear it, and the saved
     * bundle carries it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's copy of the playlist. The service may hold the same list or another one, and
     * isSameList is what decides which actions go to the service.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app label resource. The share fallbacks then use it.
     */
    int appLabelRes = -1;
    /**
     * The pending ringtone request, kept across the settings page, the rationale dialog and the
     * permission prompt. 1, 2 and 3 mean ringtone, notification sound and alarm sound; -1 means
     * none.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that belongs to pendingRequestCode, or -1 when nothing is pending.
     */
    private int pendingTrack = -1;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast that is created lazily and reused, so a new message replaces the visible one
     * rather than queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint used until applyColors computes one from the theme or from a swatch.
     */
    private int toolbarTextColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when onServiceConnected runs. serviceBinding is set when bindService is called, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the next blink tick will apply to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so the runnables posted
     * to it run on the UI thread. That is why dialog work from lookup listeners goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the AutoPlayTrack extra on first creation, or -1. Whichever of
     * onServiceConnected and refreshAdapter finds both the playlist and the service ready consumes
     * it.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. serviceRef.get() can yield null, and the checks
            // below guard every use of audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title from the newly bound service before the
            // playlist is reconciled.
            updatePlaybackUi();
            // onStop stops the blinking, so a service that is still paused on this playlist has to
            // start it again when the screen comes back.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes. If the service holds a non-empty list that isSameList matches,
                // the activity adopts the service's instance so both share one object. If the
                // service holds no list or an empty one, it receives the activity's list. If it
                // holds a different non-empty list, neither list is touched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // isCacheUpdateEnabled always returns false, so the service is told not to
                        // start on its own.
                        audioService.setAutoStart(isCacheUpdateEnabled());
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheUpdateEnabled());
                }
                // An index from the launching intent wins over autoPlayFirst. Both are cleared
                // afterwards so that a later reconnection does not restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The service's defaults are now reachable, so the mode icons are recomputed.
            // resolveShuffleMode and resolveRepeatMode may fall back to them.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // A cache file is selected first, and then mergeAndDelete is called with this screen's
            // own cache file name. The sync task starts only after both calls, so it reads entries
            // from the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio612148_cache.dat");
            // The task reads the activity through its activity field, which must be set before
            // execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio612148.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener reference is dropped along with the connection.
            cacheListener = null;
        }
    };

    // Toggles the visibility of the current time while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick applies the stored visibility and then inverts it, so the current time
                // shows on one tick and hides on the next.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The -1 still goes to the
                    // seek bar, which clamps progress to its range and so shows 0, and the text is
                    // forced to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself only while the service reports playing, so
                    // the loop ends on pause or stop. updatePlaybackUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // onStop sets seekBar to null, so the next tick after stopping finds no seek
                    // bar and does not reschedule.
                    return;
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared checker, with a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio612148_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; it is expected to call setContentView, so the view lookups
        // below find the audio_main layout.
        super.onCreate(savedInstanceState);

        // Fetched here because onStart and onStop register and unregister all local receivers
        // through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio612148_activity_title);

        // The control bar is inflated from a stub. If inflation yields nothing, the stub is hidden
        // so that no empty space stays behind.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are looked up lazily in the same way updatePlayPauseButtons does, so
        // whichever runs first caches the views.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Every control-bar button, including the shuffle and repeat indicators, routes to
        // onClick, which tells them apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, here and in several later methods, so
        // the layout must contain it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved only once per instance, since it starts as -1.
        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }

        // True when a track-info dialog was showing or a lookup was running before recreation; the
        // playlist load below uses this.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The bundle keys here must match the ones written in onSaveInstanceState, character
            // for character.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                // A restored lookup item alone also counts as pending track info.
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so the control bar has text before the service
            // reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen has already played the requested track.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayFirst = false;

        // If the manager is already loading or expanding, a second request is not started. Only
        // the flags are restored, and the spinner is shown if an expansion is running.
        if (!Audio612148_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and track file resource arrays.
            this.playlistExpandable =
                Playlist.isExpandable(this,
                        R.array.Audio612148_track_types,
                        R.array.Audio612148_track_files);
            if (this.playlistExpandable) {
                // Show the 'refresh playlist' option.
                this.needRefreshAction = true;
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                // When track info was showing, or a fetch was in progress, before recreation, the
                // load asks for a maximum age of 0 instead of one day.
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAgeMillisecs = 0L;
                }
                // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when there
                // is no usable saved file; PlaylistManagerReceiver turns the latter into an
                // expansion.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays. The
                // fixed key names the saved playlist state, and the owner name later travels as
                // the playlist id in the download-and-play intent.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio612148/playlist_1054552_919833_612148";
                expander = expander.withResources(this, R.array.Audio612148_track_files, R.array.Audio612148_track_titles, R.array.Audio612148_track_descriptions, R.array.Audio612148_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the saved preferences first, so the built list starts in the
                // user's last shuffle and repeat modes.
                expander.shuffleMode = this.resolveShuffleMode();
                expander.repeatMode = this.resolveRepeatMode();
                expander.ownerName = this.getClass().getName();
                this.playlist = expander.build();
                // With the list ready at once, the adapter can show it now and may also start
                // auto-play if the service is already bound.
                refreshAdapter();
            }
        } else {
            // On recreation the bundle has already restored these flags, so they are recomputed
            // only on first creation.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio612148_track_types,
                            R.array.Audio612148_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio612148_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet. In that case startRefreshAnimation only records the
                // request and onCreateOptionsMenu replays it.
                startRefreshAnimation();
            }
        }

        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation stays -1 when there is no display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored once here.
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyColors take its colors from the toolbar theme; a later swatch may repaint
        // them.
        applyColors(-1);
    }

    /**
     * Colors the player controls. A value of -1 takes the colors from the toolbar theme.
     */
    private void applyColors(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A theme resource of 0 means the attribute did not resolve, and the previous
            // toolbarTextColor is kept.
            if (themeRes != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, themeRes));
            }
        } else {
            this.toolbarTextColor = foregroundColor;
        }
        // Without a toolbar theme, the inactive color is the same as the text color.
        this.inactiveColor = this.toolbarTextColor;
        // The inactive color is derived from the toolbar theme and the text color just chosen, so
        // it follows a swatch color too.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarTheme), this.toolbarTextColor);
        }
        // Play, pause, previous, next and the text views get the full text color. The shuffle and
        // repeat indicators get the inactive color, and updateShuffleIcon and updateRepeatIcon
        // retint them for the active modes.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, so the control bar keeps its background and
        // only the foreground colors are applied.
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(foregroundColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made on another screen takes effect when returning
        // here.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService while the first connection is still
        // pending. BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.evravel.djopusterbaruoffline.audio.action.START",
                null, this,
                AudioService.class);
            intent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no separate binding flag; only a completed connection sets
        // cacheBound.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is created and registered only when its field is null, and onStop unregisters
        // it and clears the field, so each start and stop pair registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.djopusterbaruoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.evravel.djopusterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evravel.djopusterbaruoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.evravel.djopusterbaruoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.evravel.djopusterbaruoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            // Both ringtone outcomes, success and error, are delivered to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.evravel.djopusterbaruoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evravel.djopusterbaruoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // The playlist manager's action names carry this screen's prefix. The receiver listens
            // for load, not-loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // When the service is not bound yet, this shows the no-track state; onServiceConnected
        // refreshes it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are touched on restart. The manager's stored status picks a
        // new expansion for EXPANDED or a load accepting a file up to one day old for SAVED; other
        // statuses change nothing.
        if (this.playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio612148_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first fully visible row together with the player state, so restoreListScroll
        // can return to that row.
        saveListState();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved before the services are unbound, unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Audio612148_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also interrupts the worker. doInBackground checks isCancelled before each
        // item, and onPostExecute skips the redraw once cancelled.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A connection still binding is unbound too, so the next onStart binds again, and its
        // onServiceConnected starts the blinking again.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // stopBlink works only while timeCurrentView is cached, and it is not cleared here, so the
        // time text is left visible.
        stopBlink();
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // Every receiver registered in onStart is unregistered and nulled here, so onStart creates
        // fresh ones.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes the next updatePlaybackUi take the title from the
        // service again, because a null trackTitleView is one of its conditions for doing so.
        this.trackTitleView = null;
        // A null seekBar also ends the progress updater loop on its next tick.
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before teardown so that a late result does not try to show
        // dialogs on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is pending. onCreate treats its presence as pending info, and
        // the recreated progress dialog restarts the lookup from it in onPrepareDialog.
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise no value is stored, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // The keys written here must match the ones read back in onCreate.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources and save it afterwards.
     */
    private void expandPlaylist() {
        // Built on the application context so that the intent does not hold this activity.
        Intent intent = new Intent("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio612148_PlaylistManager.class);
        // The manager receives a bare playlist through a static setter, with key, modes and owner
        // but no tracks. The track resource ids travel in the extras, and the manager fills the
        // list from them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio612148/playlist_1054552_919833_612148";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.resolveShuffleMode();
        expander.repeatMode = this.resolveRepeatMode();
        expander.ownerName = this.getClass().getName();
        Audio612148_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio612148_track_files);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio612148_track_titles);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio612148_track_descriptions);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio612148_track_types);
        // The same file name as loadPlaylist and savePlaylist, so a later load finds what this
        // expansion saved.
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio612148_playlist.json");
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING status, stops it.
        startRefreshAnimation();
    }

    /**
     * The adapter is created on the first call and only swapped to the new playlist after that.
     * Then the scroll position is restored, and a pending auto-play starts only if the service is
     * already bound; otherwise onServiceConnected picks the request up.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio612148));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                // Java binds && tighter than ||, so this reads isLoading() || (isPaused() &&
                // !samePlaylist). A service that is playing, or that is paused on this same
                // playlist, is never interrupted by auto-play.
                if (this.audioService.isLoading() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayIndex);
                }
                // The index is cleared whether or not a track was started, so one request is tried
                // only once. Example: index 2 with a service playing another list, so neither
                // loading nor paused, starts nothing and is discarded.
                this.autoPlayIndex = -1;
            } else {
                if (!this.autoPlayFirst) {
                    // Returning here leaves autoPlayFirst alone, and it is already false on this
                    // path.
                    return;
                }
                boolean samePlaylist = this.playlist.isSameList(this.audioService.getPlaylist());
                if (this.audioService.isLoading() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored, as is the analytics
        // event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Audio", "Play", "Audio612148");
    }

    /**
     * Moves this screen's playlist to the position, hands that playlist to the service and sends a
     * play intent with the index. The item comes from the adapter, so the position must be valid
     * there, and recyclerView must exist. Nothing is sent while the service is null.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Auto-start is turned off so that only the explicit play intent starts playback.
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this,
                    this.audioService.getClass());
            intent.putExtra("com.evravel.djopusterbaruoffline.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next UI refresh take the title from the
            // service.
            this.trackTitleView = null;
            // A service reference can outlive the binding after onServiceDisconnected. In that
            // case the play intent is also used to bind again, and the UI refresh waits for
            // onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file holds the shuffle and repeat modes, unlike the list position,
        // which getPreferences keeps per activity.
        return getSharedPreferences("com.evravel.djopusterbaruoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service, to this screen's playlist and to the icon, and then
     * stored by its enum name. commit writes synchronously, so the next resolveRepeatMode already
     * reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored with name(), which loadSavedRepeatMode reads back with valueOf, so
                // renaming an enum constant breaks any value saved earlier.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The menu path passes null, so only the indicator button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A shuffle is applied to both copies. The service's copy is reshuffled only when
     * isSameTracks reports false against the activity's playlist, or when there is no activity
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Every SHUFFLE request reshuffles, even when shuffle was already on. SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.isSameTracks(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The saved preference wins. loadSavedRepeatMode returns OFF rather than null when no value
     * was stored, so the playlist, service and OFF fallbacks apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode: saved preference first, then the playlist, the service
     * default, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getDefaultShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws when the stored text names no RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // The default is SEQUENTIAL, and valueOf throws on a stored name that is not a
            // ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * getPreferences(MODE_PRIVATE) is private to this activity. The list returns to the first row
     * saved by saveListState.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The default is row 0 when nothing was saved; the saved index is not checked against
            // the list size before scrolling.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its player state name and
     * current index. commit writes synchronously, because onPause and the refresh action call this
     * just before the screen may go away.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, the result is NO_POSITION and row 0 is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the inflated menu.
        if (this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item so the spinner can be attached to it, and replays
        // an animation request made before the menu existed.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's own three-argument overload, which receives the inflater as well.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleOptions = shuffleItem.getSubMenu();
            if (shuffleOptions != null) {
                MenuItem whichItem;
                // Any mode other than SEQUENTIAL checks the shuffle-on item. This runs each time
                // the menu opens, so it follows changes made with the indicator buttons.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    whichItem = shuffleOptions.findItem(R.id.shuffle_mode_off);
                } else {
                    whichItem = shuffleOptions.findItem(R.id.shuffle_mode_on);
                }
                if (whichItem != null) {
                    whichItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatOptions = repeatItem.getSubMenu();
            if (repeatOptions != null) {
                // OFF and any unlisted repeat mode check the off item.
                int whichOptionId = R.id.repeat_mode_off;
                switch (resolveRepeatMode()) {
                    case ONE_TRACK:
                        whichOptionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        whichOptionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem whichItem = repeatOptions.findItem(whichOptionId);
                if (whichItem != null) {
                    whichItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the adapter's playlist,
                // so the refresh can scroll back to it.
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio612148");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices count as handled only when there is a playlist; otherwise the
                // base class gets the item.
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                message = "";
                // While the service has a track, the message is the listening_to text with its
                // title, unless that title is the no_track text, plus the item URL for web links.
                // Otherwise the message describes this screen's current item, and the app label is
                // the last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = describeItem(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppLabel(this, this.appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            // Shuffle choices are applied but report false, so the base class also receives the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same list as this screen, whether or not anything is
        // playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Sets up the context menu for the specified track.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action, and its item id carries the row position, which
        // onContextItemSelected reads back. Example: a long press on row 5 adds entries whose item
        // id is 5.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs isPhone, while notification and alarm do not.
            if (this.ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 11 to 19 are handled here as well, although populateContextMenu adds only groups
        // 1 to 4 and 6.
        switch (item.getGroupId()) {
            case 1:
                // Set as ringtone.
                if (this.ringtoneEnabled) {
                    // Without write-settings access, a dialog first leads to the system settings
                    // page, and onActivityResult continues into the storage-permission step.
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                // Set as notification sound.
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                // Set as alarm sound.
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4: {
                // Share the track description.
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            // If the description comes out empty, a listening-to message with the
                            // app label is shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppUtils.getAppLabel(this, this.appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Show track information dialog.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.gettingTrackItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the lookup
                        // for gettingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            }
            // Download, then play. A play intent wrapped in a PendingIntent is handed to the cache
            // service and fires when the file is available. Each PendingIntent gets a fresh
            // request code, so two requests do not collapse into one.
            case 11: {
                // Download the track and play it when it is available.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist intentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.evravel.djopusterbaruoffline.audio.action.PLAY",
                            null, this,
                            AudioService.class);
                        playIntent.putExtra("com.evravel.djopusterbaruoffline.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYER_TYPE", 0);
                        if (intentPlaylist != null) {
                            // The owner name set when the playlist was built travels as the
                            // playlist id, and the manager's action prefix and a pending intent to
                            // load the saved playlist file go with it.
                            playIntent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYLIST_ID", intentPlaylist.ownerName);
                        }
                        playIntent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio612148_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.evravel.djopusterbaruoffline.extra.TITLE", trackTitle);
                        }
                        Intent playlistIntent = Audio612148_PlaylistManager.createLoadIntent(this, "Audio612148_playlist.json");
                        playIntent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.nextRequestCode(), playlistIntent, 0));
                        PendingIntent onAvailableIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (onAvailableIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent asks for autoplay and carries the same pending intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.url, false, true, onAvailableIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evravel.djopusterbaruoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evravel.djopusterbaruoffline.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.evravel.djopusterbaruoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evravel.djopusterbaruoffline.extra.AUTOPLAY_INTENT", onAvailableIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio612148");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // The same download as in group 11, but without a play intent and without autoplay.
            case 12: {
                // Download the track to the cache.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.evravel.djopusterbaruoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evravel.djopusterbaruoffline.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.evravel.djopusterbaruoffline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14:
                // Play the track.
                playTrack(itemId);
                Analytics.trackEvent("Audio", "Play", "Audio612148");
                break;
            case 15:
                // Play the track.
                playTrack(itemId);
                Analytics.trackEvent("Audio", "Play", "Audio612148");
                break;
            // Pause and stop act only when the service holds this list and the row is playable, so
            // they never touch another screen's playback.
            case 16:
                // Pause the current track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameList(this.audioService.getPlaylist())
                        && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(),
                        null, this,
                        this.audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameList(this.audioService.getPlaylist())
                        && this.playlist.isPlayable(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(),
                        null, this,
                        this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to the start.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameList(this.audioService.getPlaylist())
                            && this.playlist.isPlayable(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(this.playlist.getItemPath(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setSize(this.playlist.getItemPath(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                // Delete the cached file.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.evravel.djopusterbaruoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evravel.djopusterbaruoffline.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports true, even when its guard skipped the action.
        return true;
    }

    /*
     * Indirectly results in call of onRequestPermissionsResult().
     */
    private void requestWritePermissionAndSet(int requestCode, int track) {
        this.pendingRequestCode = requestCode;
        this.pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first, and only its positive button goes on to the permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button keeps the pending request alive, for the
                            // permission result.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio612148.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }
        // Codes other than 1 to 3 do nothing, but they still clear the pending fields.
        switch (requestCode) {
            case 1:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                              DialogInterface.OnClickListener positiveListener,
                              DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // An empty results array, as from an interrupted request, counts as denied. The pending
        // fields are cleared in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrack = -1;
    }

    /**
     * The positive button opens the system page for changing settings access for this package with
     * request code 50. Any other ending clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int track) {
        this.pendingRequestCode = requestCode;
        this.pendingTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.evravel.djopusterbaruoffline"));
                                startActivityForResult(permissionIntent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23, settings access is granted at install, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void showTrackInfo(final AudioItem item,
                               final ShoutcastStats stats) {
        // The task and item are cleared before the dialogs change, so a cancel or a saved state no
        // longer treats the lookup as pending.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            // Dialog work is posted to the handler on the UI thread, because this may be called
            // from the lookup's callback. The progress dialog is removed, not just dismissed, so
            // the next lookup gets a new one.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private boolean shouldFetchInfo(String uri) {
        // A null URL is never fetched, and neither is the one stored in lastBadHtml.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its children later.
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only has an effect while a task exists. It then cancels the task and
                // removes the dialog, so the next showDialog(3) builds a new one and starts a new
                // lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs on every showDialog. For the info dialog, each optional section's heading,
        // divider and text are shown together when the field is non-empty and hidden together
        // otherwise.
        super.onPrepareDialog(id, dialog);

        TextView infoText;
        View divider, heading;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                infoText = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (infoText != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        infoText.setText(this.trackInfoTitle);
                    } else {
                        infoText.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = (View) this.trackInfoView
                        .findViewById(R.id.artist_heading);
                divider = (View) this.trackInfoView
                        .findViewById(R.id.artist_line);
                infoText = (TextView) this.trackInfoView
                        .findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                heading = (View) this.trackInfoView
                        .findViewById(R.id.album_heading);
                divider = (View) this.trackInfoView
                        .findViewById(R.id.album_line);
                infoText = (TextView) this.trackInfoView
                        .findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                heading = (View) this.trackInfoView
                        .findViewById(R.id.year_heading);
                divider = (View) this.trackInfoView
                        .findViewById(R.id.year_line);
                infoText = (TextView) this.trackInfoView
                        .findViewById(R.id.year_text);
                if (this.trackInfoYear != null
                        && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                heading = (View) this.trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                divider = (View) this.trackInfoView
                        .findViewById(R.id.shoutcast_line);
                infoText = (TextView) this.trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                heading = (View) this.trackInfoView
                        .findViewById(R.id.description_heading);
                divider = (View) this.trackInfoView
                        .findViewById(R.id.description_line);
                infoText = (TextView) this.trackInfoView
                        .findViewById(R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // Restore the scroll position after layout.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are queried for remote statistics unless their URL equals lastBadHtml,
            // in which case empty statistics are shown at once. Asset files and other tracks have
            // their tags read by separate tasks that share one listener.
            final AudioItem trackToQuery = this.gettingTrackItem;
            if (trackToQuery != null) {
                if (trackToQuery.source.isLiveStream()) {
                    if (this.shouldFetchInfo(trackToQuery.url)) {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoListener() {
                            @Override
                            public void onTrackInfoReady(AudioItem trackItem, ShoutcastStats stats) {
                                showTrackInfo(trackToQuery, stats);
                            }
                        });
                        this.trackInfoTask = task;
                        task.execute(trackToQuery.url);
                        return;
                    }
                    this.showTrackInfo(trackToQuery, ShoutcastStats.empty());
                    return;
                }
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReady(AudioItem trackItem, ShoutcastStats stats) {
                        // The tags come from the item the task hands back, or from the queried
                        // item when it hands back null.
                        AudioItem info = trackItem != null ? trackItem : trackToQuery;
                        String title = info.title;
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(3);
                        // Falls back to the queried item's title when the returned title is null
                        // or empty.
                        trackInfoTitle = title != null && title.length() > 0 ? title : trackToQuery.title;
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        // Tag-based info has no stream statistics, so that section is hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackToQuery.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (trackToQuery.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        String file = trackToQuery.url;
                        String folder = this.playlist.folder;
                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and file "a.mp3" give "music/a.mp3", and a null or empty folder leaves
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        // openFd throws an IOException when the asset cannot be opened as a file
                        // descriptor, such as a compressed one. The catch below then clears the
                        // lookup and shows an error toast.
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio612148.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(trackToQuery.url);
                return;
            }
            // With no item to query, as after a restore without one, the progress dialog is
            // removed. The removal is posted so that it runs after the current showDialog call
            // finishes.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. If access was granted, a stored
        // request continues into the storage-permission step; if not, the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrack != -1) {
                    requestWritePermissionAndSet(this.pendingRequestCode, this.pendingTrack);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing manager counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose phone type is PHONE_TYPE_NONE does not count as a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * External storage must be mounted. Live streams are refused. A ringtone also needs a phone.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, a playlist, a valid index, not a live stream,
        // and a phone for the ringtone type. Each failure has its own toast, and success hands the
        // item, folder and type to SetRingtoneService.
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evravel.djopusterbaruoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evravel.djopusterbaruoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evravel.djopusterbaruoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Supplies the sound-type word for the no-storage and live-stream error toasts.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only these three types have labels.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes, so storage mounted read-only counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a title, the optional artist, album and year are appended in brackets, joined by
     * commas. Example: title "Song", artist "A", album "B" gives "Song (A, B)", followed by a
     * space and the URL for web links. Without a title, the URL alone is used. The result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    listeningTo = item.url;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                if (item.isWebLink()) {
                    listeningTo = title + " " + item.url;
                } else {
                    listeningTo = title;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service and starts its current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.evravel.djopusterbaruoffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio612148");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service holds this list, previous and next go to the service. Otherwise
                // only this screen's playlist index moves and the list redraws, and the service is
                // not told.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(),
                            null, this,
                            this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.rewind();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this,
                            this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle goes by the resolved mode, not by how the icon looks.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press cycles OFF, one track, all tracks, OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // If the menu exists, a spinner replaces the refresh icon. If not, the request is recorded
        // for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            // Restoring the plain icon also cancels a request still waiting for the menu.
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, since onStop clears the cached one.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // When the service holds another list or none, the controls are reset to the no-track
            // state, and the list redraws so that no row shows as playing.
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service title replaces the shown one only when the title view was dropped,
                // no title was set, or the no_track text is showing, so a newer now-playing text
                // is not overwritten.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTitle());
                }
                int currentPosition = this.audioService.getPosition();
                if (currentPosition != -1) {
                    this.seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Each call while playing posts another progress tick.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is set on each refresh. User drags seek the service only while it
            // holds this list, but the time text follows the thumb in any case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillisecs. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.action.LOAD",
                null, this,
                Audio612148_PlaylistManager.class);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio612148_playlist.json");
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.action.SAVE",
                null, this,
                Audio612148_PlaylistManager.class);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.FILENAME",
                "Audio612148_playlist.json");
        // The playlist is put into the manager's static slot before the SAVE intent is sent, so it
        // is in place when the manager handles the intent.
        Audio612148_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        // The pause button shows only while playing this screen's list, and exactly one of the two
        // buttons is visible.
        if (isPlaying && isCurrentPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An active mode is tinted with the toolbar text color and an inactive one with the inactive
     * color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // SHUFFLE keeps the current drawable and only changes the tint.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // One track uses the repeat-one drawable; all tracks and off share the repeat drawable
            // and differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Shows a brief message, reusing a single toast.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Cached after the first successful lookup; later calls reuse the view.
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when the view is missing, so the saved state and the later checks
        // still see the text.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void stopBlink() {
        // The time text is made visible again, so stopping never leaves it hidden mid-blink.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and an existing file at the
        // path the service gives for it.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and the SHOUTcast statistics.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
        // With statistics, the stream's song title follows the item title after a blank line, and
        // the statistics text lists online status, current and unique listeners, peak, maximum and
        // bitrate, one per line. Artist, album and year are always blank on this path.
        if (stats != null && stats != ShoutcastStats.empty()) {
            String eol = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(
                    (stats.online != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    eol +
                    getString(R.string.metadata_current_listeners,
                            stats.currentListeners,
                            stats.uniqueListeners) +
                    eol +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                    eol +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) +
                    eol +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int position) {
        // Delegates to TimeFormatter, the same format updatePlaybackUi uses for the time texts.
        return TimeFormatter.format(position);
    }

    private void resetProgress() {
        // The seek bar is looked up only if it is not cached, and the time text is reset even when
        // there is no seek bar.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Hands the new playlist to the service, keeping the position of the track being played.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureReady();
                // ensureReady is called before isSameAs on every sync. The remapping below
                // runs only when the service's playlist no longer matches the activity's current
                // one. If it is not the same list as newPlaylist either, the service is left
                // untouched and nothing is handed over.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // If the service's own index is -1 or points at an item other than the one
                    // playing, the playing item is looked up in the new list, first as an item and
                    // then by its URL. Example: the playing URL sits at row 4 of newPlaylist, so
                    // row 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfPath(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the new list
                // shows the same playing or paused state.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // A service that has no playlist at all also receives the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void updateModeIcons() {
        // Both icons follow the resolved modes, so saved preferences win over the playlist's own
        // fields.
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    private static boolean isCacheUpdateEnabled() {
        // Always false, so each connection and playlist handover turns the service's auto-start
        // off.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evravel.djopusterbaruoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evravel.djopusterbaruoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's replies. A loaded or expanded list replaces this
            // screen's list and is synced to the service, not-loaded starts an expansion, and an
            // error stops the spinner only when expanding failed.
            String action = intent.getAction();
            if ("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is worked out before playlist is replaced, so isSameList compares
                // the service's playlist with the playlist this activity showed before the load. A
                // service that is busy with another playlist is not handed the loaded one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }
                // The modes are resolved while the old playlist is still in place, so any fallback
                // below the saved preferences comes from the old list, and they overwrite whatever
                // modes the loaded file held.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loaded = Audio612148_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list is saved again at once, now carrying the current modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources, and that expansion
                // also saves it.
                expandPlaylist();
                return;
            }
            if ("com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving, because the expansion was asked to
                // save its result itself. The spinner stops even when no playlist came back.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist expanded = Audio612148_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evravel.djopusterbaruoffline.Audio612148.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus, because valueOf throws otherwise.
                // Only ERROR_EXPANDING stops the spinner; save and load errors change nothing
                // here.
                String status = intent.getStringExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds another list or none, so another
            // screen's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.evravel.djopusterbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.STATE");
                // The STATE extra must be present and must name an AudioService.PlayerState. valueOf
                // throws for a missing or unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // When a real title is showing, stopping blanks it; the no_track text is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.evravel.djopusterbaruoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.evravel.djopusterbaruoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                return;
            }
            if ("com.evravel.djopusterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While stopped with a real title already
                // showing, the new text is replaced by a blank.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.evravel.djopusterbaruoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evravel.djopusterbaruoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio612148 activity;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // The Boolean from doInBackground is unboxed here; a cancelled task or a missing list
            // skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and reads the activity's fields directly while the UI may
            // change them.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isPreloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service holds another list, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. A downloaded, unpinned entry is pinned if its file exists
                                // and caching is on, and reset to NONE otherwise. Example: caching
                                // off and DOWNLOADED gives NONE.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The status is taken from the cacheItem fetched above. A queued
                                // entry is downloaded when preloading is on, and a playing or
                                // streaming entry that is not the current item is marked STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked streaming, playing or paused to match the
                            // service. In any other player state it is skipped without counting as
                            // a change.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinning rules apply, and changed is set for each
                    // entry that had its pin or state adjusted.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed into the Boolean that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
