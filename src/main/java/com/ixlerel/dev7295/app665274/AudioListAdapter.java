/*
 * Keeps no copy of the tracks: each bind reads the title and the current index from the Playlist,
 * and setPlaylist redraws every row. Clicks and context menus reach the two listeners given at
 * construction as adapter positions.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, the current one activated. A click plays
 * the row and a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

  public interface OnTrackClickListener {
    void onTrackClick(int position);
  }

  public interface OnTrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final Context context;
  private final OnTrackClickListener clickListener;
  private final OnTrackContextMenuListener contextMenuListener;
  private final int rowLayoutRes;
  private Playlist playlist;

  public AudioListAdapter(Context context, OnTrackClickListener clickListener,
      OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
    this.context = context;
    this.clickListener = clickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(int position) {
    // Null when no playlist is set; a position out of range is left to Playlist.getItem.
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    // With no playlist the count is 0, so onBindViewHolder, which reads the playlist without a
    // null check, is never called.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflated without attaching, so the parent's layout params apply while RecyclerView adds the
    // row itself.
    return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    holder.title.setText(playlist.getItem(position).title);
    // Set on every bind because rows are recycled and would otherwise keep an old row's highlight.
    holder.itemView.setActivated(playlist.isCurrentIndex(position));
  }

  class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;

    ViewHolder(View view) {
      super(view);
      title = view.findViewById(R.id.title);
      view.setOnClickListener(this);
      view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View v) {
      // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the data is changing, and the
      // listener then receives -1.
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
