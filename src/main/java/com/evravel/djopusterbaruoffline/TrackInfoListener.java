package com.evravel.djopusterbaruoffline;

/**
 * Passes fetcher callbacks for one item to the activity.
 */
final class TrackInfoListener implements TrackInfoFetcher.TrackListener {
    final Audio612148 activity;
    final AudioItem item;

    TrackInfoListener(final Audio612148 a, final AudioItem i) {
        activity = a;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        // Shows the fetched info together with the item it was requested for.
        activity.showTrackInfo(item, t);
    }

    @Override
    public final void onResponse(String metadata, int streamId) {
        // keep the response text for the result codes -3 and -1
        if (streamId == -3 || streamId == -1) {
            activity.lastBadHtml = metadata;
        }
    }
}
