/*
 * Keeps per-url cache records in a LinkedHashMap built in access order, so every get or put moves
 * an entry to the end and the head is always the least recently touched. removeEldestEntry
 * enforces the capacity after each insert and deletes the evicted entry's file on a
 * FileDeleteTask. The setters create missing entries through entry, and setState and setCached
 * fire statusListener only on a real change. The public accessors are synchronized on the map
 * itself, which AudioCacheSaver and merge also lock while copying.
 */
package com.evravel.djopusterbaruoffline;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by url, the least recently used first. Past its capacity the map drops
 * its oldest entry and deletes that entry's file, which it reports to the delete listener. Each
 * change of an entry's state or pin reaches the status listener.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    public interface AudioCacheMapListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /** The shared map that stands for none; it keeps no entry. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener.StatusCallback statusListener;
    public AudioCacheMapListener deleteListener;
    private final int capacity;

    public AudioCacheMap(int capacity, AudioCacheMapListener deleteListener) {
        // The third argument, true, selects access order; 16 and 0.75 are the usual initial
        // capacity and load factor.
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // put calls this after each insertion. With capacity 3, the fourth distinct url evicts the
        // entry touched least recently. EMPTY's capacity of 0 means anything put into it is
        // dropped at once.
        if (size() <= capacity) {
            return false;
        }
        final String uri = eldest.getKey();
        String name = eldest.getValue().fileName;
        final File file = new File(getDirectory(), name);
        // An entry without a file name, or whose file is already gone, is evicted with no delete
        // task and no delete report.
        if ((name.length() > 0) && file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    // The listener field is read when the task finishes, so the current listener
                    // gets the report.
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(uri, file.getPath(), success);
                    }
                }
            }).execute(file.getPath());
        }
        // Returning true removes the eldest entry from the map at once; the file deletion runs
        // separately and may finish later.
        return true;
    }

    public synchronized boolean contains(String uri) {
        return containsKey(uri);
    }

    /** Whether the entry's downloaded file is kept (pinned). */
    public synchronized boolean isCached(String uri) {
        // get counts as an access, so this check also makes the entry the most recent; containsKey
        // in contains does not reorder.
        CacheItem item = get(uri);
        return (item != null) && item.pinned;
    }

    public synchronized void setCached(String uri, boolean cached) {
        // entry creates a missing record, so setting a pin on a new url can evict another entry.
        CacheItem item = entry(uri);
        // Notifies only on a real change, so repeated calls cause no extra status reports.
        if (item.pinned != cached) {
            item.pinned = cached;
            statusChanged(uri, item.state);
        }
    }

    /** The entry's state; NONE for a url without an entry. */
    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = entry(uri);
        if (item.state != state) {
            item.state = state;
            statusChanged(uri, state);
        }
    }

    public synchronized void setSize(String uri, int size) {
        // A size change never notifies the status listener.
        entry(uri).size = size;
    }

    public synchronized void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
        setSize(uri, size);
        setState(uri, state);
    }

    /** The entry of uri, or an empty item when it has none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = get(uri);
        // The fallback empty item is not stored, so changes made to it do not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of the file of the entry uri; a name that is no entry's key is taken as a file name
     * in the cache directory. Empty when there is no file name.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = get(uri);
        // A url with no entry is used as the file name itself.
        String name = item != null ? item.fileName : uri;
        return ((name == null) || (name.length() == 0)) ? "" : new File(getDirectory(), name).getPath();
    }

    /** The name of the entry's file in the cache directory; empty when it has none. */
    public synchronized String getFileName(String uri) {
        CacheItem item = get(uri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    /** The file name that the download of uri takes: the hex MD5 digest of the url. */
    public String generateFileName(String uri) {
        try {
            // Every url gives 16 digest bytes, printed as 32 lowercase hex digits; %032x keeps the
            // leading zeros that BigInteger drops.
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // MessageDigest implementations on the Java platform are required to provide MD5, so
            // this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The folder of the downloaded files, in the app's files directory. */
    public String getDirectory() {
        return new File(AndromoApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Takes in the entries of other, which win over this map's own, except that an entry whose
     * file is kept is not replaced by one whose file isn't.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copying under other's lock takes a snapshot, so the two maps' locks are not held
        // together for the whole loop.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other);
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem own = get(entry.getKey());
            // The incoming entry wins unless this map's entry is pinned and the incoming one is
            // not. The same CacheItem objects are put, not copies, and each put may evict this
            // map's eldest entries.
            if ((own == null) || !own.pinned || entry.getValue().pinned) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private CacheItem entry(String uri) {
        CacheItem item = get(uri);
        if (item == null) {
            // New records start from CacheItem.empty() and are stored at once, which may trigger
            // eviction.
            item = CacheItem.empty();
            put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.CacheState state) {
        if (statusListener != null) {
            // Runs while this map's lock is held, because every caller is synchronized.
            statusListener.onStatusChanged(uri, state);
        }
    }
}
