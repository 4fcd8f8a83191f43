/*
 * Looks up a live stream's listener statistics for a TrackInfoTask listener. doInBackground turns
 * the stream url into the server's statistics page url, fetches and decodes the page, and hands
 * the text to ShoutcastStats.parse. onPostExecute then passes the result, or null on any failure,
 * to the listener held by TrackInfoTask. Every connection opened is disconnected whatever the
 * outcome.
 */
package com.evravel.djopusterbaruoffline;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast statistics of a live stream from the "/7.html" page of its server. The
 * listener gets the stats, ShoutcastStats.empty() when the page holds none, or null when the page
 * can't be had.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastStats> {
    private static final int TIMEOUT_MILLIS = 15000;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(urls[0]);
            URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers give this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer counts as unavailable and gives null, not empty stats.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Tells two cases apart for the listener: a page that parsed to nothing gives the
            // empty stats, not null.
            ShoutcastStats stats = ShoutcastStats.parse(read(connection.getInputStream()));
            return stats != null ? stats : ShoutcastStats.empty();
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        // This task always passes null as the first argument.
        listener.onTrackInfoReady(null, stats);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // ISO-8859-1 maps every byte to one char, so any bytes decode without error.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
