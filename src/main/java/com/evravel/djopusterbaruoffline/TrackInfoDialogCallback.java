package com.evravel.djopusterbaruoffline;

/**
 * Fills the track info fields from the tags. Null tags leave artist, album and year empty.
 */
final class TrackInfoDialogCallback implements DialogCallback {
    final Audio612148 activity;
    final AudioItem item;

    TrackInfoDialogCallback(final Audio612148 a, final AudioItem i) {
        activity = a;
        item = i;
    }

	@Override
	public final void onTagsRead(TrackTags tags) {
		// Dialog 3 is closed first; dialog 2 is opened last, once every field is set.
		activity.removeDialog(3);
		activity.setupControlsClick();
		activity.trackInfoTitle = item.title;
		if (tags != null) {
			activity.trackInfoArtist = tags.artist;
			activity.trackInfoAlbum = tags.album;
			activity.trackInfoYear = tags.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, even when tags are present.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.checkWriteTrackInfo();
		activity.showingTrackInfo = true;
		activity.updateControls();
		activity.showDialog(2);
	}
}
