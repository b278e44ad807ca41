/*
 * Backs a RecyclerView palette with two parallel lists: the colours, and a pick count for each
 * colour. setItems rebuilds both lists together and clear sets every count back to zero. Binding
 * draws each square swatch with a grey border and its count. A tap raises that swatch's count,
 * rebinds the cell and then calls the listener if one is set.
 */
package org.dalvero.colormixer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalvero.zippertools.R;

/**
 * The colour mixer's palette: one square swatch a colour. A tap passes the colour on and marks the
 * swatch with the number of times it was picked, until clear().
 */
public class ColorSwatchAdapter extends RecyclerView.Adapter<ColorSwatchAdapter.SwatchHolder> {

	public interface OnColorSelectedListener {
		void onColorSelected(View view, int pos, ColorItem item);
	}

	private final Context context;
	private final ArrayList<ColorItem> items = new ArrayList<ColorItem>();
	/**
	 * Holds one count per entry of items at the same index. setItems keeps the two lists the same
	 * length, and onBindViewHolder and the click handler rely on that when they index both by one
	 * position.
	 */
	private final ArrayList<Integer> pickCounts = new ArrayList<Integer>();
	private OnColorSelectedListener listener;

	public ColorSwatchAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Copies colors into items instead of keeping the caller's list, so later changes to that list
	 * only show after another setItems. Every pick count starts at zero.
	 */
	public void setItems(ArrayList<ColorItem> colors) {
		items.clear();
		items.addAll(colors);
		pickCounts.clear();
		for (int i = 0; i < items.size(); i++) {
			pickCounts.add(0);
		}
		notifyDataSetChanged();
	}

	/** forgets the picks; the palette stays */
	public void clear() {
		for (int i = 0; i < pickCounts.size(); i++) {
			pickCounts.set(i, 0);
		}
		notifyDataSetChanged();
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public SwatchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The one dimension gives both width and height, so every cell is square. getDimension
		// returns a float, which is cut down to whole pixels here.
		int size = (int) context.getResources().getDimension(R.dimen.colormixer_item_width);
		TextView view = new TextView(context);
		view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
		view.setGravity(Gravity.CENTER);
		return new SwatchHolder(view);
	}

	@Override
	public void onBindViewHolder(final SwatchHolder holder, int position) {
		ColorItem item = items.get(position);
		GradientDrawable swatch = new GradientDrawable();
		swatch.setColor(item.color);
		swatch.setStroke(2, Color.GRAY);
		holder.itemView.setBackgroundDrawable(swatch);
		int picks = pickCounts.get(position);
		TextView text = (TextView) holder.itemView;
		// A swatch shows no label until its first pick; after three taps the cell reads ×3.
		text.setText(picks > 0 ? "×" + picks : "");
		// black on light colours, white on dark ones
		int brightness = (Color.red(item.color) * 299 + Color.green(item.color) * 587 + Color.blue(item.color) * 114) / 1000;
		// Pure red (255,0,0) gives 76245 / 1000 = 76, below 128, so its text is white. Yellow
		// (255,255,0) gives 225930 / 1000 = 225, so its text is black.
		text.setTextColor(brightness >= 128 ? Color.BLACK : Color.WHITE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the tap happens, not taken from the bind, because
				// items may have moved since then. NO_POSITION means the holder has no current
				// place in the adapter, so the tap is ignored.
				int pos = holder.getAdapterPosition();
				if (pos == RecyclerView.NO_POSITION) {
					return;
				}
				pickCounts.set(pos, pickCounts.get(pos) + 1);
				// Rebinds this cell so the new count is drawn; the listener then gets the same
				// position and item.
				notifyItemChanged(pos);
				if (listener != null) {
					listener.onColorSelected(v, pos, items.get(pos));
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	static class SwatchHolder extends RecyclerView.ViewHolder {
		SwatchHolder(View itemView) {
			super(itemView);
		}
	}
}
