/*
 * Declares StatusCallback, through which AudioCacheMap reports an entry's url and current state
 * whenever its state or pin changes.
 */
package com.evravel.djopusterbaruoffline;

/**
 * A party that follows the audio cache, told of each change of an entry's state.
 */
public interface AudioCacheListener {

    interface StatusCallback {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
