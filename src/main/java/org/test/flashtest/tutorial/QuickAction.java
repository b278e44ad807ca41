/*
 * Builds and positions a small action-menu popup anchored to a view, laid out horizontally or
 * vertically. The constructor inflates the layout for the chosen orientation, addActionItem
 * appends one inflated entry per ActionItem to the track view, and show measures the content,
 * picks a screen position above or below the anchor and points an arrow at it. Clicks go to the
 * item listener and close the popup unless the item is selected; other dismissals reach the
 * DismissCallback. In vertical mode, marks above and below the scroll view show whether more
 * entries lie out of view, refreshed on touch and after showing.
 */
package org.test.flashtest.tutorial;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;

public class QuickAction extends BasePopup implements PopupWindow.OnDismissListener {
    private View rootView;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private LayoutInflater inflater;
    private ViewGroup trackView;
    private ScrollView scrollView;
    private OnItemClickListener itemClickListener;

    private DismissCallback dismissCallback;

    /**
     * Parallel to the entry views: index i here is the item whose view carries tag i.
     */
    private List<ActionItem> actionItems = new ArrayList<ActionItem>();
    /**
     * Set when a click closes the popup so onDismiss can skip the DismissCallback; reset on every
     * show.
     */
    private boolean dismissedByAction;

    private int maxItems;
    /**
     * itemCount counts entries only; trackChildCount also counts horizontal separators and is the
     * insert index for the next child.
     */
    private int itemCount;
    private int trackChildCount;
    private int orientation;

    private View upAreaMark;
    private View downAreaMark;

    /**
     * 0 until the first show measures it; later shows reuse that width even if items were added
     * since.
     */
    private int rootWidth = 0;
    private Context context;

    public static interface OnItemClickListener {
        public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }

    public static interface DismissCallback {
        public abstract void onDismissed();
    }

    /**
     * Constructor.
     *
     * @param context
     *            Context
     */
    public QuickAction(Context context, int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.orientation == LinearLayout.HORIZONTAL) {
            setRootViewId(R.layout.popup_horizontal);
        } else {
            setRootViewId(R.layout.popup_vertical);
        }

