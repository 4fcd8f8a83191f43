/*
 * Reads a packaged asset's tags off the main thread. doInBackground opens the descriptor's byte
 * range with MediaMetadataRetriever and hands it to readTags. onPostExecute then delivers the
 * result to the listener on the main thread.
 */
package com.evravel.djopusterbaruoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track. The listener gets an item holding the tags, or null
 * when the file can't be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others passed to execute are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor points into a range of
            // a larger file, not a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable media from setDataSource or readTags surfaces as a RuntimeException and
            // becomes a null result.
            return null;
        } finally {
            try {
                retriever.release();
                // Both the retriever and the descriptor are released whether or not the read
                // succeeded.
                file.close();
            } catch (IOException e) {
                // the tags were read; nothing is left to do with the file
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem trackItem) {
        listener.onTrackInfoReady(trackItem, null);
    }
}
