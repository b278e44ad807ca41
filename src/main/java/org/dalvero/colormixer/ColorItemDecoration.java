package org.dalvero.colormixer;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the swatch grid: leftMargin left of every column but the first, spacing above every row
 * but the first.
 */
public class ColorItemDecoration extends RecyclerView.ItemDecoration {
	private final int leftMargin;
	private final int spacing;
	private final int spanCount;

	public ColorItemDecoration(int leftMargin, int spacing, int spanCount) {
		this.leftMargin = leftMargin;
		this.spacing = spacing;
		this.spanCount = Math.max(1, spanCount);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position < 0) {
			return;
		}
		outRect.left = position % spanCount > 0 ? leftMargin : 0;
		outRect.top = position >= spanCount ? spacing : 0;
	}
}