        maxItems = 5;
        itemCount = 0;
    }

    /**
     * Get action item at an index
     *
     * @param position
     *            Index of item (position from callback)
     *
     * @return Action Item at the position
     */
    public ActionItem getActionItem(int position) {
        return actionItems.get(position);
    }

    /**
     * Inflate the popup layout and use it as the popup content.
     *
     * @param id
     *            Layout resource id
     */
    public void setRootViewId(int id) {

        // Each call replaces the popup content and every cached child view; the layout must
        // contain tracks, arrow_down, arrow_up and scroller, and in vertical mode also upAreaMark
        // and downAreaMark.
        rootView = (ViewGroup) inflater.inflate(id, null);
        trackView = (ViewGroup) rootView.findViewById(R.id.tracks);

        arrowDown = (ImageView) rootView.findViewById(R.id.arrow_down);
        arrowUp = (ImageView) rootView.findViewById(R.id.arrow_up);
        scrollView = (ScrollView) rootView.findViewById(R.id.scroller);

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(rootView);

        // Both marks start hidden; the listener below refreshes them as the user scrolls.
        if (orientation == LinearLayout.VERTICAL) {
            upAreaMark = rootView.findViewById(R.id.upAreaMark);
            downAreaMark = rootView.findViewById(R.id.downAreaMark);
            upAreaMark.setVisibility(View.INVISIBLE);
            downAreaMark.setVisibility(View.INVISIBLE);

            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            // ACTION_UP has no break, so it schedules a refresh 100 ms later for
                            // the settled scroll position and also refreshes at once, as CANCEL
                            // and MOVE do.
                            case MotionEvent.ACTION_UP:
                                updateScrollMarksDelayed(100);
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_MOVE:
                                if (actionItems.size() > 1) {
                                    if (upAreaMark != null) {
                                        if (canScrollUp())
                                            upAreaMark.setVisibility(View.VISIBLE);
                                        else
                                            upAreaMark.setVisibility(View.INVISIBLE);
                                    }
                                    if (downAreaMark != null) {
                                        if (canScrollDown())
                                            downAreaMark.setVisibility(View.VISIBLE);
                                        else
                                            downAreaMark.setVisibility(View.INVISIBLE);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    // Returning false leaves the event to the ScrollView so scrolling still works.
                    return false;
                }
            });
        }
    }

    /**
     * Set listener for action item clicked.
     *
     * @param listener
     *            Listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Add action item
     *
     * @param action
     *            {@link ActionItem}
     */
    public void addActionItem(ActionItem action) {
        actionItems.add(action);

        String title = action.getTitle();
        Drawable icon = action.getIcon();

        View container;
        if (orientation == LinearLayout.HORIZONTAL) {
            container = inflater.inflate(R.layout.action_item_horizontal, null);
        } else {
            container = inflater.inflate(R.layout.action_item_vertical, null);
        }

        ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        TextView text = (TextView) container.findViewById(R.id.tv_title);

        // A missing icon or title hides its view with GONE so it takes no space.
        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        // position is captured now and equals the item's index in actionItems, since itemCount
        // grows only here, in step with the list.
        final int position = itemCount;
        final int actionId = action.getActionId();

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, position, actionId);
                }

                // A selected item keeps the popup open; otherwise dismissedByAction is set before
                // dismiss so onDismiss does not report it as a plain dismissal.
                if (!getActionItem(position).isSelected()) {
                    dismissedByAction = true;
                    QuickAction.this.dismiss();
                }
            }
        });

        container.setFocusable(true);
        container.setClickable(true);

        // Horizontal menus get a separator before every entry but the first; for 3 entries the
        // track holds item, separator, item, separator, item, which is 5 children.
        if (orientation == LinearLayout.HORIZONTAL && itemCount != 0) {
            View separator = inflater.inflate(R.layout.horiz_separator, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            separator.setLayoutParams(params);
            separator.setPadding(5, 0, 5, 0);

            trackView.addView(separator, trackChildCount);
            trackChildCount += 1;
        }

        // The tag is the item index that canScrollUp and canScrollDown look up with
        // findViewWithTag.
        container.setTag(itemCount);
        trackView.addView(container, trackChildCount);

        itemCount += 1;
        trackChildCount += 1;
    }

    /**
     * Show item icons
     *
     * @param position
     *            index
     * @param visible
     */
    public void setItemIconVisible(int position, boolean visible) {
        try {
            // position is a child index of the track view, which in horizontal mode counts
            // separators too; a failure such as a missing child or icon is logged and the call
            // changes nothing.
            View container = trackView.getChildAt(position);
            ImageView img = (ImageView) container.findViewById(R.id.iv_icon);

            // Hiding uses INVISIBLE, so the entry keeps its size.
            if (visible)
                img.setVisibility(View.VISIBLE);
            else
                img.setVisibility(View.INVISIBLE);

            container.invalidate();
            container.requestLayout();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     *
     */
    public void show(View anchor) {

        // Sizes and enables the window first; the position computed below is applied by
        // showAtLocation at the end.
        showPopup(false);

        dismissedByAction = false;

        final int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        final Rect anchorRect = new Rect(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchor.getWidth(),
                anchorLocation[1] + anchor.getHeight());

        rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int rootHeight = rootView.getMeasuredHeight();

        if (rootWidth == 0) {
            rootWidth = rootView.getMeasuredWidth();
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        final int screenWidth = metrics.widthPixels;
        // The screen height is reduced by a 20 dp margin from DisplayUtil.dpToPx before the room
        // above and below the anchor is compared.
        int marginHeight = (int) DisplayUtil.dpToPx(context, 20.0F);
        screenHeight -= marginHeight;

        int xPos, yPos, arrowPos;

        final int arrowX;
        // If the popup would run past the right edge, its right edge is aligned with the anchor's,
        // clamped at 0. Example: screen 1080, popup 400, anchor left 900 and width 100 give xPos
        // 600 and arrowX 950 - 600 = 350.
        if (anchorRect.left + rootWidth > screenWidth) {
            xPos = (anchorRect.left - (rootWidth - anchor.getWidth()));
            if (xPos < 0) {
                xPos = 0;
            }

            arrowX = anchorRect.centerX() - xPos;
        } else {
            // A wider anchor centres the popup on it; otherwise the popup starts at the anchor's
            // left edge. arrowX is measured from the popup's left edge in both branches.
            if (anchor.getWidth() > rootWidth) {
                xPos = anchorRect.centerX() - (rootWidth / 2);
            } else {
                xPos = anchorRect.left;
            }

            arrowX = anchorRect.centerX() - xPos;
        }

        // The popup goes above the anchor when there is more room above than below.
        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom ? true : false;
        if (onTop) {
            // When the popup is taller than the room above, it is placed 15 px from the top and
            // the scroll view height is cut to the anchor top minus the anchor height.
            if (rootHeight > anchorRect.top) {
                yPos = 15;
                ViewGroup.LayoutParams l = scrollView.getLayoutParams();
                l.height = anchorRect.top - anchor.getHeight();
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            yPos = anchorRect.bottom;

            // Below the anchor, a popup taller than the remaining room has its scroll view height
            // cut to that room.
            if (rootHeight > screenHeight - anchorRect.bottom) {
                ViewGroup.LayoutParams l = scrollView.getLayoutParams();
                l.height = screenHeight - anchorRect.bottom;
            }
        }

        // A popup above the anchor points its down arrow at it; one below points up.
        arrowPos = onTop ? R.id.arrow_down : R.id.arrow_up;

        positionArrow(arrowPos, arrowX);

        layoutArrows(metrics.widthPixels, anchorRect.centerX(), onTop);

        showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

        // Only vertical layouts have the scroll marks; the 100 ms delay runs the check after the
        // popup has been shown.
        if (orientation == LinearLayout.VERTICAL) {
            updateScrollMarksDelayed(100);
        }
    }

    private void layoutArrows(final int screenWidth, final int anchorCenterX, boolean onTop) {
    }

    /**
     * Set arrow pointing direction and center, in response to a {@link #show(View)}
     *
     * @param id
     *            id of the arrow to show
     * @param requestedX
     *            x-axis in pixels of where to position arrow at
     */
    private void positionArrow(int id, int requestedX) {
        // The chosen arrow is shown and the other made INVISIBLE.
        final View arrow = (id == R.id.arrow_up) ? arrowUp : arrowDown;
        final View hideArrow = (id == R.id.arrow_up) ? arrowDown : arrowUp;

        // The width comes from arrowUp for both arrows; the left margin centres the arrow on
        // requestedX, so requestedX 350 with a 40 px arrow gives a margin of 330.
        final int arrowWidth = arrowUp.getMeasuredWidth();

        arrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();

        param.leftMargin = requestedX - arrowWidth / 2;

        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Overloads the base setter: it registers this popup as the window's dismiss listener, so
     * onDismiss below runs on each dismissal.
     */
    public void setOutsideTouchListener(DismissCallback dismissCallback) {
        setOnDismissListener(this);
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onDismiss() {
        // Reports only dismissals not caused by clicking an entry, such as outside touches or the
        // back key.
        if (!dismissedByAction && dismissCallback != null) {
            dismissCallback.onDismissed();
        }
    }

    /**
     * Counts added items, not track children, so separators are not included.
     */
    public int getItemCount() {
        return actionItems.size();
    }

    private void updateScrollMarksDelayed(long delay) {
        // Same mark update as the scroll listener, posted on the scroll view so it runs on the UI
        // thread after the delay.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (actionItems.size() > 1) {
                    if (upAreaMark != null) {
                        if (canScrollUp())
                            upAreaMark.setVisibility(View.VISIBLE);
                        else
                            upAreaMark.setVisibility(View.INVISIBLE);
                    }
                    if (downAreaMark != null) {
                        if (canScrollDown())
                            downAreaMark.setVisibility(View.VISIBLE);
                        else
                            downAreaMark.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }, delay);
    }

    /**
     * Reports more content above when the first entry's icon sits within one icon height of the
     * window top; a missing entry or an exception gives false.
     */
    private boolean canScrollUp() {
        try {
            // The tag is an Integer, matched by equals against the tag set in addActionItem.
            View container = trackView.findViewWithTag(0);
            if (container != null) {

                ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
                TextView text = (TextView) container.findViewById(R.id.tv_title);

                Rect rect = new Rect();
                scrollView.getHitRect(rect);

                int[] location = new int[2];
                img.getLocationInWindow(location);
                if (location[1] < img.getHeight())
                    return true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return false;
    }

    /**
     * Reports more content below when the last entry's icon top lies within one icon height of the
     * bottom of the scroll view's hit rect; a missing entry or an exception gives false.
     */
    private boolean canScrollDown() {
        try {
            View container = trackView.findViewWithTag(actionItems.size() - 1);
            if (container != null) {

                ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
                TextView text = (TextView) container.findViewById(R.id.tv_title);

                Rect rect = new Rect();
                scrollView.getHitRect(rect);

                int[] location = new int[2];
                img.getLocationInWindow(location);
                if (location[1] >= rect.bottom - img.getHeight())
                    return true;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return false;
    }

}
