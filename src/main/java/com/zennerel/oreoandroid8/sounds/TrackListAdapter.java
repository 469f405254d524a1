/*
 * The screen supplies the playlist, two listeners and the row layout; setPlaylist swaps the list
 * and redraws every row. Binding and the context menu both ask AudioService.serviceFor(playlist)
 * and the audio cache about the row's track and use the same test for the current track. The view
 * holder hands clicks and context menu requests to the listeners with the row's adapter position.
 * A null playlist shows an empty list.
 */
package com.zennerel.oreoandroid8.sounds;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, each with its state: playing or paused from the audio service,
 * else the audio cache's state. A long press builds the row's context menu: the screen adds its
 * entries, then the adapter those that the row's state allows.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used to inflate rows and to look up state strings.
     */
    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist,
                            @LayoutRes int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null only without a playlist; bound rows never see that, because getItemCount is then 0.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.state.setText(stateText(position, item));
    }

    private String stateText(int position, AudioItem item) {
        // A play state shows only when a service is playing this playlist, this position is its
        // current one and the service's current item is this track; otherwise the cache state is
        // shown.
        AudioService service = AudioService.serviceFor(playlist);
        if (service != null && playlist.isCurrent(position)
                && AudioItem.isSameItem(item, service.getCurrentItem())) {
            return context.getString(service.isPaused() ? R.string.track_state_paused
                    : R.string.track_state_playing);
        }
        CacheItem cacheItem = cacheItem(item);
        // cache_states is indexed by the status ordinal, so its entries must follow the order of
        // CacheItem.Status; NONE shows no text.
        return cacheItem.state == CacheItem.Status.NONE ? ""
                : context.getResources().getStringArray(R.array.cache_states)[cacheItem.state.ordinal()];
    }

    private static CacheItem cacheItem(AudioItem item) {
        // With no cache loaded, every track reads as CacheItem.empty().
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Adds groups 6 and 11 to 19, which the screens handle in onContextItemSelected, with the
     * row's position as the item id.
     */
    private void addRowEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItem(item);
        AudioService service = AudioService.serviceFor(playlist);
        // Same three-part test as in stateText, so the menu agrees with the state shown in the
        // row.
        boolean current = service != null && playlist.isCurrent(position)
                && AudioItem.isSameItem(item, service.getCurrentItem());
        // Queued and running downloads both count, so neither offers a second download.
        boolean downloading = cacheItem.state == CacheItem.Status.QUEUED
                || cacheItem.state == CacheItem.Status.DOWNLOADING;
        menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
        // Download entries appear only for downloadable, non-live tracks that are neither cached
        // nor being fetched; a queued track offers cancel instead.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.cached && !downloading) {
            menu.add(11, position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one of play and play again is offered.
        if (current) {
            menu.add(15, position, ContextMenu.NONE, R.string.audio_context_menu_play_again);
        } else {
            menu.add(14, position, ContextMenu.NONE, R.string.audio_context_menu_play);
        }
        // Pause and stop need the current track and a service that reports playing.
        if (current && service.isPlaying()) {
            menu.add(16, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
        }
        // Reset appears for the current track, or for any track whose cached position is above 0.
        if (current || cacheItem.progress > 0) {
            menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_reset_position);
        }
        // Only tracks already in the cache can have their download deleted.
        if (cacheItem.cached) {
            menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
            // The holder itself handles clicks and context menu requests for its row.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION (-1) while the list is being updated, and the
            // listener receives it as it is.
            itemClickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries go in first, so they are listed before the adapter's entries,
            // all of which share the same order value.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            addRowEntries(menu, position);
        }
    }
}
