/*
 * Makes a grid RecyclerView take the size of its content, for layouts where the list does not
 * scroll by itself. On each measure it measures every item, groups items into lines of span-count
 * items, and sums the line sizes along the orientation. If the total differs from the last one, it
 * posts a ResizeTask that writes that size into the RecyclerView's layout params and requests a
 * new layout. Normal grid measuring then proceeds unchanged.
 */
package org.dalvero.colormixer;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.Logger;

public class WrappableGridLayoutManager extends GridLayoutManager {
	private static final String TAG = WrappableGridLayoutManager.class.getSimpleName();

	RecyclerView recyclerView;
	/**
	 * Holds the last size requested. Comparing against it stops the post, relayout and re-measure
	 * cycle once the size settles.
	 */
	private ResizeTask resizeTask;

	/**
	 * Scratch array filled by measureChild as {width, height}, reused for every item.
	 */
	private int[] measuredSize = new int[2];


	public WrappableGridLayoutManager(Context context, int spanCount, RecyclerView rv) {
		super(context, spanCount);
		recyclerView = rv;
		resizeTask = new ResizeTask(this);
	}

	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
		final int widthMode = View.MeasureSpec.getMode(widthSpec);
		final int heightMode = View.MeasureSpec.getMode(heightSpec);
		final int widthSize = View.MeasureSpec.getSize(widthSpec);
		final int heightSize = View.MeasureSpec.getSize(heightSpec);

		// Despite the name, this is the span count, so each line holds this many items.
		final int itemCount = getSpanCount();
		int currentPosition = 0;

		int childWidth = 0;
		int childHeight = 0;
		int lineWidth = 0;
		int lineHeight = 0;

		while (currentPosition < getItemCount()) {
			// UNSPECIFIED mode lets each item report its natural size.
			measureChild(recycler, currentPosition, View.MeasureSpec.makeMeasureSpec(currentPosition, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(currentPosition, View.MeasureSpec.UNSPECIFIED), measuredSize);

			// The first item of a line starts that line's totals. For example, 19 items with 9
			// spans form lines of 9, 9 and 1 items.
			if (currentPosition % itemCount == 0) {                    // reset lines
				lineWidth = measuredSize[0];
				lineHeight = measuredSize[1];
			} else {
				if (getOrientation() == RecyclerView.VERTICAL) {        // line width and line height vary depending
					lineWidth += measuredSize[0];                    // on the orientation. horizontal is same but inverted
					lineHeight = Math.max(lineHeight, measuredSize[1]);
				} else {
					lineWidth = Math.max(lineWidth, measuredSize[0]);
					lineHeight += measuredSize[1];
				}
			}

			// last child of a line, or last item
			if ((currentPosition % itemCount) == (itemCount - 1) || (currentPosition == (getItemCount() - 1))) {

				if (getOrientation() == RecyclerView.VERTICAL) {        // once again same logic is applied here, depending
					childWidth = Math.max(childWidth, lineWidth);        // on the scroll orientation
					childHeight += lineHeight;
				} else {
					childWidth += lineWidth;
					childHeight = Math.max(childHeight, lineHeight);
				}
			}

			currentPosition++;
		}

		// EXACTLY uses the given width and AT_MOST caps the content width, while UNSPECIFIED keeps
		// the content width. Height is not clamped.
		switch (widthMode) {
			case View.MeasureSpec.EXACTLY:
				childWidth = widthSize;
				break;
			case View.MeasureSpec.AT_MOST:
				childWidth = Math.min(widthSize, childWidth);
				break;
			case View.MeasureSpec.UNSPECIFIED:
				break;
			default:
				childWidth = widthSize;
		}

		// Adds the RecyclerView's own vertical padding to the summed line heights.
		int finalHeight = recyclerView.getPaddingTop() + recyclerView.getPaddingBottom() + childHeight;
		Logger.debug(TAG, "finalHeight= " + finalHeight);
		if (!resizeTask.hasSize(childWidth, finalHeight)) {
			resizeTask.setSize(childWidth, finalHeight);
			// Drops any resize still pending, so only the latest size is applied.
			recyclerView.removeCallbacks(resizeTask);
			recyclerView.post(resizeTask);
		}

		// Measuring above only decides the posted resize; the grid's own measure still uses the
		// incoming specs.
		super.onMeasure(recycler, state, widthSpec, heightSpec);
	}

	private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
		View child = null;
		try {
			child = recycler.getViewForPosition(position);
		} catch (Exception e) {
		}
		// If the view cannot be obtained, dimensions keep the previous item's values, which are
		// then counted again.
		if (child != null) {
			RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();

			int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
			int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);

			child.measure(childWidthSpec, childHeightSpec);

			// Sizes include margins and item decoration insets, matching the space the item takes
			// in the grid.
			dimensions[0] = child.getMeasuredWidth() + p.leftMargin + p.rightMargin;
			dimensions[1] = child.getMeasuredHeight() + p.bottomMargin + p.topMargin;

			Rect decorRect = new Rect();
			calculateItemDecorationsForChild(child, decorRect);
			dimensions[0] += decorRect.left;
			dimensions[0] += decorRect.right;
			dimensions[1] += decorRect.top;
			dimensions[1] += decorRect.bottom;

			// Returns the measured view to the recycler so it can be reused in layout.
			recycler.recycleView(child);
		}
	}

	static class ResizeTask implements Runnable {

		int width;
		int height;

		/**
		 * A weak reference, so a task waiting in the view's queue does not keep the manager alive.
		 */
		WeakReference<WrappableGridLayoutManager> managerRef;

		public ResizeTask(WrappableGridLayoutManager layoutManager) {
			managerRef = new WeakReference<>(layoutManager);
		}

		public void setSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public boolean hasSize(int width, int height) {
			return this.width == width && this.height == height;
		}

		@Override
		public void run() {
			if ((managerRef != null) && (managerRef.get() != null)) {
				RecyclerView rv = managerRef.get().recyclerView;
				// A size of zero, such as for an empty list, falls back to WRAP_CONTENT.
				rv.getLayoutParams().width = width != 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT;
				rv.getLayoutParams().height = height != 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
				rv.requestLayout();
			}
		}
	}

}
