/*
 * Binds a Playlist to RecyclerView rows built from one layout resource. Rows come from the
 * playlist's size and items, and none exist while it is null. Click and context-menu listeners are
 * attached once per holder and look up the holder's position when they fire. setPlaylist swaps the
 * list and redraws every row.
 */
package com.mivorio.dev442089.app485343;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title (android.R.id.text1, bold for the current track) and description
 * (android.R.id.text2). A tap calls onItemClick; a long press opens the context menu, which
 * onCreateItemContextMenu fills, and its choice reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface AudioItemClickListener {
		void onItemClick(int position);
	}

	public interface AudioContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final AudioItemClickListener clickListener;
	private final AudioContextMenuListener menuListener;
	/**
	 * Null means zero rows; getItem and getItemCount check for it.
	 */
	private Playlist playlist;
	private final int rowLayoutRes;

	public AudioListAdapter(Context context, AudioItemClickListener clickListener,
			AudioContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh also redraws the bold marker of the current track.
		notifyDataSetChanged();
	}

	/**
	 * null without a playlist or for a position outside it.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Anonymous subclass because RecyclerView.ViewHolder is abstract; the row needs no extra
		// fields.
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) {
		};
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read at click time rather than bind time, so the position stays right after rows
				// move. During a pending data change it is RecyclerView.NO_POSITION (-1), which is
				// passed on unchanged.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Same position rule as the click: the listener gets whatever getAdapterPosition
				// returns when the menu opens.
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// No null check is needed: rows are bound only when getItemCount is above zero, which
		// needs a playlist.
		AudioItem item = playlist.getItem(position);
		// The row layout must contain android.R.id.text1 and text2.
		TextView title = (TextView) holder.itemView.findViewById(android.R.id.text1);
		title.setText(item.title);
		// Both cases are set because a recycled row may still carry a previous row's bold style.
		title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		TextView description = (TextView) holder.itemView.findViewById(android.R.id.text2);
		description.setText(item.description);
	}
}
