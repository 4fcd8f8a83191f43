/*
 * Handles one ringtone request per intent, in order, on the IntentService worker thread.
 * onHandleIntent reads the item, its asset folder and the sound type from the extras.
 * copyToSoundFolder then streams the bytes, which open takes from the assets, the audio cache or
 * the network, into the public folder that getSoundFolder picks. register replaces any MediaStore
 * row for that path, and the uri it returns becomes the default sound. Every request, whether it
 * succeeds or fails, ends in exactly one local broadcast that carries the type.
 */
package com.evravel.djopusterbaruoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (a bundled asset, its
 * cached file or its url) into the public folder of that kind of sound, registers the copy with
 * the MediaStore and sets it as the default. Broadcasts RINGTONE_SET when done, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The package-qualified prefix keeps these action and extra names distinct from those of other
     * components.
     */
    private static final String PREFIX = "com.evravel.djopusterbaruoffline.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ERROR = PREFIX + "ERROR";
    /** The cache file that both audio screens select in the cache service. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null) {
            try {
                File file = copyToSoundFolder(item, folder, type);
                Uri uri = register(file, item, type);
                // A null uri from the MediaStore insert counts as failure, and the default is left
                // unchanged.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException | RuntimeException e) {
                set = false;
            }
        }
        Intent result = new Intent(set ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both results carry the type, so a receiver can tell which kind of sound the answer is
        // about.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getSoundFolder(type));
        // If the folder is missing and cannot be created, the copy stops with an IOException,
        // which onHandleIntent turns into ERROR.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't create " + directory);
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(directory, (name != null) && (name.length() > 0) ? name : item.title);
        InputStream in = open(item, folder);
        // The input is closed after the output, even when the copy fails partway.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** The track's bytes: the asset in the playlist folder, the cached file, or the url. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset urls are relative to the playlist folder: folder "Audio612130" and url
            // "tone.mp3" open "Audio612130/tone.mp3", and a null or empty folder opens the url as
            // it is.
            return getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE_NAME);
        // The cache is used only when it is enabled, the map knows the url and the cached file
        // still exists; otherwise the track is downloaded again.
        if (CachePreferences.isCacheEnabled() && (map != null) && map.isCached(item.url)) {
            File cached = new File(map.getFilePath(item.url));
            if (cached.isFile()) {
                return new FileInputStream(cached);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Any status other than 200 fails the request, which ends in the ERROR broadcast.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
        }
        // The caller reads and closes this stream.
        return connection.getInputStream();
    }

    /** Registers the file with the MediaStore as a sound of the type; its content uri. */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file));
        // Each flag is true only for its own type, so the file is listed just as the kind of sound
        // it was set as.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Always false, so the copy is not listed as music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath chooses the internal or external audio table from the file's path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // A file set before is registered anew, not twice.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }

    private static String getMimeType(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/*";
    }

    private static String getSoundFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // TYPE_RINGTONE and any other type share the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
