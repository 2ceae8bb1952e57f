/*
 * Reads rows straight from the Playlist it holds rather than from a copy, so counts and rows
 * follow that object. setPlaylist swaps the playlist and redraws every row. The click and
 * context-menu listeners are attached once per holder when it is created, and they look up the
 * holder's position only when they fire.
 */
package com.mivorio.dev662530.app753284;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per playlist item from the module's row layout
 * (row_title, row_description), the current track's row activated. A tap and a long press (context
 * menu) are handed to the screen's listeners with the row's position.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener
	{
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		ViewHolder(View view)
		{
			super(view);
			title = (TextView)view.findViewById(R.id.row_title);
			description = (TextView)view.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null; the list then shows no rows and getItem returns null.
	 */
	private Playlist playlist;

	public TrackAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public Object getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A whole-list refresh, since the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// getAdapterPosition is read at click time, so a recycled holder reports the row
				// it now shows. The value is passed on as is, including RecyclerView.NO_POSITION
				// (-1) while a change is pending.
				if (clickListener != null)
					clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				if (contextMenuListener != null)
					contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// playlist is not null-checked here, because with a null playlist the count is 0 and no
		// row is bound.
		AudioItem item = playlist.getItem(position);
		// Either view may be missing from the row layout; that field is then null and skipped.
		if (holder.title != null)
			holder.title.setText(item != null ? item.title : null);
		if (holder.description != null)
			holder.description.setText(item != null ? item.description : null);
		// Only rows being bound pick up a new current index, so when it moves, the old and new
		// rows must be rebound to show it.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}
}
