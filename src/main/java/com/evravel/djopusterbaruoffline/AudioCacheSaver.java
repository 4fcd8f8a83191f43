/*
 * Persists a registered cache map on a foreground IntentService. onStartCommand promotes the
 * service and shows a notification before the request is queued. onHandleIntent looks the map up
 * with AudioCacheService.getMap, writes it with write and broadcasts the outcome locally. write
 * stores each entry's url, state name, pinned flag, file and size, the fields
 * AudioCacheLoader.read expects, and AudioCacheUpdater calls it too. foregroundNotification builds
 * the notification that both foreground cache services show.
 */
package com.evravel.djopusterbaruoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory, as a JSON array of its entries, and broadcasts SAVED, CANCELLED when no map is
 * registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.djopusterbaruoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started as a foreground service, it shows its notification at once.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this, R.string.saving_audio_cache));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "SAVED";
        if (map == null) {
            // With no map under that name there is nothing to save, and the file is left as it is.
            result = "CANCELLED";
        } else {
            try {
                write(this, fileName, map);
            } catch (IOException | JSONException e) {
                // I/O and JSON failures both become ERROR.
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.djopusterbaruoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // Holding the map's lock keeps its synchronized puts and evictions out during iteration.
        // Iterating an access-ordered map does not reorder it.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("url", entry.getKey()).put("state", item.state.name())
                        .put("pinned", item.pinned).put("file", item.fileName).put("size", item.size));
            }
        }
        // MODE_PRIVATE replaces any existing file of that name, which only this app can read.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /** The notification of a foreground cache service, in the channel that AudioCacheService makes. */
    static Notification foregroundNotification(Context context, int titleId) {
        // Ongoing and without a timestamp, so the user cannot swipe it away while the service
        // works.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleId))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
