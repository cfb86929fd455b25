/*
 * Shows each track of the current Playlist as one simple_list_item_1 row and marks the current
 * index with a background color. Taps and context-menu requests are passed back by adapter
 * position to the two listeners given at construction. setPlaylist can swap the playlist at any
 * time, and a null playlist shows no rows.
 */
package com.evretec.splashing.sounds;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of the soundboard: each shows a sound's title, the current one highlighted. A tap selects
 * the sound, a long press opens its context menu.
 */
public class SoundboardAdapter extends RecyclerView.Adapter<SoundboardAdapter.ViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private static final int CURRENT_ROW_COLOR = 0xFFBBDEFB;

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null: getItemCount then returns 0, so no row is bound while it is.
     */
    private Playlist playlist;

    public SoundboardAdapter(Context context, OnTrackClickListener clickListener,
                             OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist may differ in size, order and current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, so playlist is non-null here.
        holder.title.setText(getItem(position).title);
        // Rows are recycled, so non-current rows must be reset to transparent, or a reused row
        // would keep an earlier highlight.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row is being removed
            // or awaits layout, and that value is passed on as is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for this row's position, with the same -1 case as
            // onClick.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
