package com.fenvenix.lbrfcse.app035;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, one row per track showing its title. A tap calls
 * onTrackClick(position); a long press opens the row's context menu, which the screen fills
 * through onTrackContextMenu(menu, position) before the adapter adds the track actions. Every
 * item's id is the track position; the screen's onContextItemSelected receives the choice.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Context menu groups the screens handle in onContextItemSelected, with their labels.
     * 6 track info, 11 download and play, 12 download, 13 cancel download, 14 play, 16 pause,
     * 17 stop, 18 reset, 19 delete the downloaded file.
     */
    private static final int[] MENU_GROUPS = {6, 11, 12, 13, 14, 16, 17, 18, 19};
    private static final int[] MENU_LABELS = {
            R.string.audio_context_menu_info,
            R.string.audio_context_menu_download_and_play,
            R.string.audio_context_menu_download,
            R.string.audio_context_menu_cancel_download,
            R.string.audio_context_menu_play,
            R.string.audio_context_menu_pause,
            R.string.audio_context_menu_stop,
            R.string.audio_context_menu_reset,
            R.string.audio_context_menu_delete_download};

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Shows another playlist (or a reloaded copy) and redraws the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;

        RowHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.title);
            row.setOnClickListener(this);
            // Also makes the row long-clickable; the menu's items reach the activity's
            // onContextItemSelected through its window.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            menu.setHeaderTitle(item.title);
            contextListener.onTrackContextMenu(menu, position);
            for (int i = 0; i < MENU_GROUPS.length; i++) {
                menu.add(MENU_GROUPS[i], position, 0, MENU_LABELS[i]);
            }
        }
    }
}
