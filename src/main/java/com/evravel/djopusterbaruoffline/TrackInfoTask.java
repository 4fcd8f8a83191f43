/*
 * Base for background track-info lookups. Subclasses pick Params and Result, do the work, and call
 * the stored listener from onPostExecute. readTags is the shared step that turns a
 * MediaMetadataRetriever with its source set into an AudioItem. AsyncTask skips onPostExecute for
 * a cancelled task, which is how cancelling keeps the listener from being called.
 */
package com.evravel.djopusterbaruoffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up the info of a track in the background and hands it to a TrackInfoListener. Cancelling
 * the task keeps the listener from being called.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    protected final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * An item that holds the title, album, artist and year tags of the track that the retriever
     * was set to; tags the track lacks stay null.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source. Each extractMetadata result, including
        // null for a missing tag, is written straight into the item.
        AudioItem trackItem = AudioItem.empty();
        trackItem.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        trackItem.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackItem.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackItem.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return trackItem;
    }
}
