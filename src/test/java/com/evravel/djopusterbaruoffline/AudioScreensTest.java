/*
 * Robolectric tests of the two audio screens, Audio612130 and Audio612148. Both share one
 * AudioService and one AudioCacheService, created in setUp and handed back on bindService.
 * AsyncTasks run inline, and every media source reports 125 s. A local HttpServer on a free port
 * serves a stats page, a two-episode feed, a 404 path and 20000-byte bodies for everything else.
 * Each action is followed by runServices, which drains the main looper and delivers
 * started-service intents by hand, so assertions see the settled state.
 */
package com.evravel.djopusterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The two audio screens as the app joins them: the player and cache services bound, each service
 * that a screen starts run by the test in the system's place, and a local HTTP server for remote
 * tracks, streams and feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * Package prefix; service actions, preference file names and broadcast actions are built on
     * it.
     */
    private static final String APP = "com.evravel.djopusterbaruoffline.";
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
            + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /**
     * Static because Robolectric, not the test, builds FeedManager, so the url can only reach it
     * this way. setUp sets it once the port is known.
     */
    static String feedUrl;

    private Application app;
    private HttpServer server;
    private String base;
    private AudioService player;
    private AudioCacheService cache;

    /** Audio612130's manager with track arrays that hold one podcast feed, as an expandable screen's do. */
    public static class FeedManager extends Audio612130_PlaylistManager {
        @Override
        public Resources getResources() {
            // A new Resources over the same assets, display metrics and configuration that changes
            // only getStringArray. The track files array gives feedUrl, the track types array
            // gives PODCAST, and every other array a single element.
            return new Resources(super.getResources().getAssets(), super.getResources().getDisplayMetrics(),
                    super.getResources().getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return id == R.array.Audio612130_track_files ? new String[]{feedUrl}
                            : id == R.array.Audio612130_track_types ? new String[]{"PODCAST"} : new String[]{""};
                }
            };
        }
    }

    /** The MediaStore's part: keeps the rows inserted and tells their type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are keyed by the uri that insert returned, so a test can read back the values
         * stored under a uri the app got.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 across all inserts on this instance: the first insert on uri u
            // returns u/1, the second u/2, even under a different base.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
            rows.put(row, values);
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Reports the row's stored mime_type; a uri not inserted here gives null.
            return rows.containsKey(uri) ? rows.get(uri).getAsString("mime_type") : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Background work runs at once on the calling thread; its result is delivered when the
        // main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a duration of 125000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // Maps every file-descriptor source to the key "fd", so any asset opened by descriptor
        // matches metadata registered for a file-descriptor source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd");
        // Port 0 binds any free port; base and feedUrl are built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The stats body wraps its comma line in HTML, so ShoutcastStats.parse has to strip
            // the tags, and its title holds a comma.
            byte[] body = path.equals("/7.html") ? "<html><body>5,1,10,100,4,128,Song, live</body></html>".getBytes()
                    : path.equals("/feed.xml") ? RSS.getBytes() : new byte[20000];
            // Only paths ending in .mp3 are served as audio/mpeg; only /missing answers 404.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        feedUrl = base + "/feed.xml";
        // One instance of each service, created by hand. Both bindService and runServices reach
        // these same objects, so player and cache state carries from one screen to the next within
        // a test.
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A screen's bind intent must match this one, with audio.action.START and AudioService as
        // its class, for the player's binder to be handed back.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(APP + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Releases the port between tests.
        server.stop(0);
    }

    /**
     * Runs every task due on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service started so far, as the system would, until none is left. */
    private void runServices() throws Exception {
        // Idles first, so posted work that starts services has run.
        idle();
        Intent intent;
        // getNextStartedService removes each intent it returns. Services started while one is
        // handled are picked up on later rounds, and the loop ends when none are pending.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Delivered with flags 0 and startId 1, as a first start.
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric records the screens' bindService intent, which has no action, too.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                // Any other class is treated as an IntentService. An EXPAND action aimed at
                // Audio612130's manager swaps in FeedManager, so the expansion reads feedUrl.
                Class<? extends IntentService> type = name.equals(Audio612130_PlaylistManager.class.getName())
                        && intent.getAction().endsWith("EXPAND") ? FeedManager.class
                        : Class.forName(name).asSubclass(IntentService.class);
                // Each IntentService is built, handles its one intent and is destroyed, as one
                // system run would.
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            }
            // Idles after each intent, so broadcasts and posts from that service take effect
            // before the next one.
            idle();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Bundle state) throws Exception {
        // Full launch order with the given saved state; null means a fresh start. runServices then
        // lets the binds, the playlist load and any started services finish.
        ActivityController<T> controller = Robolectric.buildActivity(screen).create(state).start()
                .postCreate(state).resume().visible();
        runServices();
        return controller.get();
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row's context menu as the adapter and the screen fill it. */
    private static ContextMenu contextMenu(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Takes the child view at that position, so row counts only the rows the RecyclerView has
        // laid out.
        list(screen).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /**
     * Matches entries by group id, not item id, and returns the first match. null means the group
     * has no entry, which tests use to check that an entry is gone.
     */
    private static MenuItem entry(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the context-menu entry of the group on a row, as a long press and a tap would. */
    private void select(Activity screen, int row, int group) throws Exception {
        MenuItem item = entry(contextMenu(screen, row), group);
        assertNotNull("no entry of group " + group, item);
        screen.onContextItemSelected(item);
        runServices();
    }

    /** Hands the screen a playlist of its own tracks, as its playlist manager does after a load. */
    private void load(Activity screen, String[] files, String[] types) throws Exception {
        // Titles run "Track 0", "Track 1" and so on, and the same array fills the third argument
        // too.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
        }
        String name = screen.getClass().getSimpleName();
        // The playlist id is the screen's simple class name plus "/test", such as
        // "Audio612130/test".
        Playlist playlist = new Playlist.PlaylistExpander(name + "/test", "Test")
                .addTracks(files, titles, titles, types).build();
        // Any screen that isn't an Audio612130 is taken to be an Audio612148.
        if (screen instanceof Audio612130) {
            Audio612130_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio612148_PlaylistManager.setCurrentPlaylist(playlist);
        }
        // The action is built from the prefix and the screen's simple name, such as APP +
        // "Audio612130.PlaylistManager.broadcast.PLAYLIST_LOADED".
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(APP + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        runServices();
    }

    private static Menu optionsMenu(Activity screen) {
        // PopupMenu only supplies an empty Menu; the screen's create and prepare callbacks then
        // fill it and set its checks.
        Menu menu = new PopupMenu(screen, list(screen)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void rowsPlayOnTapAndTheBarFollowsThePlayer() throws Exception {
        // Runs the same checks on both screens. They share one player, so each round ends by
        // stopping it.
        for (Class<? extends Activity> type : new Class[]{Audio612130.class, Audio612148.class}) {
            Activity screen = open(type, null);
            String[] titles = screen.getResources().getStringArray(type == Audio612130.class
                    ? R.array.Audio612130_track_titles : R.array.Audio612148_track_titles);
            assertEquals(titles.length, list(screen).getAdapter().getItemCount());
            // Row 1 shows the second title of that screen's title array.
            assertEquals(titles[1], text(list(screen).getChildAt(1), R.id.title));

            // Tapping row 1 plays it: the player is Playing, the bar shows that title, pause is
            // shown and play hidden, and the row's now_playing marker is visible.
            list(screen).getChildAt(1).performClick();
            runServices();
            assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
            assertEquals(titles[1], text(screen.findViewById(R.id.music_controls), R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, list(screen).getChildAt(1).findViewById(R.id.now_playing).getVisibility());

            screen.findViewById(R.id.pause).performClick();
            runServices();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            // Advances the main looper by 500 ms while paused; by then time_current is INVISIBLE.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            // STOP is sent straight to the shared player, so the next screen type starts from a
            // stopped player.
            player.onStartCommand(new Intent(APP + "audio.action.STOP"), 0, 1);
            idle();
        }
    }

    @Test
    public void theAutoPlayTrackPlaysOnceAndNotAgainOnRotation() throws Exception {
        for (Class<? extends Activity> type : new Class[]{Audio612130.class, Audio612148.class}) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, new Intent(app, type).putExtra("AutoPlayTrack", 1)).setup();
            runServices();
            assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
            assertEquals(1, player.getPlaylist().getCurrentIndex());
            controller.get().findViewById(R.id.pause).performClick();
            runServices();

            // recreate restarts the screen with its saved state and the same intent. The player
            // staying Paused shows that the extra isn't acted on a second time.
            controller.recreate();
            runServices();
            assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
            player.onStartCommand(new Intent(APP + "audio.action.STOP"), 0, 1);
            idle();
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptFromButtonsAndMenu() throws Exception {
        Activity screen = open(Audio612130.class, null);
        // Shuffle goes on and repeat moves to one track. A toast reports it, and the
        // "AudioActivity" preference file stores SHUFFLE and ONE_TRACK.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", app.getSharedPreferences(APP + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", app.getSharedPreferences(APP + "AudioActivity", 0).getString("REPEAT_MODE", null));

        // The menu then sets repeat all and shuffle off. A newly opened screen's menu shows both
        // checked, and the player's playlist repeats all tracks.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        Menu menu = optionsMenu(open(Audio612130.class, null));
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    private String getString(int id) {
        return app.getString(id);
    }

    @Test
    public void shareSendsTheComposedText() throws Exception {
        Activity screen = open(Audio612130.class, null);
        // Row 0 of Audio612130 is "Tone A4"; the share text is "Listening to " followed by the
        // title now playing.
        list(screen).getChildAt(0).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone A4", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Audio612148 composes the text of a row itself.
        Activity other = open(Audio612148.class, null);
        // Group 4 is the share entry of a row's context menu; row 1 of Audio612148 is "Tone G5".
        select(other, 1, 4);
        assertEquals("Listening to Tone G5", shadowOf(other).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuOpensAboutAndSettings() throws Exception {
        Activity screen = open(Audio612148.class, null);
        shadowOf(screen).clickMenuItem(R.id.menu_about);
        assertEquals(AndromoAboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        assertEquals(AndromoPreferencesActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatsAndFailsWithToast() throws Exception {
        // Registers title and artist tags under the "fd" source, so any asset opened by descriptor
        // reports them. No album is registered, so the album line is GONE.
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST}) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0), key, "Tag " + key);
        }
        Activity screen = open(Audio612130.class, null);
        // Group 6 is the track-info entry.
        select(screen, 0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tag " + MediaMetadataRetriever.METADATA_KEY_TITLE, text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tag " + MediaMetadataRetriever.METADATA_KEY_ARTIST, text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

        for (Class<? extends Activity> type : new Class[]{Audio612130.class, Audio612148.class}) {
            screen = open(type, null);
            // Row 0 is a LIVE_STREAM at /stream; row 1 is an ASSET named "missing.wav" that can't
            // be read.
            load(screen, new String[]{base + "/stream", "missing.wav"}, new String[]{"LIVE_STREAM", "ASSET"});
            select(screen, 0, 6);
            View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // For a stream, the dialog title joins the row title and the song title "Song, live",
            // comma kept. The stats text takes listeners 5 and unique 4 from the stats page's
            // first and fifth fields.
            assertEquals("Track 0\n\nSong, live", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
            select(screen, 1, 6);
            // A track whose info can't be read shows this toast instead of a dialog.
            assertEquals(getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void setAsRingtoneEndsWithTheDefaultSoundSet() throws Exception {
        // Registered under the authority "media", so MediaStore uris resolve to this provider.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Grants the storage permission, mounts external storage and sets a GSM phone type before
        // the action runs.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        Activity screen = open(Audio612130.class, null);
        // Group 1 on row 0 sets that track as the ringtone.
        select(screen, 0, 1);

        // The default ringtone uri points at a row inserted here. That row's _data names the copy,
        // which must sit in the Ringtones folder with the asset's full length and be flagged as a
        // ringtone.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        File copy = new File(mediaStore.rows.get(ringtone).getAsString("_data"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a4.wav"), copy);
        assertEquals(app.getAssets().openFd("Audio612130/tone_a4.wav").getLength(), copy.length());
        assertTrue(mediaStore.rows.get(ringtone).getAsBoolean("is_ringtone"));
    }

    @Test
    public void rowDownloadReachesTheCacheAndTheRowShowsIt() throws Exception {
        Activity screen = open(Audio612130.class, null);
        load(screen, new String[]{base + "/song.mp3"}, new String[]{"REMOTE"});
        // Group 12 downloads the remote track; the server answers with 20000 bytes.
        select(screen, 0, 12);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(base + "/song.mp3").state);
        assertEquals(getString(R.string.cache_state_downloaded), text(list(screen).getChildAt(0), R.id.cache_state));
        ContextMenu menu = contextMenu(screen, 0);
        // Once the track is downloaded, the group 12 entry is gone and a group 19 entry is
        // offered.
        assertEquals(null, entry(menu, 12));
        assertNotNull(entry(menu, 19));
    }

    @Test
    public void refreshExpandsTheFeedPlaylist() throws Exception {
        // Opens the screen with NeedRefreshAction true in its saved state and builds the options
        // menu before refresh is clicked.
        Bundle state = new Bundle();
        state.putBoolean("NeedRefreshAction", true);
        Activity screen = open(Audio612130.class, state);
        optionsMenu(screen);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        // The expansion, run through FeedManager, fills the list with the feed's two episodes.
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("Episode 2", text(list(screen).getChildAt(1), R.id.title));
    }
}
