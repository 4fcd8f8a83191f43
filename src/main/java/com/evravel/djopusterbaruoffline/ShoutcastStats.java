/*
 * Turns the text of a Shoutcast "/7.html" page into public counters plus a song title. parse
 * strips markup first, so the comma line is read whether or not HTML wraps it. A caller gets one
 * of three results: a filled instance, null when the page doesn't parse, or the shared EMPTY
 * instance meaning "no stats".
 */
package com.evravel.djopusterbaruoffline;

/**
 * The statistics that a Shoutcast server gives on its "/7.html" page: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the song title.
 */
public class ShoutcastStats {
    /**
     * Built once with every counter 0 and the title "", so callers tell the no-stats case by
     * identity, not by field values.
     */
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    public int currentListeners;
    /** 1 while the stream is up, 0 while it is down. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one instance that stands for "no stats"; callers compare against it by identity. */
    public static ShoutcastStats empty() {
        return EMPTY;
    }

    /**
     * Reads the comma-separated line of a "/7.html" page; the song title is the rest of the line
     * and may hold commas. Returns null when the page holds no such line.
     */
    static ShoutcastStats parse(String page) {
        // The (?s) flag lets "." match newlines, so a tag spanning lines is removed too. For
        // example, "<html><body>5,1,10,100,4,128,Song, live</body></html>" becomes
        // "5,1,10,100,4,128,Song, live".
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // Limit 7 keeps every comma after the sixth inside the last field. The example gives six
        // numbers and then "Song, live".
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastStats stats = new ShoutcastStats();
        // Any field that isn't an integer, including an empty one, drops the whole result rather
        // than leaving some counts filled.
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Exactly six fields leaves the title ""; a title that is present is kept untrimmed.
        stats.songTitle = fields.length > 6 ? fields[6] : "";
        return stats;
    }

    /** The title of the song now playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
