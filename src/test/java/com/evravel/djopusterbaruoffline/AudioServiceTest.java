/*
 * Drives AudioService under Robolectric: it is bound once in setUp, then fed start commands built
 * from the actions it returns, and checked through both its getters and its local broadcasts. One
 * receiver turns each broadcast into a string such as "STATE_CHANGED Playing" and adds it to
 * events, and takeEvents drains that list so each step asserts only what it caused. Each
 * MediaPlayer the service creates has its shadow kept in players, so tests can count players or
 * raise decoder errors. Time moves only when idle or finishTrack advances the main looper, so
 * completions fire when a test asks.
 */
package com.evravel.djopusterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Drives AudioService as the audio screens do: bound through ServiceBinder, started with the
 * actions it hands out, watched through its local broadcasts. ShadowMediaPlayer stands in for the
 * decoder; every source lasts one second unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Both point at port 1 on loopback. BAD_URL gets a registered IOException in the failure test,
     * while BROKEN_URL is left to prepare and then fails through the error listener.
     */
    private static final String BAD_URL = "http://127.0.0.1:1/missing.mp3";
    private static final String BROKEN_URL = "http://127.0.0.1:1/broken.mp3";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Flattened broadcasts in arrival order; tests clear them with takeEvents before the step they
     * check.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Shadows in creation order; the resume check relies on this list still holding exactly one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Pre-incremented in send, so the first start command gets id 1 and every later one a fresh
     * id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 1000 ms duration and a preparation delay of 0, so preparation
        // completes on the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter("com.evravel.djopusterbaruoffline.broadcast.STATE_CHANGED");
        filter.addAction("com.evravel.djopusterbaruoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.evravel.djopusterbaruoffline.broadcast.POSITION_CHANGED");
        filter.addAction("com.evravel.djopusterbaruoffline.broadcast.TRACK_CHANGED");
        filter.addAction("com.evravel.djopusterbaruoffline.broadcast.ERROR");
        // An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts carrying that category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, so a full action name is reduced to e.g.
                // STATE_CHANGED.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.STATE");
                String text = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.NOW_PLAYING_TEXT");
                String error = intent.getStringExtra("com.evravel.djopusterbaruoffline.extra.ERROR_MESSAGE");
                // -1 marks a missing seek extra; the check below treats any value of 0 or more as
                // present.
                int seek = intent.getIntExtra("com.evravel.djopusterbaruoffline.extra.SEEK_POSITION", -1);
                // Appends the extras that are present in the fixed order state, text, error, seek,
                // each after one space; e.g. a pause gives "STATE_CHANGED Paused" and seekTo(400)
                // gives "POSITION_CHANGED 400".
                events.add(name + (state != null ? " " + state : "") + (text != null ? " " + text : "")
                        + (error != null ? " " + error : "") + (seek >= 0 ? " " + seek : ""));
            }
        }, filter);

        Intent bind = new Intent("com.evravel.djopusterbaruoffline.audio.action.START", null, app, AudioService.class);
        // Only create runs here; no start command is sent until a test calls send.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder exposes the running instance through serviceRef, so tests call its methods
        // directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
    }

    private static Playlist assets(String... urls) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String url : urls) {
            // The title is the URL minus ".wav", e.g. "tone_e5.wav" becomes "tone_e5", which is
            // the text later seen in NOW_PLAYING_TEXT_CHANGED.
            items.add(new AudioItem(url, url.replace(".wav", ""), "", AudioItem.Source.ASSET));
        }
        Playlist playlist = new Playlist("Audio612130/playlist_test", items);
        // This owner name equals the PLAYLIST_ID extra sent in the download-and-play test.
        playlist.ownerName = "com.evravel.djopusterbaruoffline.Audio612130";
        return playlist;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index sends the bare action; an index of 0 or more also carries PLAYER_TYPE
        // 0.
        if (trackIndex >= 0) {
            intent.putExtra("com.evravel.djopusterbaruoffline.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYER_TYPE", 0);
        }
        // onStartCommand runs synchronously; the idle that follows drains posted work such as
        // preparation and broadcasts before the caller asserts.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    /** Plays the given index the way a row tap does. */
    private void playAt(Playlist playlist, int index) {
        // The playlist, start index and auto start are reset before each play command, so the
        // TRACK_INDEX in that command is what selects the track.
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoStart(false);
        send(service.getPlayAction(), index);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() {
        // 1100 ms passes the 1000 ms duration once; a following track, started near 1000 ms, does
        // not reach its own end within this window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private List<String> takeEvents() {
        // Copies before clearing so the returned list is not emptied along with events.
        List<String> taken = new ArrayList<String>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseResumeSeekAndStopChangeStateAndBroadcastIt() {
        Playlist playlist = assets("tone_a4.wav", "tone_e5.wav");
        playAt(playlist, 1);
        // Preparing comes first, then the track and text changes, and Playing only after
        // preparation completes on idle.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED tone_e5",
                "STATE_CHANGED Playing"), takeEvents());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("tone_e5", service.getTitle());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The 1000 comes from the media info set in setUp.
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), takeEvents());
        assertTrue(service.isPaused() && !service.isLoading());

        // A seek while paused still broadcasts its position once the looper runs.
        service.seekTo(400);
        idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 400"), takeEvents());
        assertEquals(400, service.getPosition());

        // The play button sends the current index: the paused track resumes, nothing is prepared.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), takeEvents());
        // Still one player: resuming reuses the prepared one instead of creating another.
        assertEquals(1, players.size());

        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), takeEvents());
        // After stop, position and duration both read -1.
        assertTrue(service.isLoading() && !service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextPrevAndEndOfTrackFollowTheRepeatMode() {
        // Three items; indexes 0 and 2 share a file, so the checks below go by index, not by
        // title.
        Playlist playlist = assets("tone_a4.wav", "tone_e5.wav", "tone_a4.wav");

        // OFF: no track after the last one; the end of the last track stops.
        playAt(playlist, 2);
        // With repeat OFF, next at the last index 2 leaves the index unchanged.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        finishTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        // OFF: the end of a track plays the next one.
        playAt(playlist, 0);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: the list goes round both ways.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playAt(playlist, 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        // Index 0 back to 2: in ALL_TRACKS, prev wraps to the end.
        send(service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK: the ended track plays again; next still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Drops earlier events so the Preparing check below sees only the repeat.
        takeEvents();
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(takeEvents().contains("STATE_CHANGED Preparing"));
        // In ONE_TRACK, next from index 2 wraps to 0.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsBroadcastsErrorAndStops() {
        // Makes setting BAD_URL as a data source throw, so the failure happens before any
        // preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("unreachable"));
        List<AudioItem> items = Arrays.asList(
                new AudioItem(BAD_URL, "Missing", "", AudioItem.Source.REMOTE),
                new AudioItem(BROKEN_URL, "Broken", "", AudioItem.Source.REMOTE));
        Playlist playlist = new Playlist("Audio612148/remote", new ArrayList<AudioItem>(items));

        playAt(playlist, 0);
        List<String> seen = takeEvents();
        // The failure ends the event stream with Stopped followed by ERROR; the message starts
        // with "Unable to play" and the item title.
        assertEquals("STATE_CHANGED Stopped", seen.get(seen.size() - 2));
        assertTrue(seen.get(seen.size() - 1).startsWith("ERROR Unable to play Missing"));

        // The decoder reports an error while the stream prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        playAt(playlist, 1);
        assertTrue(service.isStreaming());
        takeEvents();
        // Raises the error on the newest player with the two codes given.
        players.get(players.size() - 1).invokeErrorListener(1, -1004);
        idle();
        List<String> after = takeEvents();
        assertEquals("STATE_CHANGED Stopped", after.get(0));
        assertTrue(after.get(1).startsWith("ERROR Unable to play Broken"));
    }

    @Test
    public void aCachedTrackPlaysFromItsFileInsteadOfTheUrl() throws Exception {
        String url = "http://127.0.0.1:1/cached.mp3";
        // Builds a map saying the URL is cached under "cached.mp3" and creates an empty file at
        // the path the map gives.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName(url, "cached.mp3");
        map.setCached(url, true);
        File file = new File(map.getFilePath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Registered under "audio_cache.dat", the cache name the service consults for this lookup.
        AudioCacheService.registerMap("audio_cache.dat", map);
        try {
            playAt(new Playlist("Audio612148/remote", new ArrayList<AudioItem>(Arrays.asList(
                    new AudioItem(url, "Cached", "", AudioItem.Source.REMOTE)))), 0);
            assertTrue(service.isPlaying() && !service.isStreaming());
            // The player got the local file path, not the URL.
            assertEquals(DataSource.toDataSource(file.getPath()), players.get(0).getDataSource());
        } finally {
            // The registry is static, so it is cleared even if an assertion fails.
            AudioCacheService.registerMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aDownloadAndPlayLoadsThePlaylistAndStartsTheTrack() throws Exception {
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.evravel.djopusterbaruoffline.extra.TRACK_INDEX", 1);
        play.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYLIST_ID", "com.evravel.djopusterbaruoffline.Audio612130");
        play.putExtra("com.evravel.djopusterbaruoffline.extra.TITLE", "tone_e5 download");
        // The load request is wrapped as a PendingIntent; the service sends it when asked to play
        // a list it does not hold.
        play.putExtra("com.evravel.djopusterbaruoffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // Sending the PendingIntent shows up as a started service with the "load" action.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        // The TITLE extra is shown before any playlist has arrived.
        assertEquals("tone_e5 download", service.getTitle());

        Playlist loaded = assets("tone_a4.wav", "tone_e5.wav");
        // The static callback hands the list to the service, which plays index 1 from the earlier
        // TRACK_INDEX.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A reloaded copy of the playing list is taken over at the playing track.
        Playlist reloaded = assets("tone_a4.wav", "tone_e5.wav");
        // A new instance with the same items replaces the playing list and keeps index 1 and the
        // Playing state.
        AudioService.onPlaylistExpanded(reloaded);
        idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(1, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, reloaded.playerState);
    }
}
