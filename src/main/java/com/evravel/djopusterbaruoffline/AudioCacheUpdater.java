/*
 * Handles one SET_DOWNLOADED request at a time on a foreground IntentService worker thread. It
 * uses the registered map if there is one, so an open cache sees the change directly. Otherwise it
 * reads the file with AudioCacheLoader.read or starts a fresh map. It then records the download,
 * saves with AudioCacheSaver.write and broadcasts the result with all of the request's extras
 * copied.
 */
package com.evravel.djopusterbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one in
 * the file), writes that file and broadcasts SAVED or ERROR with the request's extras, among them
 * KEY, PATH, AUTOPLAY and its PendingIntent.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.djopusterbaruoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, it shows its notification at once.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.foregroundNotification(this, R.string.updating_audio_cache));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.djopusterbaruoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions are dropped without a broadcast.
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                // A missing file starts an empty map with the default capacity.
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Only the file's name is kept, since the map resolves names against its own cache
            // directory. For example, a path ending in audio_cache/abc stores abc.
            map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
            map.setCached(key, true);
            // Pins the entry and then marks it DOWNLOADED. Each change fires the map's status
            // listener, if one is attached.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.djopusterbaruoffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver act on KEY, PATH and the rest without
        // keeping the request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
