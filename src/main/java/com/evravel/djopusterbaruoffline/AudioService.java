/*
 * Drives one MediaPlayer at a time for the current playlist and keeps bound screens in step with
 * it. Start commands arrive on the main thread. Play either starts a track through playTrack,
 * which builds a fresh player and prepares it asynchronously, or fires a load intent and waits. In
 * the second case a playlist manager later calls onPlaylistLoaded, whose list is posted back to
 * the main thread and started by takePlaylist. The player callbacks then start, advance or fail,
 * and every change passes through setState, which mirrors it into the playlist, switches
 * foreground mode and broadcasts it.
 */
package com.evravel.djopusterbaruoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Service that plays the tracks of a playlist with MediaPlayer: an asset under the playlist's
 * folder, a file that the audio cache holds, or the track's url. The audio screens bind to it and
 * start it with the play, pause, stop, next and prev actions; it reports its state, title, seek
 * position and errors to them as local broadcasts, and plays in the foreground with a
 * notification.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener {

    /**
     * Stopped means the player is released or was never made; Preparing runs from playTrack until
     * onPrepared; only Playing and Paused hold a prepared player that position, duration and seek
     * may query.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * onStartCommand handles play, pause, stop, next and prev; an intent with ACTION_START matches
     * none of them, so it only starts the service.
     */
    public static final String ACTION_START = "com.evravel.djopusterbaruoffline.audio.action.START";
    public static final String ACTION_PLAY = "com.evravel.djopusterbaruoffline.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.evravel.djopusterbaruoffline.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.evravel.djopusterbaruoffline.audio.action.STOP";
    public static final String ACTION_NEXT = "com.evravel.djopusterbaruoffline.audio.action.NEXT";
    public static final String ACTION_PREV = "com.evravel.djopusterbaruoffline.audio.action.PREV";

    /**
     * Prefix shared by the extras read from start intents and the extras put on outgoing
     * broadcasts.
     */
    private static final String EXTRA = "com.evravel.djopusterbaruoffline.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    public static final String EXTRA_TITLE = EXTRA + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA + "STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    private static final String BROADCAST = "com.evravel.djopusterbaruoffline.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /**
     * The cache file that both audio screens select in the cache service; its map tells where a
     * downloaded track is.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The running service, for the playlist managers' static calls.
     */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /**
     * The track that a playlist handed in by onPlaylistLoaded starts at, while auto start is set.
     */
    public int startIndex;
    /**
     * Set while a playlist load fired by play is awaited; takePlaylist clears it when the awaited
     * list arrives, and a cancelled load intent clears it at once.
     */
    private boolean autoStart;
    /**
     * ownerName the awaited list must carry; null accepts the first list that arrives.
     */
    private String pendingOwner;
    /**
     * Title sent with the play intent, reported by getTitle until playTrack clears it.
     */
    private String pendingTitle;

    /**
     * The list being played: its current index is the track, and its playerState is kept equal to
     * state.
     */
    private Playlist playlist;
    /**
     * Stays set after a stop, which is why hasTrack also checks state.
     */
    private AudioItem currentItem;
    /**
     * A new player is made for each track; callbacks compare their MediaPlayer with this field so
     * events from a released one are ignored.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    /**
     * Taken from the latest play intent and echoed on every state broadcast.
     */
    private int playerType;
    private Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
    /**
     * Nothing in this class changes it from SEQUENTIAL; it is only read through its getter.
     */
    private Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    private LocalBroadcastManager broadcastManager;
    /**
     * handOver posts here, so lists built on a manager's worker thread reach takePlaylist on the
     * main thread, where the start commands also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Makes this instance the target of the static playlist calls; the weak reference does not
        // keep a destroyed service alive.
        running = new WeakReference<AudioService>(this);
        // Channels exist only from Android O; IMPORTANCE_LOW keeps the player notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing runs.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Only PLAY updates the player type; a missing extra keeps the previous value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // changeTrack runs only when the playlist reports that it moved; with no playlist the
            // command is ignored.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        } else if (ACTION_PREV.equals(action)) {
            if ((playlist != null) && playlist.rewind()) {
                changeTrack();
            }
        }
        // If the process is killed, the service is not recreated until another start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the decoder and the player's wake lock even when no stop came
        // first.
        releasePlayer();
        // A newer instance may already have replaced the reference; only this instance's own entry
        // is cleared.
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * Plays the TRACK_INDEX track of the playlist, or resumes it when it is the paused one. When
     * the service lacks the sender's playlist, the PLAYLIST_LOAD_INTENT loads it and the track
     * starts once the playlist manager hands the list in.
     */
    private void play(Intent intent) {
        // Without TRACK_INDEX the current track is used, and it is 0 when no list is held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
        String owner = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The load path needs a load intent and either no held list or an intent naming another
        // owner; a null owner with a held list falls through to the held list.
        if ((loadIntent != null) && ((playlist == null) || ((owner != null) && !owner.equals(playlist.ownerName)))) {
            // takePlaylist matches the arriving list against these values and starts it.
            startIndex = index;
            autoStart = true;
            pendingOwner = owner;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            try {
                // The list comes back later through onPlaylistLoaded or onPlaylistExpanded.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
            return;
        }
        // A new track starts when the index differs or the player is stopped; the same track
        // resumes only when paused. A playing or preparing one is left alone, so play for track 2
        // while track 2 plays does nothing.
        if ((playlist == null) || (index != playlist.getCurrentIndex()) || (state == PlayerState.Stopped)) {
            playTrack(index);
        } else if (state == PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause() {
        // A preparing track cannot be paused; onPrepared still starts it.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // The guard avoids a second Stopped broadcast when the player is already stopped.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
        // stopSelf ends the started state only; while screens stay bound, the instance and its
        // playlist live on.
        stopSelf();
    }

    /**
     * After next or prev: plays the new current track unless the player is stopped.
     */
    private void changeTrack() {
        // When stopped, only the new index is announced; the next play then starts it because
        // state is Stopped.
        if (state == PlayerState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void playTrack(int index) {
        // An index out of range leaves the old player and state untouched.
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }
        // Released first, so callbacks from the old player no longer match the player field.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // From here on getTitle uses the item's own title.
        pendingTitle = null;
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());

        // Comes after currentItem and pendingTitle change, so the notification and both broadcasts
        // carry the new track's title.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
        try {
            // Sources are tried in order: an asset, then a cached download, then the url itself,
            // which marks the track as streaming.
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder music and url a.mp3 give music/a.mp3; a null or empty folder
                // uses the url as it is.
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + currentItem.url : currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                // An asset can sit inside the package at an offset, so the start and length limit
                // what the player reads.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String cachedFile = getCachedFile(currentItem.url);
                if (cachedFile != null) {
                    player.setDataSource(cachedFile);
                } else {
                    streaming = true;
                    player.setDataSource(currentItem.url);
                }
            }
            // Preparation runs in the background; onPrepared starts playback and onError reports a
            // failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    /**
     * Returns the path of the track's downloaded file when the audio cache holds one.
     */
    private static String getCachedFile(String url) {
        // A null map, a url not marked cached, or a recorded file that no longer exists all return
        // null, and the track then streams.
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILENAME);
        if ((map != null) && (url != null) && map.isCached(url)) {
            String path = map.getFilePath(url);
            if ((path != null) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Releases and stops first, so receivers get Stopped before the message naming the track's
     * title and the detail.
     */
    private void fail(String detail) {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.audio_error_playing_track, getTitle(), detail)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes later callback comparisons and state checks see no player.
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // advance with COMPLETED chooses the next index; when it reports no move, the service
        // stops and leaves the foreground.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail("MediaPlayer error " + what + "/" + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would otherwise advance the playlist.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Only the current list gets this copy; takePlaylist copies state into a replacement
            // list itself.
            playlist.playerState = newState;
        }
        if ((newState == PlayerState.Preparing) || (newState == PlayerState.Playing)) {
            // The notification is rebuilt on each call, so a new track's title replaces the old
            // one.
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            // Paused leaves the foreground but keeps the notification; Stopped removes it as well.
            stopForeground(newState == PlayerState.Stopped);
        }
        // State is sent as the enum's name, for example Paused, together with the player type.
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Notification buildNotification() {
        // setOnlyAlertOnce stops the rebuilt notification from alerting again on each state
        // change.
        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getTitle())
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent) {
        // LocalBroadcastManager requires every category of an intent to be in the receiver's
        // filter, so receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True while no track is playing or paused: stopped or preparing.
     */
    public boolean isLoading() {
        return (state == PlayerState.Stopped) || (state == PlayerState.Preparing);
    }

    /**
     * True when the track plays from its url rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so Stopped masks it.
        return streaming && (state != PlayerState.Stopped);
    }

    public boolean hasTrack() {
        return (currentItem != null) && (state != PlayerState.Stopped);
    }

    /**
     * The now playing text: the current track's title, else its url; while a playlist loads for
     * a download and play, the title that came with it.
     */
    public String getTitle() {
        // The pending title shows only while a load is awaited; takePlaylist clears autoStart and
        // playTrack clears the title.
        if (autoStart && (pendingTitle != null)) {
            return pendingTitle;
        }
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the url.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.url;
    }

    public int getPosition() {
        return ((state == PlayerState.Playing) || (state == PlayerState.Paused)) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        if ((state != PlayerState.Playing) && (state != PlayerState.Paused)) {
            return -1;
        }
        int duration = player.getDuration();
        // A duration of 0 or less is returned as -1, the same as having no track.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int position) {
        if ((state == PlayerState.Playing) || (state == PlayerState.Paused)) {
            player.seekTo(position);
            // The position is broadcast as soon as the seek is requested, not when it completes.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swaps the list without touching the player or copying the state into the new list.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored for callers to read and also applied to the current list right away.
        defaultRepeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return defaultRepeatMode;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return defaultShuffleMode;
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist it loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist it expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist newPlaylist) {
        // With no running service or a null list, the list is dropped.
        final AudioService service = running.get();
        if ((service != null) && (newPlaylist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /**
     * Starts a list that a download and play waits for, or takes a reloaded copy of the list it
     * plays when that copy holds the current track.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // A waiting load takes the first list whose owner matches, or any list when no owner was
        // given, and starts it at startIndex.
        if (autoStart && ((pendingOwner == null) || pendingOwner.equals(newPlaylist.ownerName))) {
            autoStart = false;
            playlist = newPlaylist;
            playTrack(startIndex);
        } else if ((playlist != null) && (playlist != newPlaylist) && playlist.isSameList(newPlaylist)) {
            // The item is looked up again because its place can differ in the copy; for example,
            // the item at 3 found at 5 makes 5 current.
            int index = (currentItem != null) ? newPlaylist.indexOf(currentItem) : playlist.getCurrentIndex();
            // When the index isn't valid in the copy, the old list is kept.
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
                // The copy gets the live state, as setState would have given the current list.
                newPlaylist.playerState = state;
                playlist = newPlaylist;
            }
        }
    }
}
