/*
 * Binds a Playlist to RecyclerView rows. A null playlist gives zero rows, and setPlaylist swaps
 * the playlist and rebinds everything. Each bind reads the playlist's current index, its
 * playerState and the shared audio_cache.dat map, so a row's state icon changes only when the row
 * is rebound. Taps and long presses look up their position when the event fires and ignore rows no
 * longer in the adapter.
 */
package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The track list of a station screen: one row per playlist item, in the station's own row layout
 * (views R.id.row_title, R.id.row_description and R.id.row_state, each optional). The current
 * track's row is marked selected and shows the player state; another row shows whether its track
 * is downloaded. A tap goes to the TrackClickListener, a long press builds the context menu
 * through the TrackMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * This layout is inflated for every row. Its three views are found by id, and any of them may
     * be absent.
     */
    private final int rowLayoutId;
    /**
     * The playlist is read again on every bind, so changes to the same object show after a notify
     * call.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
                            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-row diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /** The item at position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself. Passing the parent
        // still lets the row's layout params resolve against it.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        if (holder.title != null) {
            // An untitled track shows its uri instead. For example, title "" and uri "track.mp3"
            // shows "track.mp3".
            holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        }
        if (holder.description != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            // The text is reset because holders are reused. The view is GONE without a
            // description, so the row collapses instead of keeping an empty line.
            holder.description.setText(hasDescription ? item.description : "");
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        boolean current = playlist.currentIndex() == position;
        // Selection is set on every bind, so a reused holder drops the mark of the row it showed
        // before.
        holder.itemView.setSelected(current);
        if (holder.state != null) {
            // AudioService copies its state into playlist.playerState, so this needs no binding to
            // the service.
            AudioService.PlayerState state = playlist.playerState;
            // A row not playing shows whether its track is in the audio cache all screens share.
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            // Order of checks: play, pause, downloaded, nothing. A current, cached, Paused track
            // shows pause. A current track that is Preparing or Stopped falls through to the cache
            // check.
            if (current && state == AudioService.PlayerState.Playing) {
                holder.state.setImageResource(android.R.drawable.ic_media_play);
                holder.state.setVisibility(View.VISIBLE);
            }
            else if (current && state == AudioService.PlayerState.Paused) {
                holder.state.setImageResource(android.R.drawable.ic_media_pause);
                holder.state.setVisibility(View.VISIBLE);
            }
            else if (cache != null && cache.isInCache(item.uri)) {
                holder.state.setImageResource(android.R.drawable.stat_sys_download_done);
                holder.state.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
                // rows.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The holder is a non-static inner class, so it reaches the adapter's two listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at click time, not stored at bind, so it follows later
            // insertions. It is NO_POSITION while the row is being removed.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The context menu is filled only when a menuListener was given.
            if (menuListener != null && position != RecyclerView.NO_POSITION) {
                menuListener.onTrackMenu(menu, position);
            }
        }
    }
}
