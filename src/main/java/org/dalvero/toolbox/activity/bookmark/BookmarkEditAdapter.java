/*
 * Shows bookmark entries in a RecyclerView, with each row's caption set from the entry's folder
 * and its selected look taken from the entry's checked flag. setItems copies the given entries
 * into the adapter's own list, selectAll and deselectAll change the checked flags and rebind every
 * row, and the two selection getters read those flags back. Clicks go through the adapter itself:
 * binding stores the row position as the view's tag, and onClick and onLongClick read that tag,
 * check it against the current list and pass the entry to the registered listener. A listener must
 * be set before rows bind, because a row is made clickable only if a listener exists when it is
 * bound.
 */
package org.dalvero.toolbox.activity.bookmark;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.bookmark.BookmarkEntry;
import org.test.flashtest.util.ViewUtil;

public class BookmarkEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,
		View.OnLongClickListener {
	private RecyclerView recyclerView;
	private Context context;
	private final LayoutInflater inflater;
	/**
	 * The list object belongs to the adapter, but the entries in it are the caller's objects, so
	 * selection changes write to those objects.
	 */
	private ArrayList<BookmarkEntry> items = new ArrayList<BookmarkEntry>();
	private OnItemClickListener itemClickListener;
	private OnItemLongClickListener itemLongClickListener;

	public BookmarkEditAdapter(Context context, RecyclerView recyclerView) {
		this.context = context;
		this.recyclerView = recyclerView;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_edit_list_row, null);
		BookmarkViewHolder viewHolder = new BookmarkViewHolder(v);
		// Each row gets its own drawable because a state-list drawable holds the current state and
		// cannot serve several views at once.
		StateListDrawable selector = ViewUtil.createStateListDrawable(Color.TRANSPARENT, 0xFFFBC02D, 0x90FDD835);
		viewHolder.itemView.setBackgroundDrawable(selector);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Positions outside the list leave the row with whatever it showed before.
		if (position >= 0 && position < items.size()) {
			BookmarkViewHolder viewHolder = (BookmarkViewHolder) holder;
			BookmarkEntry info = items.get(position);
			// The plain tag holds the position that onClick and onLongClick read back, and the
			// keyed tag lets code find the holder from the row view.
			viewHolder.itemView.setTag(position);
			viewHolder.itemView.setTag(R.id.itemViewHolder, viewHolder);
			// The selected state chooses which state of the selector background is drawn.
			viewHolder.itemView.setSelected(info.checked);
			viewHolder.captionView.setText(info.folder);

			if (itemClickListener != null) {
				viewHolder.itemView.setOnClickListener(this);
			}
			if (itemLongClickListener != null) {
				viewHolder.itemView.setOnLongClickListener(this);
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public void setItems(ArrayList<BookmarkEntry> items) {
		this.items.clear();
		// A null or empty argument leaves the list empty, and the notify call then redraws every
		// row.
		if (items != null && items.size() > 0) {
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void clearItems() {
		this.items.clear();
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
		this.itemLongClickListener = itemLongClickListener;
	}

	public void selectAll() {
		for (BookmarkEntry entry : items) {
			entry.checked = true;
		}
		notifyDataSetChanged();
	}

	public void deselectAll() {
		for (BookmarkEntry entry : items) {
			entry.checked = false;
		}
		notifyDataSetChanged();
	}

	/**
	 * Counts by scanning every entry each time it is called.
	 */
	public int getSelectedCount() {
		int count = 0;
		for (BookmarkEntry entry : items) {
			if (entry.checked) {
				count++;
			}
		}
		return count;
	}

	public ArrayList<BookmarkEntry> getSelectedItems() {
		// Returns a new list each call, in display order, that holds the same entry objects.
		ArrayList<BookmarkEntry> selectedList = new ArrayList<BookmarkEntry>();
		for (BookmarkEntry entry : items) {
			if (entry.checked) {
				selectedList.add(entry);
			}
		}
		return selectedList;
	}

	@Override
	public void onClick(View v) {
		Object obj = v.getTag();
		if (obj != null) {
			if (obj instanceof Integer) {
				int position = (Integer) obj;
				// A tag left over from an earlier list is ignored if it no longer fits. For
				// example, tag 5 with only 3 items does nothing.
				if (position >= 0 && position < items.size()) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(v, position, items.get(position));
					}
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Object obj = v.getTag();
		if (obj != null) {
			if (obj instanceof Integer) {
				int position = (Integer) obj;
				if (position >= 0 && position < items.size()) {
					if (itemLongClickListener != null) {
						return itemLongClickListener.onItemLongClick(v, position, items.get(position));
					}
				}
			}
		}
		// Returns false when there is no listener or no valid tag, so the long press counts as not
		// handled.
		return false;
	}

	public class BookmarkViewHolder extends RecyclerView.ViewHolder {
		public TextView captionView;

		public BookmarkViewHolder(View itemView) {
			super(itemView);
			captionView = (TextView) itemView.findViewById(R.id.captionTv);
		}
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position, BookmarkEntry info);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(View view, int position, BookmarkEntry info);
	}

}
