package com.evravel.djopusterbaruoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the track info fields are not touched.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Audio612148 activity;

    TrackInfoFailedRunnable(final Audio612148 a) {
        activity = a;
    }

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
