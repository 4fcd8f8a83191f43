/*
 * Plain public fields that callers read and set directly; a new entry has state NONE, is not
 * pinned, has an empty file name and a size of 0.
 */
package com.evravel.djopusterbaruoffline;

/**
 * The cache entry of one track: its state, whether its downloaded file is kept (pinned), the name
 * of that file in the cache directory and the size recorded for it.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    /** The file's name inside the cache directory; empty while the entry has no file. */
    public String fileName = "";
    public int size;

    /** A new entry with no state, no file and nothing pinned. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
