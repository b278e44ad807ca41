/*
 * Stand-in for the devsmart HorizontalListView widget (com.devsmart.android.ui), which no registry
 * serves: written from the GIF maker's calls. An AdapterView that lays its adapter's items out in
 * one row, each as wide as it measures and as high as the list, scrolled by a drag or a fling; a
 * tap on an item goes to the OnItemClickListener.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

public class HorizontalListView extends AdapterView<ListAdapter> {

    /** the adapter position of each child, in child order */
    private final java.util.ArrayList<Integer> childPositions = new java.util.ArrayList<Integer>();

    private ListAdapter adapter;
    private int scrollOffset;
    private int maxOffset = Integer.MAX_VALUE;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            relayout();
        }

        @Override
        public void onInvalidated() {
            scrollOffset = 0;
            relayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollTo((int) (scrollOffset + distanceX));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, Math.max(0, maxOffset), 0, 0);
                post(flingStep);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        // A tap here goes only to the OnItemClickListener, while devsmart's
                        // HorizontalListView also passes it to an OnItemSelectedListener.
                        int position = childPositions.get(i);
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX());
                post(this);
            }
        }
    };

    private void scrollTo(int offset) {
        scrollOffset = Math.max(0, Math.min(offset, Math.max(0, maxOffset)));
        relayout();
    }

    private void relayout() {
        requestLayout();
        invalidate();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollOffset = 0;
        relayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // no selection in this list
    }

    /**
     * Every item is taken to be as wide as the first one measures, so only the visible items are
     * made, from views of the last layout where there are any.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        java.util.LinkedList<View> recycled = new java.util.LinkedList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        childPositions.clear();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        int height = bottom - top;
        int width = right - left;
        int count = adapter.getCount();
        int itemWidth = 0;
        for (int position = 0; position < count; position++) {
            int x = position * itemWidth - scrollOffset;
            if (itemWidth > 0 && x >= width) {
                break;
            }
            if (itemWidth > 0 && x + itemWidth <= 0) {
                continue;
            }
            View child = adapter.getView(position, recycled.poll(), this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            if (itemWidth == 0) {
                // The first item's width is then used for every item here, unlike devsmart's
                // HorizontalListView, which lays out each child at its own measured width.
                itemWidth = Math.max(1, child.getMeasuredWidth());
                x = -scrollOffset;
                if (x + itemWidth <= 0) {
                    recycled.add(child);
                    continue;
                }
            }
            childPositions.add(position);
            addViewInLayout(child, -1, params, true);
            child.layout(x, 0, x + itemWidth, height);
        }
        maxOffset = Math.max(0, count * itemWidth - width);
        if (scrollOffset > maxOffset) {
            scrollOffset = maxOffset;
            post(new Runnable() {
                @Override
                public void run() {
                    relayout();
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev) && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        return gestureDetector.onTouchEvent(ev) || handled;
    }
}
