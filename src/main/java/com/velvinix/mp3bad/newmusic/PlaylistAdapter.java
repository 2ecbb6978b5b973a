/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout, joining each item's
 * description with its download state from the shared audio cache. Row taps and context-menu
 * requests pass the row's adapter position to the listeners given at construction. While the
 * adapter is attached to a RecyclerView, a local-broadcast receiver rebinds every row on each
 * cache status change. setPlaylist swaps the data and also rebinds. A null playlist counts as
 * empty.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The audio screens' track list: one row (title, description and the track's download state) per
 * playlist item; a tap and the row's context menu go to the screen's listeners with the row's index.
 * While in its list, it redraws the rows on each download state change that AudioCacheService reports.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    /**
     * Any STATUS_CHANGE broadcast rebinds all rows, whichever track changed, so each label rereads
     * the cache.
     */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // An intent matches only if the filter lists every category the intent carries, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it match.
        IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(cacheStatusReceiver, filter);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Pairs with the register in onAttachedToRecyclerView, so the receiver stops once the list
        // lets go of the adapter.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheStatusReceiver);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null for a null playlist or an index isValidIndex rejects, so a caller holding a listener's
     * index needs no range check.
     */
    public Object getItem(int index) {
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here: getItemCount gives 0 for a null playlist, and RecyclerView
        // binds only positions below that count.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // All screens share the cache "audio_cache.dat"; a track it holds shows its download state.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Empty when there is no cache or it lacks the url, and the downloaded string when
        // complete. Otherwise the status's ordinal indexes audio_cache_states, so that array needs
        // one string per status in enum order.
        String label = cache == null || !cache.contains(item.url) ? ""
                : cache.isDownloaded(item.url) ? context.getString(R.string.audio_track_downloaded)
                : context.getResources().getStringArray(R.array.audio_cache_states)[cache.getStatus(item.url).ordinal()];
        String description = item.description != null ? item.description : "";
        // "Live set" with label "Downloaded" gives "Live set · Downloaded"; either alone is shown
        // as is.
        holder.description.setText(label.isEmpty() ? description : description.isEmpty() ? label : description + " · " + label);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is the row's current index, which can differ from the position it
            // was last bound at after items move.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
