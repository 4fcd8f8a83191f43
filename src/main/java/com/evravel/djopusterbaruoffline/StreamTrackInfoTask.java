/*
 * Reads a track's tags on AsyncTask's background thread through the inherited readTags, then hands
 * the item to the listener on the main thread, with null as the second argument. A failed read
 * delivers null instead of an item. Only the first url passed to execute is used.
 */
package com.evravel.djopusterbaruoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its url, a remote file or a local path. The listener gets an item
 * holding the tags, or null when the track can't be read.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String, AudioItem> {

    public StreamTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https urls use the overload that takes a header map; anything else is
            // passed as a path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so every retriever created here is released.
            try {
                retriever.release();
            } catch (IOException e) {
                // the tags were read; nothing is left to release
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem trackItem) {
        listener.onTrackInfoReady(trackItem, null);
    }
}
