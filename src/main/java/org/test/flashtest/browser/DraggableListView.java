/*
 * Turns a list view into a drag-and-drop surface for file items. A long press, caught by the
 * gesture detector, starts a drag. A floating window built from the item's icon and name then
 * follows the finger, and the release reports either a drop or a move to a DropListener. Each
 * touch passes first through dispatchTouchEvent, which starts or stops timed auto-scrolling near
 * the top and bottom edges, and then through onTouchEvent, which moves the overlay and the
 * highlighted target. The list, its overlay and the scroll tasks share dragPosition, dragOrigin
 * and the overlay reference, and a drag is treated as active while dragOverlay is non-null.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.MyHeaderListView;
import org.test.flashtest.editor.hex.control.HeaderViewListAdapterEx;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.ThemeUtils;

public class DraggableListView extends MyHeaderListView {
    private DragOverlay dragOverlay; // 드래깅 되는 항목의 아이콘 표시하는 용도 객체
    /**
     * Set true once the overlay window is shown or once move has refreshed touchOffset, and
     * cleared by onSizeChanged; while it is false, the next move recomputes the raw-to-list y
     * offset from that event.
     */
    private AtomicBoolean sizeChangePending;
    /**
     * Adapter position where the current drag began; on release it is compared with dragPosition
     * to choose between onItemDropped (same item) and onItemMoved (different item).
     */
    private int dragOrigin;

    private DropListener dropListener;
    /**
     * Position currently hovered and highlighted during a drag; it is reset to -1 after each
     * release.
     */
    private int dragPosition;

    /**
     * System touch slop in pixels, used to widen the initial no-scroll band around the press
     * point.
     */
    private int touchSlop;

    /** Number of pixels to scroll during each automatic scrolling step. */
    private final int scrollStep;

    /** Distance in pixels from the top/bottom edge where automatic scrolling starts. */
    private final int scrollZone = 64;

    private Rect hitRect = new Rect();
    /**
     * topEdge and bottomEdge bound the band of y values in which moveDraggedItem does not scroll
     * the list.
     */
    private int topEdge;
    private int bottomEdge;
    /**
     * When false, a long press reports onItemDropped for the pressed item instead of starting a
     * drag.
     */
    private boolean dragEnabled = false;

    /**
     * Selects which of the two border drawables the overlay container uses.
     */
    private boolean darkTheme;
    private GestureDetector gestureDetector;

    /**
     * Constructor.
     */
    public DraggableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 20 dp in pixels; each auto-scroll step moves the list by this amount, or by three times
        // it, every 200 ms.
        scrollStep = (int)DisplayUtil.dpToPx(context, 20.0F);

        sizeChangePending = new AtomicBoolean(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        darkTheme = ThemeUtils.isLightTheme(context);

        // Only onLongPress is overridden, so this detector's job is to start drags; onTouchEvent
        // feeds it every event whenever a drop listener is set.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                // pointToPosition gives a negative value when the press is not over any item, and
                // such presses are ignored.
                int position = pointToPosition(x, y);
                if (position >= 0) {
                    if (dragEnabled) {
                        // A leftover overlay is stopped and onDragEnd is reported before a new
                        // overlay is created, so the old window is not left on screen.
                        if (dragOverlay != null) {
                            // 항목 길게 누를때 이전의 드래킹 관련 처리가 끝나지 않았을 경우를 대비
                            dragOverlay.stop();
                            dropListener.onDragEnd();
                            dragOverlay = null;
                        }
                        // With no listener every item may be dragged; otherwise the listener can
                        // refuse a drag for each position.
                        if (dropListener == null || dropListener.isDraggable(position)) {
                            dragPosition = position;
                            dragOrigin = dragPosition;

                            // turn off selected states
                            View child = getChildAt(dragPosition-getFirstVisiblePosition());
                            // The pressed item must have a visible child view, found by
                            // subtracting the first visible position; its pressed state is cleared
                            // so it is not drawn pressed under the overlay.
                            child.setPressed(false);

                            // create a dragging overlay for the selection
                            dragOverlay = new DragOverlay(getContext());
                            // The third argument is raw screen y minus list y: a touch at list y
                            // 120 and raw y 420 gives 300, which start uses to place the window in
                            // screen coordinates.
                            dragOverlay.start(x, y, (int) e.getRawY() - y, child);
                            dropListener.onDragStart();

                            // check the area
                            int height = getHeight();
                            // The no-scroll band starts around the press point. With height 900, y
                            // 100 and slop 16, topEdge = min(84, 300) = 84 and bottomEdge =
                            // max(116, 600) = 600.
                            topEdge = Math.min(y - touchSlop, height / 3);
                            bottomEdge = Math.max(y + touchSlop, height * 2 / 3);
                        }
                    } else {
                        // With dragging disabled, a long press is reported as a drop on the
                        // pressed item itself.
                        if (dropListener != null) {
                            dropListener.onItemDropped(position);
                        }
                    }
                }
            }
        });

        // Simply disable android "default" behavior for long click on item and let dragging handle that event
        setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
              // Returning true consumes the long click, so the list's own long-click handling does
              // not run alongside the drag.
              return true;
            }
        });
    }

    /**
     * Constructor.
     */
    public DraggableListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starts as true, so events taken by the gesture detector or by the drag branch are
        // reported as handled.
        boolean handled = true;
        // Without a listener, the view behaves as a plain list.
        if (dropListener == null) {
            handled = super.onTouchEvent(event);
        } else {
            // Every event reaches the detector first; when the detector claims an event, the drag
            // logic is skipped for that event.
            if (gestureDetector.onTouchEvent(event)) {
                // gesture filter handled, now event is detected that could be ignored
            } else if (dragOverlay != null) {
                int action = event.getAction();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        // The overlay follows the finger first, and the lastY it records then
                        // decides the hovered position.
                        dragOverlay.move(x, y, (int) event.getRawY());

                        // set the item in the position the hover event occurred over as "hover" (if it exists)
                        int position = dragOverlay.getTargetPosition();
                        if (position >= 0) {
                            boolean refresh;
                            // The highlight is only moved on the first event or when the target
                            // changes, so moves within one item do not notify the adapter again.
                            if (action == MotionEvent.ACTION_DOWN || position != dragPosition) {
                                // ACTION_DOWN: 드래깅이 시작될때
                                // position != dragPosition: 아이템을 누른 상태로 이동을 시작해 다른 위아래 아이템의 position을
                                // 가져 왔을때
                                ErrorLogger.debug("DraggableListView", "move1");
                                refresh = true;
                            } else {
                                refresh = false;
                            }
                            moveDraggedItem(y, position, refresh);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The overlay window is removed and onDragEnd is sent before any drop or
                        // move callback.
                        dragOverlay.stop();
                        dropListener.onDragEnd();
                        dragOverlay = null;

                        if (dropListener != null) {
                            // A dragPosition equal to MOVED_DONE_HEADER is reported as a move to
                            // the last position, getCount() - 1.
                            if (dragPosition == DragOverlay.MOVED_DONE_HEADER) {
                                dropListener.onItemMoved(dragOrigin, getCount() - 1);
                            } else if (dragPosition >= 0) {
                                // Releasing over the starting item counts as a drop on it;
                                // releasing over any other item counts as a move from dragOrigin
                                // to that item.
                                if (dragOrigin == dragPosition) {
                                    dropListener.onItemDropped(dragOrigin);
                                } else {
                                    dropListener.onItemMoved(dragOrigin, dragPosition);
                                }
                                // Only a target that is still on screen has its highlight cleared
                                // here; clearHighlights below then resets every item anyway.
                                if (dragPosition != -1 && getViewForPosition(dragPosition) != null) {
                                    // clear the highlight of the drop target
                                    ErrorLogger.debug("DraggableListView", "move2");
                                    ((FileItem) getItemAtPosition(dragPosition)).highlighted = false;
                                    refreshAdapter();
                                }
                            }
                        }

                        // remove move highlights and "hover" cell
                        clearHighlights();

                        // Marks that no target is highlighted until the next drag sets a position.
                        dragPosition = -1;
                        break;
                }
            } else {
                // Exceptions from the base list's touch handling are logged and swallowed, and the
                // event is still reported as handled.
                try {
                    handled = super.onTouchEvent(event);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // scroll
        if (this.dragOverlay != null && dropListener != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
            ErrorLogger.debug("DraggableListView", "y1="+ev.getY());
            int y = (int) ev.getY();
            if (y < scrollZone) {
                if (!this.dragOverlay.isAutoScrolling()) {
                    ErrorLogger.debug("DraggableListView", "start prev scroll");
                    this.dragOverlay.beginAutoScroll();
                    this.dragOverlay.scheduleScrollUp();
                }
            } else if (y > this.getHeight() - scrollZone) {
                if (!this.dragOverlay.isAutoScrolling()) {
                    ErrorLogger.debug("DraggableListView", "start next scroll");
                    this.dragOverlay.beginAutoScroll();
                    this.dragOverlay.scheduleScrollDown();
                }
            } else {
                this.dragOverlay.endAutoScroll();
            }
        }
        // The event is always passed on, so the gesture detector and onTouchEvent still receive
        // it.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the child view displayed for the given position, or null if it is not on screen.
     */
    private View getViewForPosition(int desiredPosition) {
        // Cast desired position to child position
        int childPosition = desiredPosition - getFirstVisiblePosition();
        // Both positions include the headers, e.g. position 5 with first visible 4 gives
        // child 5 - 4 = 1.
        View result = null;
        // Ensures child position is a valid child i.e. currently being displayed on screen
        if (childPosition >= 0  && childPosition < getChildCount()) {
            result = getChildAt(childPosition);
        } else {
            ErrorLogger.error("DraggableListView", "Unable to get view for desired position, because it's not being displayed on screen.");
        }
        return result;
    }

    /**
     * Once the finger reaches the middle third or goes beyond it, the edges are set to height/3
     * and 2*height/3. With height 900, a move to y 300 raises topEdge from 84 to 300, so the band
     * only shrinks toward the middle third.
     */
    private void updateEdges(int y) {
        int height = getHeight();
        if (y >= height / 3) {
            topEdge = height / 3;
        }
        if (y <= height * 2 / 3) {
            bottomEdge = height * 2 / 3;
        }
    }

    /**
     * Scrolls the list a little when moveY lies outside the no-scroll band and, if refresh is set,
     * moves the highlight from dragPosition to position.
     */
    private void moveDraggedItem(int moveY, int position, boolean refresh) {
        // Update up/down bounds
        updateEdges(moveY);
        int height = getHeight();

        // Update scroll
        int speed = 0;
        if (moveY > bottomEdge) {
            // Speed is 16 px beyond the midpoint between bottomEdge and the bottom, and 4 px
            // otherwise. With height 900 and bottomEdge 600, speed becomes 16 once moveY passes
            // 750; the top side mirrors this with topEdge / 2.
            speed = moveY > (height + bottomEdge) / 2 ? 16 : 4;
        } else if (moveY < topEdge) {
            speed = moveY < topEdge / 2 ? -16 : -4;
        }
        if (speed != 0) {
            // The item at mid-height is re-anchored at its current top minus speed, which shifts
            // the content by speed pixels; a positive speed reveals later items and a negative
            // speed reveals earlier ones.
            int ref = pointToPosition(0, height / 2);
            if (ref == AdapterView.INVALID_POSITION) {
                //we hit a divider or an invisible view, check somewhere else
                ref = pointToPosition(0, height / 2 + getDividerHeight() + 64);
            }
            // If the fallback lookup also misses, ref stays -1, getChildAt returns null for the
            // out-of-range index, and no scroll happens.
            View v = getChildAt(ref - getFirstVisiblePosition());
            if (v != null) {
                int pos = v.getTop();
                setSelectionFromTop(ref, pos - speed);
            }
        }

        // move the highlight to the hovered item
        if (refresh) {
            ErrorLogger.debug("DraggableListView", "scrollList");
            // The highlight swap runs while holding this view's monitor.
            synchronized (this) {
                // The previous target is only un-highlighted when its view is on screen.
                if (dragPosition != -1 && getViewForPosition(dragPosition) != null) {
                    ErrorLogger.debug("DraggableListView", "move2");
                    ((FileItem) getItemAtPosition(dragPosition)).highlighted = false;
                }
                ErrorLogger.debug("DraggableListView", "position="+position);
                dragPosition = position;

                if (getViewForPosition(dragPosition) != null) {
                    ErrorLogger.debug("DraggableListView", "move3");
                    ((FileItem) getItemAtPosition(position)).highlighted = true;
                }
                // The adapter is notified even when neither item was visible, so the list redraws
                // with the new flags.
                refreshAdapter();
            }
        }
    }

    /**
     * Resets every item in the adapter rather than only visible ones; each non-null item must be a
     * FileItem, and null items are skipped.
     */
    private void clearHighlights() {
        int count = getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            FileItem item = (FileItem) getAdapter().getItem(i);
            if (item != null) {
                item.highlighted = false;
            }
        }
        refreshAdapter();
    }

    /**
     * An adapter of type HeaderViewListAdapterEx is notified through notifyWrappedChanged; any
     * other adapter must be a BaseAdapter for the cast to hold.
     */
    public void refreshAdapter() {
        if (this.getAdapter() instanceof HeaderViewListAdapterEx) {
            ((HeaderViewListAdapterEx) this.getAdapter()).notifyWrappedChanged();
        } else {
            ((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Read only when a long press happens, so changing it during a drag does not end that drag.
     */
    public void setEnableDragAndDrop(boolean enable) {
        this.dragEnabled = enable;
    }

    /**
     * A null listener makes onTouchEvent fall back to plain list handling.
     */
    public void setDropListener(DropListener l) {
        this.dropListener = l;
    }

    /**
     * Owns the floating window shown while dragging: start builds and adds it, move repositions it
     * and stop removes it. Two self-reposting runnables perform edge auto-scroll for as long as
     * autoScrolling stays set.
     */
    class DragOverlay {

        static final int MOVED_DONE_HEADER = -2;

        /**
         * Distance from the grabbed item's top to the press y, so the overlay keeps the point
         * where the item was grabbed under the finger.
         */
        private int grabOffset;
        /**
         * Raw screen y minus list y, used to turn list coordinates into window coordinates.
         */
        private int touchOffset;

        private int lastX;
        private int lastY;
        private int prevY;

        /**
         * Each scroll task checks this after it runs; clearing it ends the chain at its next step.
         */
        private boolean autoScrolling = false;

        private WindowManager windowManager;
        private WindowManager.LayoutParams windowParams;

        private LinearLayout container;
        private ImageView iconView;
        private Bitmap icon;

        private int itemHeight;
        private Context context;

        public DragOverlay(Context context) {
            this.context = context;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        /**
         * Start the dragging process
         *
         * The 'view' passed in is the cell which was grabbed by the user to
         * initiate the overlay.
         *
         * @param x
         *            The x component of the original touch point
         * @param y
         *            The y component of the original touch point
         * @param touchOffset
         *            The y offset between the raw screen coordinate and the
         *            list coordinate of the touch point
         * @param view
         *            The item which was grabbed
         */
        public void start(int x, int y, int touchOffset, View view) {
            // Any auto-scroll chain from an earlier drag is stopped before the new drag begins.
            endAutoScroll();

            lastX = x;
            lastY = y;
            prevY = y;

            this.touchOffset = touchOffset;
            // For example, a press at y 130 on an item whose top is 100 gives 30.
            grabOffset = y - view.getTop();

            itemHeight = view.getHeight();

            // Reads dragOrigin, so onLongPress has to set that field before it calls start.
            FileItem item = (FileItem)DraggableListView.this.getAdapter().getItem(dragOrigin);
            // No window is created when the adapter has no item there or when the hosting activity
            // is finishing; container then stays null, so move and stop do nothing with it.
            if (item != null && !(context instanceof Activity && ((Activity)context).isFinishing())) {
                int padding = (int)DisplayUtil.dpToPx(3.0F);
                container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setGravity(Gravity.CENTER_HORIZONTAL);
                container.setPadding(padding, padding, padding, padding);
                if (darkTheme) {
                    container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_black_line_border));
                } else {
                    container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
                }


                iconView = new ImageView(context);

                // 40 dp, truncated to whole pixels, used for both sides of the square icon.
                float iconSize = (int)DisplayUtil.dpToPx(context, 40.0F);
                // The icon comes from the item's thumbnail, then from its drawable's bitmap, then
                // from a type icon, and is scaled to a 40 dp square in each case.
                try {
                    if (item.thumbnail != null) {
                        icon = Bitmap.createScaledBitmap(item.thumbnail, (int)iconSize, (int)iconSize, true);
                    } else if (item.drawable != null) {
                        // 이미지 파일의 경우
                        icon = Bitmap.createScaledBitmap(item.drawable.getBitmap(), (int)iconSize, (int)iconSize, true);
                    } else {
                        icon = createIcon(item, (int)iconSize, (int)iconSize);
                    }
                    iconView.setImageBitmap(icon);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    icon = null;
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                    DeviceUtil.requestGc();
                    icon = null;
                }
                if (icon == null)
                    iconView.setImageResource(R.drawable.drag_icon_60);
                LinearLayout.LayoutParams imgLayout = new LinearLayout.LayoutParams((int)iconSize, (int)iconSize);
                container.addView(iconView, imgLayout);

                TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setTextSize(15.0F);
                if (item.name != null && item.name.length() > 0) {
                    // Names longer than five characters are cut to their first five plus "...", so
                    // "report.txt" is shown as "repor...".
                    if (item.name.length() > 5)
                        tv.setText(item.name.substring(0, 5) + "...");
                    else
                        tv.setText(item.name);
                }
                LinearLayout.LayoutParams tvLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                container.addView(tv, tvLayout);

                windowParams = new WindowManager.LayoutParams();
                windowParams.gravity = Gravity.TOP | Gravity.LEFT;
                // Before layout the container width is 0, so half the icon size is used to centre
                // the window on x.
                windowParams.x = x - (container.getWidth()>0?container.getWidth()/2:(int)iconSize/2);
                // List y minus grabOffset gives the item's top, and touchOffset turns that into
                // screen y: y 130, grabOffset 30 and offset 300 give 400.
                windowParams.y = y - grabOffset + touchOffset;
                windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                // The window is neither touchable nor focusable, so touches keep reaching the list
                // beneath it; the screen also stays on during the drag.
                windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                windowParams.format = PixelFormat.TRANSLUCENT;
                windowParams.windowAnimations = 0;
                try {
                    // On failure both views are nulled, so move skips updates and stop skips
                    // removeView.
                    windowManager.addView(container, windowParams);
                } catch (Exception ex) {
                    // just in case the window manager hasn't been destroyed yet.
                    ErrorLogger.log(ex);
                    container = null;
                    iconView = null;
                }
                // Marks touchOffset as current until onSizeChanged clears the flag.
                sizeChangePending.set(true);
            }
        }

        /**
         * Move the drag overlay so that it follows the current drag point.
         *
         * @param x
         *            The current adjusted ListView x-coord of the hit point
         * @param y
         *            The current adjusted ListView y-coord of the hit point
         * @param rawY
         *            The current raw screen y-coord of the hit point
         */
        public void move(int x, int y, int rawY) {
            // Does nothing when start produced no window.
            if (container != null) {
                // After a size change, touchOffset is recomputed from this event, since the list's
                // place on screen may have changed.
                if (!sizeChangePending.get()) {
                    touchOffset = rawY - y;
                    sizeChangePending.set(true);
                }

                prevY = this.lastY;
                lastX = x;
                lastY = y;

                // Unlike start, this uses the laid-out container width, which centres the overlay
                // horizontally on the finger.
                windowParams.x = x - container.getWidth()/2; // put drag point in 'center'
                windowParams.y = y - grabOffset + touchOffset;

                windowManager.updateViewLayout(container, windowParams);
            }
        }

        /**
         * iconView is non-null only when addView succeeded, so it decides whether the window is
         * removed; a second call removes nothing more.
         */
        public void stop() {
            endAutoScroll();

            if (iconView != null) {
                windowManager.removeView(container);
                iconView.setImageDrawable(null);
                iconView = null;
            }

            if (icon != null)
                icon = null;
            container = null;
        }

        /**
         * itemType 1 maps fileType through FileIcons, 2 uses the folder image, and any other type
         * uses the unknown-file image. A resource id that is not positive yields null, and the
         * caller then shows the default drag image; the resolved drawable must be a
         * BitmapDrawable.
         */
        private Bitmap createIcon(FileItem item, int iconWidth, int iconHeight) {
            Bitmap bm = null;
            int drawId;
            if (item.itemType == 1) {
                drawId = FileIcons.getIconResId(item.fileType);
            } else if (item.itemType == 2) {
                drawId = R.drawable.folder_basic;
            } else {
                drawId = R.drawable.file_unknow_icon;
            }
            if (drawId > 0) {
                BitmapDrawable d = (BitmapDrawable)DraggableListView.this.getResources().getDrawable(drawId);
                bm = Bitmap.createScaledBitmap(d.getBitmap(), iconWidth, iconHeight, true);
            }
            return bm;
        }

        /**
         * x is fixed at 0, so only the y of the last move decides the target; the result is
         * negative when that y lies over no item.
         */
        public int getTargetPosition() {
            return DraggableListView.this.pointToPosition(0, lastY);
        }

        public boolean isAutoScrolling() {
            return autoScrolling;
        }

        public void endAutoScroll() {
            autoScrolling = false;
        }

        public void beginAutoScroll() {
            autoScrolling = true;
        }

        /**
         * Runs 200 ms after being posted. The step is -scrollStep, tripled when the overlay's y is
         * over no item; the mid-height item is then re-anchored at its top minus that negative
         * offset, which reveals earlier items, and the task reposts itself while autoScrolling is
         * set.
         */
        private Runnable scrollUpTask = new Runnable() {
            @Override
            public void run() {
                int position = 0;
                try {
                    if (dragOverlay != null) {
                        position = dragOverlay.getTargetPosition();
                    }
                } catch (NullPointerException e) {
                    // target position stays 0
                    ErrorLogger.log(e);
                }
                // The position stays 0 when there is no overlay, so the normal step is used in
                // that case.
                int offset = -scrollStep;
                if (position < 0) {
                    offset = -scrollStep * 3;
                }
                int height = DraggableListView.this.getHeight();
                int ref = DraggableListView.this.pointToPosition(0, height / 2);
                if (ref == AdapterView.INVALID_POSITION) {
                    //we hit a divider or an invisible view, check somewhere else
                    ref = DraggableListView.this.pointToPosition(0, height / 2 + DraggableListView.this.getDividerHeight() + 64);
                }
                View v = DraggableListView.this.getChildAt(ref - DraggableListView.this.getFirstVisiblePosition());
                if (v != null) {
                    int pos = v.getTop();
                    // The list only moves on API 21 and later; on older versions the chain still
                    // reposts without scrolling.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        DraggableListView.this.setSelectionFromTop(ref, pos - offset);
                    }
                }

                if (DragOverlay.this.isAutoScrolling()) {
                    DragOverlay.this.scheduleScrollUp();
                }
            }
        };

        private Runnable scrollDownTask = new Runnable() {
            @Override
            public void run() {
                // Stays false, giving the normal step, when there is no overlay window or when
                // measuring fails.
                boolean scroll = false;
                try {
                    if (dragOverlay != null && dragOverlay.container != null) {
                        int itemH = (int)DisplayUtil.dpToPx(5.0F);
                        try {
                            int[] location = new int[2];
                            dragOverlay.container.getLocationOnScreen(location);
                            // Bottom of the overlay on screen. The step is tripled once this plus
                            // 5 dp reaches the list's bottom on screen: with list top 200, height
                            // 1000 and 5 dp as 10 px, an overlay ending at 1190 or lower triggers
                            // it.
                            int cutHeight = location[1] + dragOverlay.container.getHeight();
                            location = new int[2];
                            DraggableListView.this.getLocationOnScreen(location);
                            // scroll faster once the overlay reaches the bottom of the list
                            if (itemH + cutHeight < DraggableListView.this.getHeight() + location[1]) {
                                scroll = false;
                            } else {
                                scroll = true;
                            }
                        } catch (NoSuchMethodError e) {
                            ErrorLogger.log(e);
                            scroll = false;
                        }
                    }
                } catch (Throwable t) {
                    ErrorLogger.log(t);
                    scroll = false;
                }

                // The offset is positive here, so re-anchoring moves the mid item up and reveals
                // later items.
                int offset = scrollStep;
                if (scroll) {
                    offset = scrollStep * 3;
                }
                int height = DraggableListView.this.getHeight();
                int ref = DraggableListView.this.pointToPosition(0, height / 2);
                if (ref == AdapterView.INVALID_POSITION) {
                    //we hit a divider or an invisible view, check somewhere else
                    ref = DraggableListView.this.pointToPosition(0, height / 2 + DraggableListView.this.getDividerHeight() + 64);
                }
                View v = DraggableListView.this.getChildAt(ref - DraggableListView.this.getFirstVisiblePosition());
                if (v != null) {
                    int pos = v.getTop();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        DraggableListView.this.setSelectionFromTop(ref, pos - offset);
                    }
                }

                if (DragOverlay.this.isAutoScrolling()) {
                    DragOverlay.this.scheduleScrollDown();
                }
            }
        };

        /**
         * Posts on the view's handler, which exists only while the list is attached to a window;
         * 200 ms sets the auto-scroll pace.
         */
        public void scheduleScrollUp() {
            DraggableListView.this.getHandler().postDelayed(scrollUpTask, 200);
        }

        public void scheduleScrollDown() {
            DraggableListView.this.getHandler().postDelayed(scrollDownTask, 200);
        }
    }

    /**
     * Clearing the flag makes the next overlay move recompute touchOffset from that event.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ErrorLogger.debug("DraggableListView", "onSizeChanged");
        sizeChangePending.set(false);
    }

    /**
     * Turns a list position into an index that skips the header views. With 2 headers, position 5
     * becomes 3 and positions 0 and 1 become INVALID_POSITION; with no headers the position is
     * returned unchanged.
     */
    public int toDataPosition(int position) {
        if (this.getHeaderViewsCount() > 0) {
            position -= this.getHeaderViewsCount();
            if (position < 0) {
                position = AdapterView.INVALID_POSITION;
            }
        }
        return position;
    }

    public int getHeaderCount() {
        return this.getHeaderViewsCount();
    }
}
