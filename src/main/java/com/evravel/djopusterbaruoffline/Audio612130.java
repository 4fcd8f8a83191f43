/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, while AudioService does the playback and AudioCacheService keeps each track's cache
 * state. onCreate builds the playlist from resource arrays or asks Audio612130_PlaylistManager for
 * a saved one, whose answer arrives as a local broadcast. onStart binds both services and
 * registers the receivers; onServiceConnected hands the playlist to the service and applies any
 * pending auto-play, and onStop undoes all of it. Nearly every method shares the playlist and
 * audioService fields and checks both for null. Long-press entries fetch track info or set a track
 * as a ringtone.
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
 *  Activity that plays the audio tracks of a playlist
 */
public class Audio612130 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs opened with showDialog; onCreateDialog builds each one once and
     * onPrepareDialog fills it on every showing. The progress dialog (3) is shown first while
     * track info is fetched, and the fetch callback removes it and shows the info dialog (2).
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_DIALOG_PROGRESS = 3;

    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background color received from the toolbar swatch and painted onto the music controls bar;
     * it only changes when the swatch reports a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitleText, stored even when the title view is missing. It
     * survives recreation through the saved state, and comparing it with the no_track string
     * decides whether updatePlaybackUi, the Stopped state and the now-playing handler may
     * overwrite or blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds; serviceBound, not this field, tells whether the
     * connection is live. It is null until the first connection, which is why nearly every use is
     * guarded.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and nulls the
     * field, so no receiver is registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds the cache service again only when it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on every cache connection and cancelled in onStop, so only the latest
     * one runs while the screen is visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated each time that dialog is created; onPrepareDialog
     * fills its rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; saved with the instance state, restored after
     * layout in onPrepareDialog, and reset to 0 whenever newly fetched info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six track strings hold what the info dialog displays. A null or empty value hides that
     * row together with its heading and separator; only the title row always stays and falls back
     * to track_has_no_title.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable, so a recreated activity finds it in onCreate, treats track info as pending and
     * asks for a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by the fetch callbacks.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose stats came back null; a later request for the same URL
     * skips the network task and shows empty stats at once. It is written from the fetch callback,
     * which may run off the UI thread, and volatile makes the write visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Audio612130_PlaylistManager must load
     * or expand instead of one built directly here. It controls the reload in onRestart and the
     * save in onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistAdapter clear it after use so it fires once.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;

    /**
     * Set up in onCreate without a null check, so the layout must contain R.id.recycler; many
     * methods then dereference it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu; null before the menu is built and when the refresh entry
     * is removed. startRefreshAnimation puts a spinner on it, or sets startProgressPending while
     * it is still null.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before the menu existed, so onCreateOptionsMenu starts it
     * then. It is saved across recreation, which keeps the spinner of a running refresh.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists, and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel; saved so the
     * dialog is rebuilt after recreation and so onCreate forces a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * hold the same list, or by the manager's current playlist after a load or expansion, so no
     * code should keep its own reference to an earlier instance.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Looked up again on each updatePlaybackUi call and nulled in onStop; handlers that use it
     * directly check it for null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * App label resource used in share texts when nothing else can be shared; filled once in
     * onCreate.
     */
    int appLabelRes = -1;
    /**
     * requestCode and requestArg carry an in-flight sound request across dialogs, the settings
     * screen and the permission prompt: the code 1, 2 or 3 picks ringtone, notification or alarm
     * sound, and the arg is the list position. Both return to -1 when the flow finishes or is
     * cancelled.
     */
    private int requestCode = -1;
    private int requestArg = -1;
    /**
     * Replaced on every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick taps on shuffle or repeat replace the text on screen
     * instead of queuing more toasts.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; this starting value holds until applyThemeColors runs at the end
     * of onCreate. inactiveColor tints shuffle and repeat while they are off, and the indicator
     * updates switch between the two.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, so a bind still in progress is not
     * repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * All five switches start true; they decide which long-press entries appear, and each matching
     * handler checks its switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blink timer applies on its next tick; flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, bound in onStart and by playTrackAt when a play request comes
     * while unbound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service read through serviceRef; get()
            // can yield null, which is why the checks below guard audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redrawn first, so the seek bar, times and buttons reflect the service as soon as it
            // is reachable, before the playlist handling below.
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                startBlinking();
            }
            // Three outcomes: the service already holds the same list, so the activity adopts the
            // service's instance and both share one current index and state; the service has no
            // list or an empty one, so it is given this one; or it holds a different list, which
            // is left untouched. startIndex 0 and setAutoStart(false) keep the handover itself
            // from starting playback.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist != null) && (audioPlaylist.size() != 0)) {
                    if (playlist.isSameList(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over the generic first-track
                // auto-play; both flags are cleared so neither fires again on a later
                // reconnection.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart while cacheBound is false.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then the older per-activity cache file is
            // merged in and deleted, and only then does a CacheSyncTask bring the list in line
            // with the cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio612130_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity through this field from its background thread, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio612130.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache listener is dropped along with the flag.
            cacheListener = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it. Starting from false,
        // the first tick hides the time, the second shows it, and so on; stopBlinking stops the
        // timer and leaves the time visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so the chain ends on its own after a pause or stop, and
     * updatePlaybackUi starts it again. A position of -1 means the service has none and shows as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio612130_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * view is set up before any playlist reaches an adapter, and the saved state is read before
     * the playlist load is chosen, because that choice depends on whether track info was showing
     * or pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio612130_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // set click listeners for the playback controls
        if (playButton == null) {
            // Kept in fields so updatePlayPauseButtons can toggle play and pause without looking
            // them up again.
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
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so item updates skip a full relayout of the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app label as unset.
        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }

        // Ends true when the info dialog was showing or a fetch was pending at save time; the
        // expandable branch below then passes a maximum age of 0 instead of a day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key read here must match the one written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Going through setTrackTitleText stores the text in statusText again and updates the
            // title view if it can be found.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // A recreated screen has already played the requested track.
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            // The extra defaults to -1, so a launch without it plays nothing automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // With the manager service idle, the playlist is either requested from it or built right
        // here; while it is busy loading or expanding, nothing is built and the playlist arrives
        // later through PlaylistManagerReceiver.
        if (!Audio612130_PlaylistManager.isLoadingOrExpanding(this)) {
            // Worked through: with no info dialog showing or pending the maximum age is
            // DAY_IN_MILLIS, 86,400,000 ms, so a saved copy up to one day old is accepted; with
            // the dialog involved 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio612130_track_types, R.array.Audio612130_track_files);
            if (playlistExpandable) {
                // make sure the refresh button shows
                needRefreshAction = true;
                // reload right away while track info is shown or pending, otherwise accept a day old playlist
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with shuffle and repeat modes read from preferences, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistKey = "Audio612130/playlist_1054552_919833_612130";
                builder = builder.withResources(this, R.array.Audio612130_track_files, R.array.Audio612130_track_titles, R.array.Audio612130_track_descriptions, R.array.Audio612130_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation they were already
            // restored from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio612130_track_types, R.array.Audio612130_track_files);
            }

            // A running expansion gets its spinner back; PLAYLIST_EXPANDED or an expansion error
            // stops it.
            if (Audio612130_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * headerTextColor -1 means take the text color of the toolbar theme, and the accent stays as
     * it was when that theme attribute resolves to 0; because -1 is the marker, an opaque white
     * header color is treated as unset. inactiveColor is derived from the accent through the
     * theme. Play, pause, prev, next, title and both times get the accent, while shuffle and
     * repeat start inactive until their indicators are updated.
     */
    private void applyThemeColors(int headerTextColor) {
        if (headerTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, toolbarTheme));
            }
        } else {
            this.accentColor = headerTextColor;
        }
        this.inactiveColor = this.accentColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeById(this, toolbarTheme), this.accentColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(this.accentColor);
        }
    }

    /**
     * Colors the music controls with the toolbar swatch.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int headerTextColor) {
        // A background of -1 leaves the bar's color as it is; the text color is applied in every
        // case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(headerTextColor);
    }

    /**
     * Binds AudioService unless bound or binding, binds the cache service unless bound, and
     * registers the three receivers on the LocalBroadcastManager, so they only receive broadcasts
     * sent inside this app's process. The final updatePlaybackUi shows what is known now;
     * onServiceConnected redraws once the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that another onStart before the connection arrives does
            // not bind a second time.
            serviceBinding = true;

            Intent intent = new Intent("com.evravel.djopusterbaruoffline.audio.action.START", null, this, AudioService.class);
            // The START action and the player type extra travel with the bind request; the
            // connection is then handled by serviceConnection.
            intent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYER_TYPE", 0);
            // Establish a connection with the service
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            // These action names must match the ones AudioServiceReceiver compares against.
            IntentFilter filter = new IntentFilter("com.evravel.djopusterbaruoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.evravel.djopusterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evravel.djopusterbaruoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.evravel.djopusterbaruoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.evravel.djopusterbaruoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.djopusterbaruoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evravel.djopusterbaruoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only an expandable playlist is reconsidered when the screen comes back. If the manager
     * reports EXPANDED the expansion is run again; if it reports SAVED the saved copy is loaded
     * when no older than a day; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // check to see if the playlist is ready to expand
            PlaylistStatus status = Audio612130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * The scroll position is stored here so restoreListPosition can return to it the next time the
     * adapter is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown mirrors onStart: an expandable playlist is saved unless the manager is already
     * saving or expanding, the cache sync is cancelled, both services are unbound and the
     * receivers removed. trackTitleView is nulled so the next updatePlaybackUi takes the title
     * from the service again, and stopRefreshAnimation also clears a parked spinner request.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio612130_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding. Both flags are reset so the next onStart binds
        // again, and its onServiceConnected starts the blinking again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // cleanup control references
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The fetch is cancelled so its callback does not post dialogs to a destroyed activity; the
     * references are cleared before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that this instance is being kept across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The info dialog's scroll offset is taken live from its
     * view only while that dialog is showing; otherwise the key is left out and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands expansion to Audio612130_PlaylistManager. The playlist object travels through the
     * static setCurrentPlaylist with only key, modes and owner set, while the four resource ids,
     * the file name and the save-after-expand flag travel as intent extras. The answer arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast in PlaylistManagerReceiver, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612130_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistKey = "Audio612130/playlist_1054552_919833_612130";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio612130_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612130_track_files);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612130_track_titles);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612130_track_descriptions);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612130_track_types);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.FILENAME", "Audio612130_playlist.json");
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * back to the saved position. It also consumes a pending auto-play once both a playlist and
     * the service exist; with no service yet nothing is consumed and onServiceConnected handles it
     * later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612130));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is loading, or when it
                // is paused on a different list. Example: with the service paused on this same
                // list nothing is played, yet the request is still cleared; with the service
                // playing any list nothing is played either.
                if (audioService.isLoading() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    // Without a first-track request there is nothing to do, and pendingAutoPlay is
                    // left as it is.
                    return;
                }
                boolean isSamePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isLoading() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int layoutPosition) {
        if (layoutPosition < 0) {
            return;
        }

        playTrackAt(layoutPosition);
        Analytics.trackEvent("Audio", "Play", "Audio612130");
    }

    /**
     * Moves the playlist cursor to trackIndex, then asks the service to play that index. The item
     * is fetched through the adapter, and nothing is sent unless both it and the service exist,
     * although the cursor has already moved. recyclerView must be set.
     */
    private void playTrackAt(int trackIndex) {
        // set the index of the playlist item that was selected
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if ((item != null) && (audioService != null)) {
            // The playlist is handed over before the play intent so the index refers to this list
            // and not to whatever list the service held.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // start the service for the track at the given index
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evravel.djopusterbaruoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the title view makes the next updatePlaybackUi take the title from the
            // service.
            trackTitleView = null;

            // While unbound, the same intent is used to bind and the UI is updated in
            // onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Shuffle and repeat modes live in this private preferences file, separate from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.evravel.djopusterbaruoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this playlist, updates the indicator and stores the mode
     * name under REPEAT_MODE. commit writes synchronously, so the value is stored before the toast
     * appears; a null or empty text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on this list and on the service's list, reshuffling on SHUFFLE. The service's
     * list is reshuffled only when it does not hold the same tracks as this list, which was just
     * shuffled above; with no activity list it is always reshuffled. The mode name is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.isSameTracks(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * The preference comes first; since loadSavedRepeatMode falls back to OFF, the chain of
     * playlist, service default and OFF below is used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            repeatMode = (playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getDefaultRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            shuffleMode = (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getDefaultShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return shuffleMode;
    }

    /**
     * A missing entry yields OFF, while a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same rule for shuffle: a missing entry yields SEQUENTIAL, an unknown name throws.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index stored by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its player state name and
     * current index, all in the activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // save the index of the list position
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible, as with an empty list. It is stored as 0.
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with its own icon, or removed when sharing is off.
     * The refresh item is kept only when needRefreshAction is true, and a spinner requested before
     * the menu existed is started now through startProgressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each display of the menu and checks the submenu entries that match the current
     * modes; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int resId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:     resId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:    resId = R.id.repeat_mode_all; break;
                    default:            break;
                }
                MenuItem submenuItem = submenu.findItem(resId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, and the shuffle items, which return false after applying their mode,
     * also reach the superclass. The repeat items do nothing without a playlist and then go to the
     * superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio612130");
                processed = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.share: {
                // With a loaded track the text is the listening_to format around the service's
                // title, unless that title is empty or equals no_track, followed by a space and
                // the URL when the current item is a web link. Without a loaded track the
                // playlist's current item goes through buildNowPlayingText, and an empty result
                // falls back to the app label.
                String listeningTo = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String compositeTitle = audioService.getTitle();
                    if ((compositeTitle != null) && (compositeTitle.length() > 0) && !compositeTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, compositeTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to share, the text names the app instead.
                String shareText = listeningTo.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelRes))
                        : listeningTo;

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }
            default: {
                processed = false;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true if this activity's playlist is the one loaded in the audio service
     */
    private boolean isPlayingThisPlaylist() {
        // False whenever either side is missing; the lists are compared with isSameList rather
        // than by reference.
        return ((audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Each entry carries the action in its group id and the list position in its item id, and
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share; the header is the track title, or a generic title when the item
     * is missing. An invalid position produces an empty menu.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int layoutPosition) {
        if ((playlist != null) && playlist.isValidIndex(layoutPosition)) {
            AudioItem item = playlist.getItem(layoutPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, layoutPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when isPhone holds, and setAudioAsRingtone
            // checks this again.
            if (ringtoneEnabled && isPhone()) {
                contextMenu.add(1, layoutPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, layoutPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, layoutPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, layoutPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position and the group id the action. Groups 11 to 19 act on the
     * audio and cache services, while groups 1 to 4 and 6 come from populateContextMenu; unknown
     * groups and position -1 go to the superclass, and every handled group returns true even when
     * its guard let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int layoutPosition = item.getItemId();
        if (layoutPosition == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Group 11 queues a download that starts playback when done. A play intent for this
            // position, with playlist owner, the manager's action prefix and the title, is wrapped
            // in a PendingIntent, and a second PendingIntent that reloads the saved playlist file
            // rides inside it. Each gets its own request code, so neither matches an existing
            // PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(layoutPosition);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestCode = RequestCodes.nextRequestCode();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.evravel.djopusterbaruoffline.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.evravel.djopusterbaruoffline.extra.TRACK_INDEX", layoutPosition);
                        intent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYLIST_ID", currentPlaylist.ownerName);
                        }
                        intent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio612130_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.evravel.djopusterbaruoffline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio612130_PlaylistManager.createLoadIntent(this, "Audio612130_playlist.json");
                        intent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.nextRequestCode(), loadIntent, 0));
                        // A null PendingIntent shows an error toast and queues nothing.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with the autoplay flag, which
                            // starts the cache service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.evravel.djopusterbaruoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evravel.djopusterbaruoffline.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.evravel.djopusterbaruoffline.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.evravel.djopusterbaruoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio612130");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads a non-live, downloadable item without autoplay, by the same two
            // routes.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(layoutPosition);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.evravel.djopusterbaruoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evravel.djopusterbaruoffline.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.evravel.djopusterbaruoffline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download and needs the cache service to be bound.
            case 13: {
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(layoutPosition);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track at the position.
            case 14: {
                playTrackAt(layoutPosition);
                Analytics.trackEvent("Audio", "Play", "Audio612130");
                break;
            }
            case 15: {
                playTrackAt(layoutPosition);
                Analytics.trackEvent("Audio", "Play", "Audio612130");
                break;
            }
            // Groups 16 and 17 pause or stop, but only when the service holds this list and the
            // position is playable.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isPlayable(layoutPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isPlayable(layoutPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Group 18 rewinds: when the service holds this list it seeks to 0, and in either
            // branch the cached size recorded for the item's path is set to 0 if the cache service
            // is bound. The rows are redrawn only when something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isPlayable(layoutPosition)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getItemPath(layoutPosition), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getItemPath(layoutPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the item's cached file, directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(layoutPosition);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.evravel.djopusterbaruoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.evravel.djopusterbaruoffline.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 6: { // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(layoutPosition);
                    if (audioItem != null) {
                        // Stored before showDialog, because onPrepareDialog for the progress
                        // dialog reads pendingItem to pick and start the fetch.
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // Groups 1 to 3 share one flow: when system settings are writable the storage
            // permission is checked next; otherwise the user is sent to the settings screen first
            // and onActivityResult resumes the flow.
            case 1: { // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(1, layoutPosition);
                        break;
                    }
                    requestWriteSettingsPermission(1, layoutPosition);
                }
                break;
            }
            case 2: { // Notification Sound
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(2, layoutPosition);
                        break;
                    }
                    requestWriteSettingsPermission(2, layoutPosition);
                }
                break;
            }
            case 3: { // Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermission(3, layoutPosition);
                        break;
                    }
                    requestWriteSettingsPermission(3, layoutPosition);
                }
                break;
            }
            // Group 4 shares the item through buildNowPlayingText, with the app label as fallback
            // text; a missing item or playlist shows an error toast instead.
            case 4: { // Share
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(layoutPosition);
                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            String shareText = listeningTo.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelRes))
                                    : listeningTo;

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The parameter shadows the field, so both values are stored first for the asynchronous paths
     * below. Without the permission, either an explanation dialog precedes the system prompt or
     * the prompt appears at once, and the request ends in onRequestPermissionsResult. With the
     * permission already granted, the sound is set immediately and both fields go back to -1.
     */
    private void requestStoragePermission(int requestCode, int arg) {
        this.requestCode = requestCode;
        this.requestArg = arg;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field, which still equals the parameter stored on
                                // entry.
                                ActivityCompat.requestPermissions(Audio612130.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio612130.this.requestCode);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // User canceled --> do nothing
                                Audio612130.this.requestCode = -1;
                                Audio612130.this.requestArg = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio612130.this.requestCode = -1;
                        Audio612130.this.requestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setAudioAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAsRingtone(arg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.requestCode = -1;
        this.requestArg = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or a touch
     * outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 match those passed by requestStoragePermission, and the list position comes
     * from requestArg because the callback carries none. An empty grantResults array, as when the
     * prompt is interrupted, counts as denied. The fields are reset in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // set the selected audio file as the Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(requestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // set the selected audio file as the Notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(requestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // set the selected audio file as the Alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAsRingtone(requestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.requestArg = -1;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50, which onActivityResult matches. The code and arg stay stored until then;
     * cancelling resets both.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        this.requestCode = requestCode;
        this.requestArg = arg;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // User accepted --> show the settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evravel.djopusterbaruoffline"));
                        startActivityForResult(intent, 50);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // User canceled --> do nothing
                        Audio612130.this.requestCode = -1;
                        Audio612130.this.requestArg = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio612130.this.requestCode = -1;
                Audio612130.this.requestArg = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API level M) writing system settings needs no runtime grant, so the
     * check always passes there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from fetch callbacks, possibly off the UI thread, so the dialog work is posted to
     * uiHandler while the pending fields are cleared at once. On the UI thread the progress dialog
     * is removed, the fields are filled from the item and stats, the scroll is reset and the info
     * dialog shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastStats stats) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (uiHandler != null) {
            // run on the UI thread
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * False for null and for the URL that failed last. Example: after a null result for URL U,
     * lastBadHtml is U, so a second request for U shows empty stats without a new fetch, while any
     * other URL is still fetched.
     */
    private boolean hasNewTrackInfoHtml(String res) {
        return (res != null) && !res.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so the progress
     * dialog is removed after each fetch to make the next showing run onPrepareDialog's fetch
     * again. The info dialog gets a freshly inflated view, and both its OK button and a cancel
     * clear showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the
     * dialog when a task is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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
                        }).create();
                break;
            case TRACK_INFO_DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showing. For the info dialog it fills each section from the track fields; for
     * the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each optional section below shows its heading, separator line and text together, or
            // hides all three when its string is null or empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        text.setText(trackTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out and the
                            // content height is known; the offset is restored only when a
                            // description is shown.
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_DIALOG_PROGRESS) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams get stats from the remote task unless this URL failed last time, in
                // which case empty stats are shown at once. A null result records the URL as
                // failed and the dialog then shows the title only.
                if (item.source.isLiveStream()) {
                    if (hasNewTrackInfoHtml(item.url)) {
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoReady(AudioItem trackItem, ShoutcastStats shoutcastStats) {
                                if (shoutcastStats == null) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfoDialog(item, shoutcastStats);
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                        return;
                    }
                    showTrackInfoDialog(item, ShoutcastStats.empty());
                    return;
                }
                // For other items the listener fills the fields on the UI thread from the item the
                // task returns, or from the original when it returns null; the trackShoutcast row
                // stays empty.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReady(final AudioItem trackItem, ShoutcastStats shoutcastStats) {
                        pendingTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                                    AudioItem info = (trackItem != null) ? trackItem : item;
                                    trackTitle = info.title;
                                    trackAlbum = info.album;
                                    trackArtist = info.artist;
                                    trackYear = info.year;
                                    trackShoutcast = "";
                                    trackDescription = info.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Asset items are opened from the app's assets, prefixed with the playlist folder:
                // folder "music" and url "a.mp3" give "music/a.mp3", while a null or empty folder
                // leaves the url alone. playlist is dereferenced here, so it must be set. A
                // failure to open clears the fetch state and posts an error toast.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    pendingTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        String filename = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(getAssets().openFd(filename));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                                    Toast.makeText(Audio612130.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URL by StreamTrackInfoTask.
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                pendingTask = task;
                task.execute(item.url);
                return;
            }
            // Without a pending item, for instance after the fetch finished or was cancelled, only
            // the progress dialog is removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // remove the Progress Dialog without showing the Track Info Dialog
                        removeDialog(TRACK_INFO_DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 comes back from the write-settings screen. If writing is now allowed and a
     * request is still stored, the flow continues with the storage permission; otherwise the
     * stored request is dropped. The superclass is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((this.requestCode != -1) && (this.requestArg != -1)) {
                    requestStoragePermission(this.requestCode, this.requestArg);
                }
            } else {
                this.requestCode = -1;
                this.requestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a TelephonyManager the device counts as a phone; it is not one only when the phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order external storage, playlist, a valid item, not a live stream and, for the
     * ringtone type, a phone; each failure shows a toast, several of them naming the sound type.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAudioAsRingtone(int layoutPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(layoutPosition) ? playlist.getItem(layoutPosition) : null);
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evravel.djopusterbaruoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evravel.djopusterbaruoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evravel.djopusterbaruoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used in this activity are accepted; any other throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Appends whichever of album, artist and year are non-empty, in that order and inside
     * parentheses. Example: title "Song", album "Live", artist "Band" and no year give "Song
     * (Live, Band)"; a title alone stays "Song". A web link adds a space and its URL, and without
     * a title the URL alone is used. The result always goes through the listening_to format, even
     * when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String compositeTitle = audioItem.title;
            if ((compositeTitle != null) && (compositeTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    compositeTitle += " (";
                    if (hasAlbum) {
                        compositeTitle += album;
                        if (hasArtist) {
                            compositeTitle += ", " + artist;
                        }
                        if (hasYear) {
                            compositeTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        compositeTitle += artist;
                        if (hasYear) {
                            compositeTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        compositeTitle += year;
                    }
                    compositeTitle += ")";
                }
                listeningTo = compositeTitle;
                if (audioItem.isWebLink()) {
                    listeningTo = (compositeTitle.length() > 0 ? compositeTitle + " " : compositeTitle) + audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    listeningTo = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Prev and next send service actions when the service holds this list; otherwise
     * they only move the cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.evravel.djopusterbaruoffline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    Analytics.trackEvent("Audio", "Play", "Audio612130");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    // just move the position back and highlight the selection
                    if (playlist != null) {
                        playlist.rewind();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // just move the position forward and highlight the selection
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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

    /**
     * The action view becomes a ProgressBar; before the menu exists the request is parked in
     * startProgressPending and honoured by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressPending = false;
            return;
        }
        startProgressPending = true;
    }

    /**
     * Also clears a parked request, so a rebuilt menu does not start a spinner later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /**
     * Does nothing without a seek bar in the layout. When the service holds this list the bar is
     * enabled, its maximum set to the duration, title, position and total refreshed, the progress
     * chain started while playing, and a listener installed for drags. Otherwise every control is
     * reset, the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // update track title if there's no status text or it shows no track
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        // A status such as an error message shown earlier is kept while the title
                        // view exists; the service title replaces it only in the cases listed
                        // above.
                        setTrackTitleText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // A drag always moves the time label, but reaches the service only
                            // while this list is the one playing.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the saved JSON file, accepting it when not older than maxAgeMillis, and
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.action.LOAD", null, this, Audio612130_PlaylistManager.class);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.FILENAME", "Audio612130_playlist.json");
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static holder, set before the service is started;
     * the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.action.SAVE", null, this, Audio612130_PlaylistManager.class);
        intent.putExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.FILENAME", "Audio612130_playlist.json");
        Audio612130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and the service
     * holds this list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with the accent; the other modes
     * restore the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS shows the plain repeat icon in the
     * accent color, and OFF the same icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The toast is created once with empty text and afterwards only its text changes, so a new
     * message replaces the one on screen.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Found lazily and cached; the cached view is the one the blink timer and stopBlinking toggle.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so comparisons elsewhere follow
     * the intended text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only once the time view has been found, and leaves the time visible so a stop during
     * the hidden phase does not keep it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file it maps to
     * exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * With real stats the title gets a blank line and the current song title appended, and
     * trackShoutcast becomes five lines: online status, current and unique listeners, peak,
     * maximum and bitrate. ShoutcastStats.empty() is compared by reference and handled like null.
     * Artist, album and year are cleared in every case, so those rows are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
        if ((stats != null) && (stats != ShoutcastStats.empty())) {
            String eol = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                trackTitle = item.title + eol + eol + stats.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(eol)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(eol)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Looks the seek bar up again when onStop cleared it, then resets the bar and the time to
     * 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gives the service a newly loaded playlist while keeping playback in place. When the service
     * list is neither the same as the activity's nor the same list as the new one, nothing is
     * handed over. Otherwise the index is taken from the service list when it still points at the
     * playing item, and else searched in the new list by item, then by path. Example: service
     * index -1 and its current item at position 2 of the new list give index 2.
     */
    private void loadSelectedPlaylist(Playlist selectedPlaylist) {
        if ((audioService != null) && (selectedPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureReady();
                if (!audioPlaylist.isSameAs(playlist)) {
                    if (!audioPlaylist.isSameList(selectedPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // find the item the service is playing in the new list
                    if ((currentIndex == -1) || !AudioItem.isSameItem(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = selectedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = selectedPlaylist.indexOfPath(audioItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (selectedPlaylist.isValidIndex(currentIndex)) {
                        selectedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state, so it reports the same state
                // as the list it replaces.
                selectedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(selectedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Called after the service connects and after a playlist load or expansion, so both indicators
     * match the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evravel.djopusterbaruoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evravel.djopusterbaruoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored modes, pass
     * it to the service through loadSelectedPlaylist and redraw the list; LOADED also saves it
     * again and refreshes playback, while EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares against the
                // old list: true when the service has no list or holds the same one, false when no
                // service is known.
                boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio612130_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadSelectedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylistToFile();

                    // A true isSamePlaylist already implies a non-null audioService.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio612130_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadSelectedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evravel.djopusterbaruoffline.Audio612130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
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

    /**
     * Drops every broadcast unless isPlayingThisPlaylist holds, so news about another list, or
     * news arriving before the service or playlist is known, is ignored. STATE_CHANGED drives
     * buttons, title, seek bar and blinking and then redraws the rows; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.evravel.djopusterbaruoffline.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateText = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.STATE");
                // The STATE extra must name a PlayerState constant; valueOf throws for an unknown
                // or missing name.
                switch (AudioService.PlayerState.valueOf(playerStateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title after a stop unless it already reads no_track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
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
                    int seekPos = intent.getIntExtra("com.evravel.djopusterbaruoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                return;
            }
            if ("com.evravel.djopusterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // An empty text becomes no_track; a non-empty one is blanked while the service
                    // is stopped and the title does not already read no_track, matching the
                    // Stopped case above.
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
                return;
            }
            // Of the two remaining actions only ERROR reaches the title, and a missing message
            // leaves the title as it is.
            if (!"com.evravel.djopusterbaruoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evravel.djopusterbaruoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * both services through it from a background thread.
         */
        Audio612130 activity;

        @Override
        protected final void onPostExecute(Boolean update) {
            // Redraws only after a run that changed something and was not cancelled by onStop.
            if (!isCancelled() && update && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist once, checking for cancellation before each item. A pinned entry is
         * unpinned when caching is off or its file is gone, and a downloaded unpinned one is
         * pinned when both hold, or else reset to NONE. With the service known it also starts
         * queued downloads when preload is on and sets play states; without it only pinning is
         * reconciled. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean update = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cache = CachePreferences.isCacheEnabled();
                boolean preload = CachePreferences.isPreloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When this list is not the service's, currentItem is a placeholder;
                    // isCurrentItem then never matters, because each use of it also requires
                    // isPlaylistPlaying.
                    AudioItem currentItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.containsEntry(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (!(cache && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(path, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(path, true);
                                    } else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                // Read from the snapshot fetched before the pinning changes above,
                                // so a state just reset to NONE is still seen as DOWNLOADED here,
                                // which matches neither branch below.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (preload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistPlaying || !isCurrentItem)) {
                                    // Play states left on items that are not this list's current
                                    // item become STOPPED.
                                    activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The current item of this list gets STREAMING, PLAYING or PAUSED from
                            // the service; in any other service state it is left as it is and
                            // counts as no change.
                            if (isPlaylistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(path, CacheItem.CacheState.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // With no service known there are no play states to set, so only pinned and
                    // downloaded entries are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            if (activity.cacheService.containsEntry(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if (cache && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cache && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(path, true);
                                    } else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return update;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
