/*
 * Holds an ordered track list with a cursor and moves that cursor by repeat and shuffle rules, and
 * also builds such lists and stores them. PlaylistExpander.build turns resource or handed-in
 * tracks into a Playlist, putting the episodes parsed from each podcast feed in place of that
 * feed's entry. PlaylistLoader writes a Playlist to a private file as JSON and reads it back. Each
 * helper runs once: its state goes from PENDING to RUNNING, then to DONE or FAILED, and cancel can
 * set CANCELLED from another thread. The cursor and shuffle order are changed only inside methods
 * synchronized on the playlist, and the modes are volatile so any thread can set them.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of an audio screen in list order, with the current track, the repeat and shuffle
 * modes that advance and rewind follow, and the details of the podcast feed the list was expanded
 * from. PlaylistExpander builds a playlist, PlaylistLoader saves and loads one as JSON.
 */
public class Playlist {

    /**
     * OFF stops at either end. ONE_TRACK repeats a completed track and wraps like ALL_TRACKS on
     * manual moves. ALL_TRACKS wraps round at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE makes advance and rewind walk the order array instead of list indexes.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /**
     * Why the player moves on: the user asked (MANUAL) or the track ended (COMPLETED). Only a
     * COMPLETED track is played again under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** The playlist key, for example "Audio612130/playlist_1"; its folder part names the asset folder. */
    public final String id;
    /** Class name of the activity that owns the list. */
    public String ownerName;
    public String title;
    public String description;
    public String link;
    public String creator;
    public String image;
    /** Asset folder that the list's asset urls are relative to; null for the assets root. */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    /**
     * Volatile, so the synchronized moves see a mode set on another thread without that thread
     * taking the lock.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Stored as handed in; every size check reads its current size.
     */
    private final List<AudioItem> items;
    /**
     * Index into items, or -1 when there is no current track. setCurrentIndex does not check the
     * range, so an out-of-range value makes getCurrentItem return null.
     */
    private int currentIndex;
    /** Play order under SHUFFLE: order[position] is a list index. */
    private int[] order;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // An empty list starts with no current track, so getCurrentItem returns null and advance
        // and rewind return false.
        this.currentIndex = items.isEmpty() ? -1 : 0;
        // Only a slash after the first character gives a folder: "a/b/list" has its last slash at
        // 3 and gives folder "a/b", while "/list" (slash at 0) and "list" give null.
        int slash = (id != null) ? id.lastIndexOf('/') : -1;
        this.folder = (slash > 0) ? id.substring(0, slash) : null;
    }

    /**
     * Comparisons need no preparation in this model: the lists compare their ids and tracks as
     * they are.
     */
    public static void ensureReady() {
    }

    /**
     * True when the resource playlist holds an expandable entry, a podcast feed with a url.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the end of the shorter array. A type name that is not a Source makes valueOf
        // throw IllegalArgumentException.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            // A podcast entry with an empty file has no feed to expand and does not count.
            if ((AudioItem.Source.valueOf(types[i]) == AudioItem.Source.PODCAST) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemPath(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * True when the row is the current track and has something to play.
     */
    public synchronized boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // Only the current row can be playable, however good the url of any other row is.
        return (index == currentIndex) && (item != null) && (item.url != null) && (item.url.length() > 0);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, so when a list holds duplicates the first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfPath(String path) {
        for (int i = 0; i < items.size(); i++) {
            // Exact url comparison. A null path never matches, and tracks with a null url never
            // match either.
            if ((path != null) && path.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns false when there is none to move to.
     * Under ONE_TRACK a COMPLETED track stays current; past the last track ONE_TRACK and
     * ALL_TRACKS start over at the first, OFF stops.
     */
    public synchronized boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // The isValidIndex check lets an empty cursor move on: with -1, ONE_TRACK falls through
        // and moves to the first track.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.COMPLETED) && isValidIndex(currentIndex)) {
            return true;
        }
        // Works in play-order positions, not list indexes; under SEQUENTIAL the two are the same.
        // An index missing from the order gives -1, so the next position is 0.
        int position = positionOf(currentIndex) + 1;
        // Example: four tracks, SEQUENTIAL, current 3. The position becomes 4, which reaches
        // count. OFF returns false and keeps 3, while the repeat modes go to position 0, index 0.
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // Maps the position back to a list index. positionOf has already built a shuffle order if
        // one was missing.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order and returns false when there is none. Before the
     * first track, OFF stops and the repeat modes go round to the last.
     */
    public synchronized boolean rewind() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Example: SEQUENTIAL, current 0. The position becomes -1. OFF returns false, and
        // ALL_TRACKS moves to position 3 of four, index 3.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE that starts with the current track.
     */
    public synchronized void shuffle() {
        int count = items.size();
        // Rebuilt from scratch, so the order always has exactly one entry per track.
        order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // Fisher-Yates: each step swaps position i with a random position at or before it, so
        // every permutation is equally likely.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Swaps the current track into position 0 so play goes on from it: order [1,2,0] with
        // current 2 becomes [2,1,0]. With current -1 nothing matches and the drawn order stays.
        for (int i = 0; i < count; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Play position of a list index. Under SHUFFLE it builds the order on first use, or after the
     * track count changed, so it must run before indexAt. Returns -1 for an index that is not in
     * the order.
     */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        if ((order == null) || (order.length != items.size())) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads order directly, so under SHUFFLE it depends on positionOf having just built an order
     * of the right length.
     */
    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
    }

    /**
     * True when the other playlist is the same list, the one with the same id, whatever its
     * tracks.
     */
    public boolean isSameList(Playlist other) {
        // A list with a null id equals only itself.
        return (other == this) || ((other != null) && (id != null) && id.equals(other.id));
    }

    /**
     * True when the other playlist is the same list with the same tracks in the same play order.
     */
    public synchronized boolean isSameTracks(Playlist other) {
        if (other == this) {
            return true;
        }
        // Checks the sizes first, then compares the tracks pair by pair in list order.
        if ((other == null) || (other.items.size() != items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        // The play order counts only while this list is in SHUFFLE. Two shuffled lists with
        // different drawn orders differ, and so does a list whose order is not built yet against
        // one whose order is.
        return (shuffleMode != ShuffleMode.SHUFFLE) || java.util.Arrays.equals(order, other.order);
    }

    /**
     * True when the object is this playlist or the same list holding the same tracks with the
     * same current track.
     */
    public boolean isSameAs(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Checks the id first, then the tracks and order, then the cursor, and stops at the first
        // mismatch.
        return isSameList(playlist) && isSameTracks(playlist) && (getCurrentIndex() == playlist.getCurrentIndex());
    }

    /**
     * Builds a playlist from the resource arrays of a screen (withResources) or from tracks handed
     * in (addTracks). build() replaces each podcast feed entry with the feed's episodes, fetched
     * over HTTP, and puts the first feed's title, description, link, author and image on the list.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist id, and its folder part becomes the playlist's folder.
         */
        public String playlistKey;
        public String ownerName;
        /**
         * These detail fields are fallbacks, used for whatever the first feed does not supply.
         */
        public String title;
        public String description;
        public String link;
        public String creator;
        public String image;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Entries as given, with podcast entries not yet expanded; build reads them in order.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile, so build's checks between tracks and between parser events see a cancel made
         * on another thread.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * The connection now in use, kept here so cancel can disconnect it from another thread and
         * end a blocked read.
         */
        private volatile HttpURLConnection connection;

        /**
         * A screen's builder; the key, modes and owner are set on the fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistKey = id;
            this.title = title;
        }

        /**
         * Each of the four arrays must be at least as long as the files array, because addTracks
         * reads them all by the same index.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Each type string must be a Source name, or valueOf throws.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Returns the playlist, or null when it was cancelled or a feed could not be fetched or
         * read.
         */
        public Playlist build() {
            // Checks and sets the state under the lock, so only one caller ever runs the build. A
            // second call, or a call after cancel, gets null.
            synchronized (this) {
                if (state != PlaylistLoader.LoadState.PENDING) {
                    return null;
                }
                state = PlaylistLoader.LoadState.RUNNING;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            String[] details = null;
            try {
                // Keeps the given order: plain tracks stay in place, and each feed's episodes go
                // where the feed entry was.
                for (AudioItem track : tracks) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (track.source == AudioItem.Source.PODCAST) {
                        String[] feed = fetchFeed(track.url, items);
                        // Only the first feed supplies the list's details, even if a later feed
                        // has more of them.
                        if (details == null) {
                            details = feed;
                        }
                    } else {
                        items.add(track);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(PlaylistLoader.LoadState.FAILED);
                return null;
            }
            // A cancel during the last feed makes readFeed return partial details, so the state is
            // checked again before building.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(playlistKey, items);
            playlist.ownerName = ownerName;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // For each field the feed's value wins over the expander's: a feed with a title but no
            // image gives the feed's title and the expander's image.
            playlist.title = pick(details, 0, title);
            playlist.description = pick(details, 1, description);
            playlist.link = pick(details, 2, link);
            playlist.creator = pick(details, 3, creator);
            playlist.image = pick(details, 4, image);
            finish(PlaylistLoader.LoadState.DONE);
            return playlist;
        }

        private static String pick(String[] details, int i, String fallback) {
            // The details slots follow readFeed's names list: 0 title, 1 description, 2 link, 3
            // author, 4 image.
            return ((details != null) && (details[i] != null)) ? details[i] : fallback;
        }

        /**
         * Adds the feed's episodes that have an enclosure to items and returns the feed's title,
         * description, link, author and image (each null when the feed has none).
         */
        private String[] fetchFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            // Allows 15 s to connect and 30 s between reads, so a stalled server fails the build
            // instead of hanging it.
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            try {
                // Any status other than 200 fails the feed, and with it the build.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Feed " + url + " answered " + http.getResponseCode());
                }
                InputStream in = http.getInputStream();
                try {
                    return readFeed(in, items);
                } finally {
                    in.close();
                }
            } finally {
                // Always disconnects and clears the field, so a later cancel never touches a
                // finished connection.
                http.disconnect();
                connection = null;
            }
        }

        private String[] readFeed(InputStream in, List<AudioItem> items) throws IOException, XmlPullParserException {
            // The order matches the details slots, so names.indexOf gives the slot for a tag.
            final List<String> names = java.util.Arrays.asList("title", "description", "link", "author", "image");
            String[] details = new String[5];
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the document itself.
            parser.setInput(in, null);
            AudioItem episode = null;
            boolean inImage = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A cancel stops the parse and returns whatever was read; build then sees the
                // cancel and returns null.
                if (isCancelled()) {
                    return details;
                }
                String name = parser.getName();
                // Drops any namespace prefix, so "itunes:author" counts as author and
                // "itunes:image" counts as image.
                name = (name != null) ? name.substring(name.indexOf(':') + 1) : null;
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // Episodes without an enclosure url are dropped.
                        if ((episode.url != null) && (episode.url.length() > 0)) {
                            items.add(episode);
                        }
                        episode = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                } else if (event == XmlPullParser.START_TAG) {
                    // Read before the tag checks, but only the image branch uses it, for tags that
                    // carry the image as an href attribute.
                    String href = parser.getAttributeValue(null, "href");
                    if ("item".equals(name)) {
                        // An episode starts with no url and an empty title and description; its
                        // child tags fill them in.
                        episode = new AudioItem(null, "", "", AudioItem.Source.REMOTE);
                    } else if (episode != null) {
                        if ("enclosure".equals(name)) {
                            episode.url = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(name)) {
                            // nextText leaves the parser on the closing tag, which the loop then
                            // steps past.
                            episode.title = parser.nextText().trim();
                        } else if ("description".equals(name)) {
                            episode.description = parser.nextText().trim();
                        }
                    } else if (inImage) {
                        if ("url".equals(name)) {
                            setDetail(details, 4, parser.nextText());
                        }
                    } else if ("image".equals(name) && (href != null)) {
                        setDetail(details, 4, href);
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if (names.contains(name) && (parser.getDepth() == 3)) {
                        setDetail(details, names.indexOf(name), parser.nextText());
                    }
                }
            }
            return details;
        }

        /**
         * Trims the value and keeps the first non-empty one, so the earliest tag wins but an empty
         * tag does not block a later one.
         */
        private static void setDetail(String[] details, int i, String value) {
            value = value.trim();
            if ((details[i] == null) && (value.length() > 0)) {
                details[i] = value;
            }
        }

        /**
         * Only a running build moves on, so DONE or FAILED never overwrites a cancel that is
         * already recorded.
         */
        private synchronized void finish(PlaylistLoader.LoadState next) {
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = next;
            }
        }

        /**
         * Works from any thread and in any state, so even a finished expander becomes CANCELLED.
         * Disconnecting the live connection makes a blocked read fail at once.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time of the save, and loads it
     * back. A missing file throws FileNotFoundException; a file that is not a playlist leaves
     * the loader FAILED.
     */
    public static class PlaylistLoader {
        /**
         * Shared with PlaylistExpander. A loader or an expander leaves PENDING only once.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so setting CANCELLED from another thread stops load between reads.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * The playlist to save, or the one read by load. It stays as it was when load fails or is
         * cancelled.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Allows one save or one load per loader; later calls do nothing.
         */
        private synchronized boolean start() {
            if (state != LoadState.PENDING) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private synchronized void finish(LoadState next) {
            if (state == LoadState.RUNNING) {
                state = next;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Returns quietly and writes nothing when the loader has already run or was cancelled.
            if (!start()) {
                return;
            }
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                // The JSON is built before the file is opened, so a failure here leaves any
                // existing file untouched.
                data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            finish(LoadState.DONE);
        }

        public void load(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time and stops between reads once the loader is cancelled.
                for (int n; ((n = in.read(buffer)) != -1) && !isCancelled(); ) {
                    data.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns with the state still CANCELLED and the playlist unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                // A file with no timestamp, no tracks array or no modes throws JSONException,
                // which leaves the loader FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoadState.DONE);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(LoadState.FAILED);
            }
        }

        /**
         * The context is not used. A loader made without a playlist returns null until a load
         * succeeds.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put removes the key when the value is null, so null fields are left
                // out and optString reads them back as null.
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("source", item.source.name()));
            }
            // The cursor and the modes are saved but the shuffle order is not, so a loaded SHUFFLE
            // list draws a new order on its first move.
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("ownerName", playlist.ownerName).put("title", playlist.title)
                    .put("description", playlist.description).put("link", playlist.link)
                    .put("creator", playlist.creator).put("image", playlist.image)
                    .put("currentIndex", playlist.getCurrentIndex())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Source is the only required field of a track; if it is missing, getString throws
                // JSONException.
                AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // The constructor derives the folder from the saved id.
            Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.ownerName = json.optString("ownerName", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.link = json.optString("link", null);
            playlist.creator = json.optString("creator", null);
            playlist.image = json.optString("image", null);
            // Without a saved index the constructor's value stays: 0, or -1 for an empty list.
            playlist.setCurrentIndex(json.optInt("currentIndex", playlist.getCurrentIndex()));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            return playlist;
        }
    }
}
