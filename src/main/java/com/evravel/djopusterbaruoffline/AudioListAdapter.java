/*
 * Binds a Playlist to a RecyclerView. Each bind reads the current index and playerState from the
 * playlist, and the track's cache record from the map AudioCacheService registered under
 * CACHE_FILE_NAME. While attached, the adapter listens for STATUS_CHANGE local broadcasts and
 * rebinds every row, so the cache labels follow the downloads. Row taps and context menus go to
 * the screen's listeners. addPlayerEntries then appends the cache and playback entries, each in
 * its own group with the row position as the item id.
 */
package com.evravel.djopusterbaruoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, whether it is the current or playing
 * track, and its cache state while caching is on. A row's tap and its context menu go to the
 * screen; the menu also offers the cache and player entries (groups 11 to 19) that apply to the
 * row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    /** The cache file that both audio screens select in the cache service. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /** Sent by AudioCacheService whenever an entry's state changes. */
    private static final String STATUS_CHANGE = "com.example.djopusterbaruoffline.AudioCache.broadcast.STATUS_CHANGE";

    public interface ItemClickListener {
        void onPlaylistItemClick(int layoutPosition);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu contextMenu, int layoutPosition);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * Any status change redraws all rows, since the broadcast is not mapped to a position here.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can differ in size and order, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The track of the row, or null for a position outside the playlist. */
    public AudioItem getItem(int position) {
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registered on attach and unregistered on detach, so the receiver is active only while a
        // RecyclerView uses this adapter.
        IntentFilter filter = new IntentFilter(STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A row with no item is still bound with blank text, so a position outside the playlist
        // does not throw.
        holder.title.setText(item != null ? item.title : "");
        // Only the row at the playlist's current index is bold and can show the playback icon.
        boolean current = (playlist != null) && (playlist.getCurrentIndex() == position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Playing shows a play arrow and Paused a pause icon. Any other state hides the icon but
        // keeps its space (INVISIBLE), so titles stay aligned.
        if (current && (playlist.playerState == AudioService.PlayerState.Playing)) {
            holder.nowPlaying.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.nowPlaying.setVisibility(View.VISIBLE);
        } else if (current && (playlist.playerState == AudioService.PlayerState.Paused)) {
            holder.nowPlaying.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.nowPlaying.setVisibility(View.VISIBLE);
        } else {
            holder.nowPlaying.setVisibility(View.INVISIBLE);
        }
        // A label of 0 means no cache text, and the view is GONE, so the row collapses.
        int label = (item != null) ? getCacheLabel(getCacheItem(item)) : 0;
        if (label != 0) {
            holder.cacheState.setText(label);
            holder.cacheState.setVisibility(View.VISIBLE);
        } else {
            holder.cacheState.setVisibility(View.GONE);
        }
    }

    /** The track's cache entry, or null while caching is off or the track has none. */
    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap map = AudioCacheService.getMap(CACHE_FILE_NAME);
        // Caching off, no registered map or no record each hide the label. contains does not
        // reorder the access-ordered map, but getItem does, so binding a row with a record makes
        // that entry the most recently used.
        if (!CachePreferences.isCacheEnabled() || (map == null) || !map.contains(item.url)) {
            return null;
        }
        return map.getItem(item.url);
    }

    private static int getCacheLabel(CacheItem cacheItem) {
        if (cacheItem == null) {
            return 0;
        }
        // A pinned entry shows as downloaded whatever its state.
        if (cacheItem.pinned) {
            return R.string.cache_state_downloaded;
        }
        switch (cacheItem.state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case DOWNLOADED:
                return R.string.cache_state_downloaded;
            case CANCELLED:
                return R.string.cache_state_cancelled;
            case ERROR:
                return R.string.cache_state_error;
            // NONE and any other state show no label.
            default:
                return 0;
        }
    }

    /** Adds the entries of groups 11 to 19 that apply to the row at position. */
    private void addPlayerEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // A pinned entry counts as downloaded regardless of its state.
        boolean downloaded = (cacheItem != null) && (cacheItem.pinned || (cacheItem.state == CacheItem.CacheState.DOWNLOADED));
        boolean downloading = (cacheItem != null)
                && ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING));
        // The download entries appear only for REMOTE tracks, since live streams are excluded,
        // with caching on and no download done or under way.
        if (CachePreferences.isCacheEnabled() && item.isDownloadable() && !item.source.isLiveStream()
                && !downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // playlist is non-null here, because onCreateContextMenu calls this only for a valid
        // index.
        boolean current = playlist.getCurrentIndex() == position;
        AudioService.PlayerState state = playlist.playerState;
        // Exactly one of groups 14, 15 or 16 is added: pause for the playing current row, play for
        // the paused current row, and plain play otherwise.
        if (current && (state == AudioService.PlayerState.Playing)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (current && (state == AudioService.PlayerState.Paused)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        boolean active = current && ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Paused));
        if (active) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is offered for the active track, or for any track whose record has a positive
        // size.
        if (active || ((cacheItem != null) && (cacheItem.size > 0))) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView nowPlaying;
        final TextView cacheState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            nowPlaying = (ImageView) row.findViewById(R.id.now_playing);
            cacheState = (TextView) row.findViewById(R.id.cache_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The drawn position is passed on as the playlist index.
            clickListener.onPlaylistItemClick(getLayoutPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getLayoutPosition();
            // The screen's own entries come first, and the adapter's are added after them.
            menuListener.populateContextMenu(menu, position);
            // The player entries need a valid row; an invalid position leaves only the screen's
            // entries.
            if ((playlist != null) && playlist.isValidIndex(position)) {
                addPlayerEntries(menu, position);
            }
        }
    }
}
