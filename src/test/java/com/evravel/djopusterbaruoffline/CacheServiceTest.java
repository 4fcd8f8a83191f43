/*
 * Tests AudioCacheService on Robolectric against a loopback HttpServer that serves a 40000-byte
 * song, a short HTML page and a song sent in two halves, and answers 404 for any other path.
 * Robolectric does not run the services the cache starts, so runStartedServices takes each started
 * intent and runs it as an IntentService, idling the main looper between services so broadcasts
 * and callbacks arrive. AsyncTasks run inline through an overridden executor. A local receiver
 * records the cache's DOWNLOADED, DELETED, LOADED and ERROR broadcasts, and lastBroadcast picks
 * the latest by action suffix. The two latches hand control between the test and server threads in
 * the cancel test.
 */
package com.evravel.djopusterbaruoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache through AudioCacheService, started and bound, with a local HTTP server for the
 * remote host. The test plays the system's part: it runs each service that the cache starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Prefix used to read the extras of cache broadcasts and to pass FILENAME to AudioCacheSaver.
     */
    private static final String EXTRA = "com.example.djopusterbaruoffline.extra.";
    /**
     * Filled in setUp with i cast to byte, so the bytes run 0 to 127, then -128 to -1, and repeat;
     * a truncated or shifted copy fails the comparison.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * Counted down by the server thread once the first half of the slow song is flushed.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Lets the server send the second half; tearDown also counts it down so a waiting handler
     * never holds the server past the test.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every started controller is kept so tearDown can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work on the calling thread, so it completes before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches the body, so the client reads the song to its end.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // 7 is the length of "<html/>".
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("<html/>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", this::sendSlowly);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "LOADED", "ERROR"}) {
            // The four actions the cache broadcasts, under the cache's own prefix.
            filter.addAction("com.example.djopusterbaruoffline.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases a slow handler a test left waiting before the server stops.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // stop(0) does not wait for open exchanges to finish.
        server.stop(0);
    }

    /** Half the song, then the rest once the test lets it go. */
    private void sendSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Declares twice the song length but sends one copy, then flushes, so the client sees a
        // download in progress.
        exchange.sendResponseHeaders(200, 2 * SONG.length);
        OutputStream out = exchange.getResponseBody();
        out.write(SONG);
        out.flush();
        slowStarted.countDown();
        try {
            // The await result is ignored; after 10 s the second half is written anyway.
            slowRelease.await(10, TimeUnit.SECONDS);
            out.write(SONG);
        } catch (InterruptedException | IOException e) {
            // the client is gone
        }
        exchange.close();
    }

    private ServiceController<AudioCacheService> startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.example.djopusterbaruoffline.AudioCache.action.START")).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    private AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // The bind intent's content is not checked; serviceRef yields the running instance.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    /** Runs each service started so far, and the broadcasts that follow, until none is left. */
    private void runStartedServices() throws Exception {
        // The first idle delivers work the test posted before any service is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Services started while this loop runs are picked up too, so it ends only when nothing
        // new was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent synchronously, then destroy ends the instance
            // before the next one starts.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the last matching broadcast, or null when none came.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + action)) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void downloadIntentKeepsFilePinsEntryAndPlays() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService service = bind(controller);
        String url = base + "/song.mp3";
        Intent download = new Intent("com.evravel.djopusterbaruoffline.AudioCache.action.DOWNLOAD", null,
                app, AudioCacheService.class);
        download.putExtra("com.evravel.djopusterbaruoffline.extra.FROM_URI", url);
        download.putExtra("com.evravel.djopusterbaruoffline.extra.AUTOPLAY", true);
        download.putExtra("com.evravel.djopusterbaruoffline.extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(download).startCommand(0, 2);
        runStartedServices();

        // The stored file must match the served bytes exactly.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The cache's own broadcasts go through LocalBroadcastManager, so the first context
        // broadcast recorded is the autoplay intent.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void htmlPageOrMissingFileEndsInError() throws Exception {
        AudioCacheService service = bind(startCacheService());
        for (String url : new String[] {base + "/page", base + "/missing.mp3"}) {
            // download accepts both URLs; the failure only shows once the downloader has run.
            assertTrue(service.download(url));
            runStartedServices();
            // The URL is the assertion message, so a failure names which case broke.
            assertEquals(url, CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
        }
        assertNotNull(lastBroadcast("ERROR"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = bind(startCacheService());
        String url = base + "/slow.mp3";
        service.download(url);
        // The request is taken here instead of by runStartedServices, because handling it blocks
        // on the slow server.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // onHandleIntent runs on its own thread so the test thread can cancel while it reads.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Delivers the DOWNLOADING state posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(url).state);

        service.cancelDownload(url);
        // The cancel request is passed to the running downloader's onStartCommand, as the system
        // would deliver it to that same instance.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The second half arrives after the cancel, so the downloader ends its read and cleans up.
        slowRelease.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isCached(url));
        // The instance was built without a controller, so its onDestroy is called here.
        downloader.onDestroy();
    }

    @Test
    public void deleteCacheRemovesFileAndResetsEntry() throws Exception {
        AudioCacheService service = bind(startCacheService());
        String url = base + "/song.mp3";
        service.download(url);
        runStartedServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        // A request for the cached file starts no download and shows no notification.
        assertTrue(service.download(url));
        assertNull(shadowOf(service).getLastForegroundNotification());

        assertTrue(service.deleteCache(url));
        // Delivers the DELETED broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
        assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void mapIsSavedAndLoadedBackBySelectCache() throws Exception {
        ServiceController<AudioCacheService> first = startCacheService();
        AudioCacheService service = bind(first);
        String early = base + "/early.mp3";
        // Set before any cache is selected.
        service.setState(early, CacheItem.CacheState.QUEUED);
        service.selectCache("saved.dat");
        runStartedServices();
        // The entries gathered before the first selection are carried over.
        assertTrue(service.containsEntry(early));
        String url = base + "/song.mp3";
        service.download(url);
        // The last download to finish saves the map.
        runStartedServices();
        assertTrue(app.getFileStreamPath("saved.dat").exists());
        String path = service.getFilePath(url);
        // Removed so tearDown does not destroy it a second time.
        controllers.remove(first);
        first.destroy();
        runStartedServices();
        // As after a restart, only the file holds the map.
        AudioCacheService.registerMap("saved.dat", null);

        AudioCacheService again = bind(startCacheService());
        again.selectCache("saved.dat");
        runStartedServices();
        CacheItem item = again.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(path, again.getFilePath(url));
        assertEquals("saved.dat", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadThatEndsAfterSwitchIsRecordedInItsOwnCacheFile() throws Exception {
        AudioCacheService service = bind(startCacheService());
        service.selectCache("first.dat");
        runStartedServices();
        String url = base + "/song.mp3";
        // The download is queued but not run before the switch, so it finishes while "second.dat"
        // is selected.
        service.download(url);
        service.selectCache("second.dat");
        runStartedServices();

        assertFalse(service.containsEntry(url));
        assertTrue(AudioCacheService.getMap("first.dat").isCached(url));
        // Reading the file shows the result was saved to "first.dat", not only held in memory.
        AudioCacheMap saved = AudioCacheLoader.read(app, "first.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertTrue(new File(saved.getFilePath(url)).exists());
        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        // A download that fails after a switch leaves nothing pending and ends its notification.
        String missing = base + "/missing.mp3";
        service.download(missing);
        // The failing download also finishes after a switch, this time back to "first.dat".
        service.selectCache("first.dat");
        runStartedServices();
        assertFalse(service.isPending(missing));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void mergeAndDeleteFoldsOtherCacheFileIn() throws Exception {
        String oldUrl = base + "/old.mp3";
        // A map holding one downloaded, cached entry, written to "old.dat" by AudioCacheSaver and
        // then unregistered so only the file holds it.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setState(oldUrl, CacheItem.CacheState.DOWNLOADED);
        old.setCached(oldUrl, true);
        AudioCacheService.registerMap("old.dat", old);
        Robolectric.buildIntentService(AudioCacheSaver.class,
                new Intent().putExtra(EXTRA + "FILENAME", "old.dat")).create().handleIntent().destroy();
        AudioCacheService.registerMap("old.dat", null);

        AudioCacheService service = bind(startCacheService());
        service.selectCache("shared.dat");
        runStartedServices();
        String url = base + "/song.mp3";
        // An entry already in the shared map before the merge; the assertion below shows the merge
        // keeps its state.
        service.setState(url, CacheItem.CacheState.QUEUED);
        service.mergeAndDelete("old.dat");
        runStartedServices();

        assertTrue(service.isCached(oldUrl));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
        assertTrue(AudioCacheService.getMap("shared.dat").isCached(oldUrl));
        // After the merge, "old.dat" is gone both from the registry and from storage.
        assertNull(AudioCacheService.getMap("old.dat"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // Once merged, the file is not loaded again.
        service.mergeAndDelete("old.dat");
        // Nothing is started, since there is no longer a file to load.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
