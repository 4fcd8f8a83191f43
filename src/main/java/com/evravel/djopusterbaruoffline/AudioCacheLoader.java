/*
 * Handles one load request at a time on an IntentService worker thread. onHandleIntent checks that
 * the file exists, parses it with read into an AudioCacheMap and registers the map with
 * AudioCacheService, then broadcasts the result locally. read is also called directly by
 * AudioCacheUpdater when no map is registered. The map it builds has the default capacity and no
 * delete listener.
 */
package com.evravel.djopusterbaruoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME, as AudioCacheSaver writes it, from the app's files directory,
 * registers the map with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each
 * carrying FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.example.djopusterbaruoffline.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        // A missing file is reported as FILE_NOT_FOUND rather than ERROR, and no map is
        // registered.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(fileName, read(this, fileName));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // Unreadable bytes, malformed JSON, a missing field or an unknown state name
                // (IllegalArgumentException from valueOf) all end as ERROR, and nothing is
                // registered.
                result = "ERROR";
            }
        }
        // The result is the action's suffix, so a receiver filters on a separate action for each
        // outcome.
        Intent broadcast = new Intent("com.example.djopusterbaruoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        // The MERGE_AND_DELETE flag is echoed back, false when absent, so the receiver knows what
        // the request asked for.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // The whole file is read in one go into a buffer sized from its length. readFully throws
        // EOFException if fewer bytes arrive.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONArray entries = new JSONArray(new String(data, StandardCharsets.UTF_8));
        // Entries are put in file order, so the first entry in the file becomes the eldest. If the
        // file holds more entries than the default capacity, the oldest are evicted while loading
        // and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            // valueOf throws IllegalArgumentException for a state name the enum lacks.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            item.fileName = entry.getString("file");
            item.size = entry.getInt("size");
            map.put(entry.getString("url"), item);
        }
        return map;
    }
}
