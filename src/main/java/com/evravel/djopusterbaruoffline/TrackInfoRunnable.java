package com.evravel.djopusterbaruoffline;

/**
 * Shows track info from the item alone, with all tag fields empty.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio612148 activity;
    final AudioItem item;

    TrackInfoRunnable(final Audio612148 a, final AudioItem i) {
        activity = a;
        item = i;
    }

	@Override
	public final void run() {
		// Dialog 2 opens only after the fields and showingTrackInfo are set.
		activity.removeDialog(3);
		activity.setupControlsClick();
		activity.updateControls();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.checkWriteTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
