/*
 * Draws scroll thumbs over a RecyclerView and turns drags on them into scrollBy calls. The
 * constructor registers this object as decoration and touch listener, plus a scroll listener that
 * redraws after every scroll so onDrawOver repaints the thumbs. A drag starts only on an
 * ACTION_DOWN that lands on a shown thumb, which sets dragging. Later events are then intercepted
 * and go to onTouchEvent until up or cancel resets it. Thumb length and position are recomputed at
 * each use from the list's scroll range, offset and size.
 */
package org.dalvero.astrotheme.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Draggable scroll thumbs over a RecyclerView: a vertical one at the right edge and a horizontal
 * one at the bottom, each shown only when the list is at least minimumRange pixels longer than its
 * view. Dragging a thumb scrolls the list. It attaches itself to the list it is made for.
 */
class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    private static final int[] PRESSED_STATE = new int[]{android.R.attr.state_pressed};
    private static final int[] EMPTY_STATE = new int[0];

    private final RecyclerView recyclerView;
    private final StateListDrawable verticalThumb;
    private final Drawable verticalTrack;
    private final StateListDrawable horizontalThumb;
    private final Drawable horizontalTrack;
    private final int thickness;
    private final int minimumRange;
    private final int margin;

    /**
     * DRAG_X means the horizontal thumb is held and DRAG_Y the vertical one. lastTouch keeps the
     * finger's coordinate along that axis at the previous event.
     */
    private static final int DRAG_NONE = 0, DRAG_X = 1, DRAG_Y = 2;
    private int dragging = DRAG_NONE;
    private float lastTouch;

    FastScroller(RecyclerView recyclerView, StateListDrawable verticalThumb, Drawable verticalTrack,
                 StateListDrawable horizontalThumb, Drawable horizontalTrack,
                 int thickness, int minimumRange, int margin) {
        this.recyclerView = recyclerView;
        this.verticalThumb = verticalThumb;
        this.verticalTrack = verticalTrack;
        this.horizontalThumb = horizontalThumb;
        this.horizontalTrack = horizontalTrack;
        this.thickness = thickness;
        this.minimumRange = minimumRange;
        this.margin = margin;
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                rv.invalidate();
            }
        });
    }

    private boolean needsVertical() {
        // Range minus the visible height is how far the list can scroll. Below minimumRange, no
        // vertical thumb is drawn or grabbed.
        return recyclerView.computeVerticalScrollRange() - recyclerView.getHeight() >= minimumRange;
    }

    private boolean needsHorizontal() {
        return recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth() >= minimumRange;
    }

    /** @return top and bottom of the vertical thumb */
    private int[] verticalThumbBounds() {
        int height = recyclerView.getHeight();
        int range = recyclerView.computeVerticalScrollRange();
        // The thumb's length is the view's share of the content, height squared over range, but at
        // least twice the thickness. Example: height 1000 and range 4000 give 250, and top moves
        // from 0 at offset 0 to 750 at the largest offset, 3000. The long cast keeps the product
        // from overflowing int, and Math.max prevents division by zero.
        int length = Math.max(thickness * 2, height * height / Math.max(range, 1));
        int top = (int) ((long) (height - length) * recyclerView.computeVerticalScrollOffset() / Math.max(range - height, 1));
        return new int[]{top, top + length};
    }

    /** @return left and right of the horizontal thumb */
    private int[] horizontalThumbBounds() {
        int width = recyclerView.getWidth();
        int range = recyclerView.computeHorizontalScrollRange();
        int length = Math.max(thickness * 2, width * width / Math.max(range, 1));
        int left = (int) ((long) (width - length) * recyclerView.computeHorizontalScrollOffset() / Math.max(range - width, 1));
        return new int[]{left, left + length};
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int width = parent.getWidth();
        int height = parent.getHeight();
        if (needsVertical()) {
            // Each thumb sits margin pixels in from its edge, on a track that spans the full
            // height or width.
            int left = width - thickness - margin;
            verticalTrack.setBounds(left, 0, left + thickness, height);
            verticalTrack.draw(canvas);
            int[] b = verticalThumbBounds();
            // The StateListDrawable shows its pressed look only while that thumb is being dragged.
            verticalThumb.setState(dragging == DRAG_Y ? PRESSED_STATE : EMPTY_STATE);
            verticalThumb.setBounds(left, b[0], left + thickness, b[1]);
            verticalThumb.draw(canvas);
        }
        if (needsHorizontal()) {
            int top = height - thickness - margin;
            horizontalTrack.setBounds(0, top, width, top + thickness);
            horizontalTrack.draw(canvas);
            int[] b = horizontalThumbBounds();
            horizontalThumb.setState(dragging == DRAG_X ? PRESSED_STATE : EMPTY_STATE);
            horizontalThumb.setBounds(b[0], top, b[1], top + thickness);
            horizontalThumb.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Events other than the press are claimed only during a drag, so ordinary touches keep
        // reaching the list.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return dragging != DRAG_NONE;
        }
        float x = e.getX();
        float y = e.getY();
        // The vertical strip, twice the margin wide, is tested first. When a press falls inside
        // it, the horizontal thumb is not tested, even if the press misses the vertical thumb.
        if (needsVertical() && x >= rv.getWidth() - thickness - 2 * margin) {
            int[] b = verticalThumbBounds();
            if (y >= b[0] && y <= b[1]) {
                dragging = DRAG_Y;
                lastTouch = y;
            }
        } else if (needsHorizontal() && y >= rv.getHeight() - thickness - 2 * margin) {
            int[] b = horizontalThumbBounds();
            if (x >= b[0] && x <= b[1]) {
                dragging = DRAG_X;
                lastTouch = x;
            }
        }
        if (dragging != DRAG_NONE) {
            // Redraws so the thumb shows its pressed look at once.
            rv.invalidate();
        }
        return dragging != DRAG_NONE;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragging == DRAG_Y) {
                float y = e.getY();
                int[] b = verticalThumbBounds();
                // free is how far the thumb can travel, and finger movement is scaled by
                // scrollable over free, so dragging the thumb end to end scrolls the whole list.
                // Example: with free 750 and scrollable 3000, a 10 px drag scrolls 40 px; the int
                // cast drops fractions.
                int free = rv.getHeight() - (b[1] - b[0]);
                int scrollable = rv.computeVerticalScrollRange() - rv.getHeight();
                if (free > 0) {
                    rv.scrollBy(0, (int) ((y - lastTouch) * scrollable / free));
                }
                // lastTouch is updated on every move, so each step scrolls by the change since the
                // previous event.
                lastTouch = y;
            } else if (dragging == DRAG_X) {
                float x = e.getX();
                int[] b = horizontalThumbBounds();
                int free = rv.getWidth() - (b[1] - b[0]);
                int scrollable = rv.computeHorizontalScrollRange() - rv.getWidth();
                if (free > 0) {
                    rv.scrollBy((int) ((x - lastTouch) * scrollable / free), 0);
                }
                lastTouch = x;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Ending the drag clears the pressed look at the next redraw.
            dragging = DRAG_NONE;
            rv.invalidate();
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
