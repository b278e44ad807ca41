package belviren;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * <pre>
 * RecyclerView.ItemDecoration 를 확장하여 View 사이의 빈 공간을 만들도록 한다.
 * Divider 의 역할를 하게 됨.
 * </pre>
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
	private int leftSpacing;
	private int topSpacing;
	private final int spanCount;

	/**
	 * Creates a spacing between items
	 *
	 * @param leftSpacing  the amount of space between vertical cells
	 * @param topSpacing  the amount of space between horizontal cells
	 * @param spanCount  the number of cells in the horizontal direction
	 */
	public GridSpacingItemDecoration(int leftSpacing, int topSpacing, int spanCount) {
		this.leftSpacing = leftSpacing;
		this.topSpacing = topSpacing;
		this.spanCount = spanCount;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		outRect.top = 0;
		outRect.left = 0;

		// spanCount must be positive, since zero makes this division throw. With spanCount 3,
		// position 4 is row 1 and column 1, so it gets both offsets.
		int row = position / spanCount;

		if (row > 0) {
			outRect.top = topSpacing;
		}

		// Column 0 and row 0 get no offset, so gaps appear only between cells, never at the outer
		// edges.
		int column = position % spanCount;
		if (column != 0) {
			outRect.left = leftSpacing;
		}

	}
}
