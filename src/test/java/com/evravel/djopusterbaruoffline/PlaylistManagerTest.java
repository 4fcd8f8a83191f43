/*
 * Runs both playlist managers as Robolectric IntentServices. Each action is one intent handled
 * synchronously, with the manager's broadcasts collected through LocalBroadcastManager. A local
 * HttpServer on a free port serves a fixed RSS feed. Its URL sits in a static field that
 * feedResources reads, so the subclassed managers and the wrapped context see a PODCAST track
 * pointing at that server. The managers' current playlists are static, so setUp clears both before
 * every test, and each check sets one, runs actions and reads it back.
 */
package com.evravel.djopusterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives both playlist managers as started services: save and load, stale and missing files,
 * and the expansion of a podcast feed served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Three items, of which only the first and third have an enclosure; the expansion check
     * expects the middle one dropped. The channel's title, link, description, author and image URL
     * are asserted against the expanded playlist.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\""
            + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Feed Title</title><link>http://feed.test/</link><description>About it</description>"
            + "<itunes:author>Ann Author</itunes:author><image><url>http://feed.test/i.png</url>"
            + "<title>Logo</title></image>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://feed.test/1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://feed.test/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * Static because feedResources is static and its Resources are created inside managers that
     * Robolectric instantiates, which have no reference to this test; setUp sets it again for each
     * test.
     */
    private static String feedUrl;
    private Context context;
    private HttpServer server;
    /**
     * Filled by the receiver during run and cleared at the start of each run; checkExpand reads it
     * afterwards to count broadcasts.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /** Whether the next run's service gets ACTION_CANCEL first, as onStartCommand delivers it. */
    private boolean cancelFirst;

    /** Resources whose track arrays hold a podcast feed and an asset, as an expandable screen's do. */
    static Resources feedResources(Resources base) {
        // Same assets, metrics and configuration as the base. Only the four track arrays are
        // replaced; every other id falls through to the base.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio612130_track_files) {
                    // Entry 0 is the feed and entry 1 an asset. The feed's title and description
                    // are empty strings.
                    return new String[] {feedUrl, "tone_a4.wav"};
                } else if (id == R.array.Audio612130_track_titles) {
                    return new String[] {"", "Tone"};
                } else if (id == R.array.Audio612130_track_descriptions) {
                    return new String[] {"", "A tone"};
                } else if (id == R.array.Audio612130_track_types) {
                    return new String[] {"PODCAST", "ASSET"};
                }
                return super.getStringArray(id);
            }
        };
    }

    /**
     * Robolectric builds the service from this class, so the manager's own getResources returns
     * the feed arrays while the rest of its behaviour is the base manager's.
     */
    public static class Feed612130Manager extends Audio612130_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedResources(super.getResources());
        }
    }

    public static class Feed612148Manager extends Audio612148_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedResources(super.getResources());
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default; the
        // real port is read back into feedUrl below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with status 200 and the exact body length, then closes the exchange.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = RSS.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // Clears state a previous test may have left in the static current playlists.
        Audio612130_PlaylistManager.setCurrentPlaylist(null);
        Audio612148_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Registers a receiver for the manager's five broadcast actions under the given prefix, then
     * builds the action intent with the extras. It runs one handleIntent synchronously, lets
     * queued broadcasts arrive and unregisters. It fails if nothing was broadcast and returns the
     * first broadcast; all of them stay in received.
     */
    private Intent run(Class<? extends IntentService> manager, String prefix, String action, Object... extras) {
        received.clear();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches a filter when every category it carries is in the filter, so this lets
        // broadcasts carrying the default category through; broadcasts with no categories match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        // Extras come as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        // The value's runtime class picks the putExtra overload. For example "MAX_AGE_MILLISECS",
        // 5L stores a long, while a bare 5 would store an int. Any other type is cast to String
        // and throws ClassCastException if it is not one.
        for (int i = 0; i < extras.length; i += 2) {
            String key = "com.evravel.djopusterbaruoffline.PlaylistManager.extra." + extras[i];
            if (extras[i + 1] instanceof Long) {
                intent.putExtra(key, (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(key, (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(key, (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(key, (String) extras[i + 1]);
            }
        }
        // create() only; the action intent is not handled until handleIntent below.
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
        if (cancelFirst) {
            // The cancel goes straight to onStartCommand on the same created instance, before the
            // queued action is handled.
            service.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        }
        // onHandleIntent runs on this thread, and the service is destroyed before the method
        // returns.
        service.handleIntent().destroy();
        // LocalBroadcastManager delivers through a main-thread handler, so the broadcasts sent
        // during handling reach the receiver only when the main looper is idled.
        ShadowLooper.idleMainLooper();
        // Leaves no receiver registered, so the next run sees only its own broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        assertFalse("no broadcast for " + action, received.isEmpty());
        return received.get(0);
    }

    /**
     * Returns null when the broadcast carries no STATUS extra.
     */
    private static String status(Intent intent) {
        return intent.getStringExtra("com.evravel.djopusterbaruoffline.PlaylistManager.extra.STATUS");
    }

    private Playlist resourcePlaylist() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.playlistKey = "Audio612130/playlist_test";
        builder.ownerName = "Owner";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.withResources(context, R.array.Audio612130_track_files, R.array.Audio612130_track_titles,
                R.array.Audio612130_track_descriptions, R.array.Audio612130_track_types).build();
    }

    /**
     * Runs save, load, stale load, load with no age limit, missing file and unparseable file
     * against one manager. The same file name is reused, so the order matters: every load after
     * the save reads p.json.
     */
    private void checkSaveLoadStaleMissing(Class<? extends IntentService> manager, String prefix, boolean is130) throws Exception {
        Playlist playlist = resourcePlaylist();
        // Index 1 is a non-default current index, set before saving.
        playlist.setCurrentIndex(1);
        if (is130) {
            Audio612130_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio612148_PlaylistManager.setCurrentPlaylist(playlist);
        }
        assertTrue(run(manager, prefix, "SAVE", "FILENAME", "p.json").getAction().endsWith("PLAYLIST_SAVED"));
        // Clearing both managers means the following LOAD can only get the playlist by reading the
        // file.
        Audio612130_PlaylistManager.setCurrentPlaylist(null);
        Audio612148_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(manager, prefix, "LOAD", "FILENAME", "p.json");
        assertTrue(loaded.getAction().endsWith("broadcast.PLAYLIST_LOADED"));
        Playlist back = is130 ? Audio612130_PlaylistManager.getCurrentPlaylist() : Audio612148_PlaylistManager.getCurrentPlaylist();
        assertNotNull(back);
        // The cast makes the call bind to an isSameAs that takes an Object.
        assertTrue(back.isSameAs((Object) playlist));
        assertEquals("Owner", back.ownerName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals("Audio612130", back.folder);
        assertEquals(AudioItem.Source.ASSET, back.getItem(0).source);

        // The sleep makes the file at least 20 ms old, so a maximum age of 5 ms must report it
        // STALE.
        Thread.sleep(20);
        Intent stale = run(manager, prefix, "LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 5L);
        assertTrue(stale.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", status(stale));
        // A maximum age of 0 accepts a playlist of any age.
        assertTrue(run(manager, prefix, "LOAD", "FILENAME", "p.json", "MAX_AGE_MILLISECS", 0L).getAction().endsWith("PLAYLIST_LOADED"));

        Intent missing = run(manager, prefix, "LOAD", "FILENAME", "missing.json");
        assertTrue(missing.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", status(missing));

        // A file that is not a playlist leaves the loader failed: not loaded, ERROR_LOADING.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"))) {
            // Written straight into getFilesDir, where the manager is expected to look for
            // FILENAME, so the result is a parse failure and not NOT_FOUND.
            out.write("{not json".getBytes("UTF-8"));
        }
        Intent bad = run(manager, prefix, "LOAD", "FILENAME", "bad.json");
        assertTrue(bad.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("ERROR_LOADING", status(bad));
    }

    @Test
    public void saveThenLoadStaleAndMissing612130() throws Exception {
        checkSaveLoadStaleMissing(Audio612130_PlaylistManager.class, Audio612130_PlaylistManager.getActionPrefix(), true);
    }

    @Test
    public void saveThenLoadStaleAndMissing612148() throws Exception {
        checkSaveLoadStaleMissing(Audio612148_PlaylistManager.class, Audio612148_PlaylistManager.getActionPrefix(), false);
    }

    /**
     * Starts from a one-asset playlist with a placeholder title, expands it from the feed arrays
     * with a save, then expands again against a dead feed, and finally expands after a cancel.
     * cancelFirst stays true for the rest of this test only, because JUnit makes a new test
     * instance for each test method.
     */
    private void checkExpand(Class<? extends IntentService> manager, String prefix, boolean is130) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.playlistKey = "Audio612130/playlist_feed";
        builder.ownerName = "Owner";
        Playlist unexpanded = builder.addTracks(new String[] {"tone_a4.wav"}, new String[] {"Tone"},
                new String[] {""}, new String[] {"ASSET"}).build();
        unexpanded.title = "Old title";
        if (is130) {
            Audio612130_PlaylistManager.setCurrentPlaylist(unexpanded);
        } else {
            Audio612148_PlaylistManager.setCurrentPlaylist(unexpanded);
        }
        // The player is given the unexpanded playlist so the test can check below that expansion
        // replaces the player's list.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(unexpanded);
        // FILENAME together with SAVE_AFTER_EXPANDING asks for a save after the expansion, so two
        // broadcasts are expected.
        run(manager, prefix, "EXPAND", "FILES_RES_ID", R.array.Audio612130_track_files,
                "TITLES_RES_ID", R.array.Audio612130_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio612130_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio612130_track_types,
                "FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true);
        // run returns only the first broadcast, so the full list is read from received.
        assertEquals(2, received.size());
        assertTrue(received.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertTrue(received.get(1).getAction().endsWith("PLAYLIST_SAVED"));
        Playlist expanded = is130 ? Audio612130_PlaylistManager.getCurrentPlaylist() : Audio612148_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio612130/playlist_feed", expanded.id);
        // Two feed items with enclosures plus the asset gives 3; the item without audio is
        // dropped.
        assertEquals(3, expanded.size());
        assertEquals("http://feed.test/1.mp3", expanded.getItem(0).url);
        assertEquals("One", expanded.getItem(0).title);
        assertEquals("First", expanded.getItem(0).description);
        assertEquals(AudioItem.Source.REMOTE, expanded.getItem(1).source);
        assertEquals("http://feed.test/2.mp3", expanded.getItem(1).url);
        // The asset comes after the feed's tracks, in the order of the files array.
        assertEquals("tone_a4.wav", expanded.getItem(2).url);
        assertEquals("Feed Title", expanded.title);
        assertEquals("Owner", expanded.ownerName);
        assertEquals("About it", expanded.description);
        assertEquals("http://feed.test/", expanded.link);
        assertEquals("Ann Author", expanded.creator);
        assertEquals("http://feed.test/i.png", expanded.image);
        assertTrue(new File(context.getFilesDir(), "expanded.json").exists());
        // The player holding the list takes the expanded one.
        assertSame(expanded, player.get().getPlaylist());
        // Destroys the player before the next runs.
        player.destroy();

        // A feed that cannot be fetched is an expansion error and keeps the current playlist.
        server.removeContext("/feed.xml");
        // No FILENAME or save flag this time, so an error is the only broadcast expected.
        Intent error = run(manager, prefix, "EXPAND", "FILES_RES_ID", R.array.Audio612130_track_files,
                "TITLES_RES_ID", R.array.Audio612130_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio612130_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio612130_track_types);
        assertTrue(error.getAction().endsWith("broadcast.ERROR"));
        assertEquals("ERROR_EXPANDING", status(error));
        // Compares identity: the object expanded earlier must still be current.
        assertTrue(expanded == (is130 ? Audio612130_PlaylistManager.getCurrentPlaylist() : Audio612148_PlaylistManager.getCurrentPlaylist()));

        // An expand after a cancel reports the cancel alone.
        cancelFirst = true;
        // Only the files array is given; the cancel is expected to end the run before anything
        // else is read.
        Intent cancelled = run(manager, prefix, "EXPAND", "FILES_RES_ID", R.array.Audio612130_track_files);
        // The cancel is the only broadcast; no expansion, save or error follows it.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", status(cancelled));
    }

    @Test
    public void expandFetchesPodcastFeed612130() {
        // The subclass supplies the feed resources, while the action prefix comes from the base
        // manager class the subclass extends.
        checkExpand(Feed612130Manager.class, Audio612130_PlaylistManager.getActionPrefix(), true);
    }

    @Test
    public void expandFetchesPodcastFeed612148() {
        checkExpand(Feed612148Manager.class, Audio612148_PlaylistManager.getActionPrefix(), false);
    }

    @Test
    public void onlyAPodcastEntryMakesAResourcePlaylistExpandable() {
        // Differs from the plain application context only in its resources.
        ContextWrapper withFeed = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return feedResources(super.getResources());
            }
        };
        // Both calls use the same array ids; only the feed-wrapped resources list a PODCAST entry,
        // so only they make the playlist expandable.
        assertTrue(Playlist.isExpandable(withFeed, R.array.Audio612130_track_types, R.array.Audio612130_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio612130_track_types, R.array.Audio612130_track_files));
    }
}
