/*
 * Binds each RecyclerView row to the playlist's track at that position, showing its title, its
 * description, its cache state read from the shared cache index, and a highlight when it is the
 * current row. Taps and long presses go back to the screen through the two listener interfaces,
 * with the adapter position as the row's id. setPlaylist swaps the list and redraws every row;
 * with no playlist the list is empty.
 */
package com.tallaren.laguindia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's rows: title, description and cache state, with the current row marked. A
 * tap plays a row; a long press opens its context menu, the cache actions first.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface RowClickListener {
		void onRowClick(int position);
	}

	public interface RowContextListener {
		void onCreateRowContextMenu(ContextMenu menu, int position);
	}

	/** The cache index every audio screen shares. */
	private static final String CACHE_FILE = "audio_cache.dat";

	private final Context context;
	private final RowClickListener clickListener;
	private final RowContextListener contextListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, RowClickListener clickListener, RowContextListener contextListener,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		CacheItem.CacheState state = getState(item);
		// NONE shows as an empty label, and any other state shows its lowercased name, so
		// DOWNLOADING reads "downloading".
		holder.state.setText(state == CacheItem.CacheState.NONE ? "" : state.name().toLowerCase());
		// Resource 0 clears the background, so a recycled row that was once current loses its
		// highlight.
		holder.itemView.setBackgroundResource(playlist.isCurrentIndex(position) ? R.color.current_row : 0);
	}

	/**
	 * Falls back to NONE when there is no cache or no entry for the url. A kept file reads as
	 * DOWNLOADED unless it is playing, streaming or paused, so the pause and stop actions still
	 * appear for it.
	 */
	private static CacheItem.CacheState getState(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		CacheItem.CacheState state = cache != null ? cache.getStatus(item.url) : null;
		if (isKept(item) && state != CacheItem.CacheState.PLAYING
				&& state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.PAUSED) {
			// a kept file reads downloaded whenever it does not play
			return CacheItem.CacheState.DOWNLOADED;
		}
		return state != null ? state : CacheItem.CacheState.NONE;
	}

	private static boolean isKept(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		return cache != null && cache.isCached(item.url);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title, description, state;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onRowClick(getAdapterPosition());
		}

		/** Groups 11 to 19 are the cache actions the screens handle, offered as the row's state allows. */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int position = getAdapterPosition();
			AudioItem item = playlist.getItem(position);
			// The position may no longer name a track, for instance -1 while the row is being
			// removed, and then getItem gives null and no menu is built.
			if (item == null) {
				return;
			}
			CacheItem.CacheState state = getState(item);
			// isKept is checked again because getState reports a kept track that is playing as
			// PLAYING, and such a track must still count as downloaded and keep its delete action.
			boolean downloaded = state == CacheItem.CacheState.DOWNLOADED || isKept(item);
			boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
			boolean playing = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
			if (item.isDownloadable() && !downloaded && !downloading) {
				menu.add(11, position, 0, R.string.download_and_play);
				menu.add(12, position, 0, R.string.download);
			}
			if (downloading) {
				menu.add(13, position, 0, R.string.cancel_download);
			}
			if (!playing) {
				// Group 14 marks a play of a downloaded track and group 15 any other play, so the
				// screen can tell the two apart.
				menu.add(downloaded ? 14 : 15, position, 0, R.string.play);
			} else {
				menu.add(16, position, 0, R.string.pause);
			}
			if (playing || state == CacheItem.CacheState.PAUSED) {
				menu.add(17, position, 0, R.string.stop);
			}
			menu.add(18, position, 0, R.string.back_to_start);
			if (downloaded) {
				menu.add(19, position, 0, R.string.delete_download);
			}
			// The screen's own items are added after the cache actions, so they follow them in the
			// menu.
			contextListener.onCreateRowContextMenu(menu, position);
		}
	}
}
