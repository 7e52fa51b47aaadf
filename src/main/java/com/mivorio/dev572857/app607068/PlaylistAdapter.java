/*
 * Feeds a RecyclerView one text row per track of a Playlist, with the row at the playlist's
 * current index drawn bold and activated. Each holder gets its tap and long-press listeners once,
 * when it is created. Those listeners look up the holder's adapter position only when the event
 * fires, so a recycled holder reports the row it shows now. setPlaylist swaps the data and redraws
 * every row, and a null playlist shows no rows.
 */
package com.mivorio.dev572857.app607068;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** A row per track showing its title; the current track's row is marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /** A tap on a row. */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /** A long press on a row: the listener fills the track's menu. */
    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which makes getItemCount 0 and getItem return null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the layout's root must
        // be a TextView, since onBindViewHolder casts it.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, not at creation, so the position follows inserts and moves; it
                // is RecyclerView.NO_POSITION (-1) while the row has no bound position.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding only happens for positions below getItemCount, so playlist is non-null here
        // whenever there are rows.
        boolean current = playlist.getCurrentIndex() == position;
        TextView row = (TextView) holder.itemView;
        // An empty title falls back to the uri, e.g. title "" and uri "chime.wav" shows
        // "chime.wav".
        row.setText(item.title.length() > 0 ? item.title : item.uri);
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Activated lets a state-list background in the row layout mark the current track too.
        row.setActivated(current);
    }
}
