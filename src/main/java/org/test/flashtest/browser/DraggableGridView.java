/*
 * Grid view that lets the user long-press an item and drag a floating copy of it (its icon and a
 * shortened name) in a separate window. While the finger moves, the item under it is highlighted,
 * and when the finger lifts the result goes to a DropListener. A GestureDetector fed from
 * onTouchEvent starts the drag by creating a DragOverlay, and the grid stays in drag mode for as
 * long as that overlay exists: move events reposition it and update hoverPosition, and up or
 * cancel removes it and reports onItemMoved or onItemDropped. dispatchTouchEvent watches the
 * finger's height and, near the top or bottom edge, starts a scroll task posted on the view's
 * handler that keeps reposting itself while the overlay's scrolling flag is set. Highlighting
 * works by setting the highlighted flag on adapter items cast to FileItem and then refreshing the
 * adapter, so the adapter must hold FileItem objects.
 */
package org.test.flashtest.browser;

import android.content.Context;
import android.content.res.Resources;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.HeaderGridView;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.ThemeUtils;

public class DraggableGridView extends HeaderGridView {
	private GestureDetector gestureDetector;
	private DropListener dropListener;
	private DragOverlay dragOverlay;
	/**
	 * Adapter position currently under the dragged item; reset to INVALID_POSITION after each drop
	 * so the next drag starts without a stale highlight.
	 */
	private int hoverPosition;
	/**
	 * Adapter position where the current drag began; read by DragOverlay.startDrag, so it must be
	 * set before that call.
	 */
	private int originPosition;

	private int dragTop; // upper bound of the drag zone
	private int dragBottom; // lower bound of the drag zone
	private final int scrollEdge = 64; // height in pixels of the edge zones that trigger auto-scroll
	private final int scrollDelay = 200; // scroll duration and repeat delay in ms
	private Rect itemRect = new Rect();
	/**
	 * Set when the overlay window is added and cleared on a size change, so that the next moveDrag
	 * recomputes the screen offset from the event's raw and local y.
	 */
	private AtomicBoolean overlayShown = new AtomicBoolean(false);
	/**
	 * When false, a long press does not start a drag and is reported straight to onItemDropped.
	 */
	private boolean dragEnabled = false;
	/**
	 * One auto-scroll step of 20dp; the scroll tasks triple it near the list's ends.
	 */
	private final int scrollStep;
	private int touchSlop;
	/**
	 * A light theme gets the black border drawable on the drag overlay.
	 */
	private boolean darkBorder;

	public DraggableGridView(final Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DraggableGridView(final Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);

		scrollStep = (int) DisplayUtil.dpToPx(context, 20.0F);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		darkBorder = ThemeUtils.isLightTheme(context);

		gestureDetector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						int x = (int) e.getX();
						int y = (int) e.getY();
						int itemIndex = pointToPosition(x, y);

						if (itemIndex < 0) {
							return;
						}

						if (dragEnabled) {
							// An overlay left over from an earlier drag is torn down first so its
							// window is not left on screen.
							if (dragOverlay != null) {
								dragOverlay.stopDrag();
								dropListener.onDragEnd();
								dragOverlay = null;
							}
							if (dropListener == null || dropListener.isDraggable(itemIndex)) {
								hoverPosition = itemIndex;
								originPosition = hoverPosition;
								// getChildAt indexes only the visible children, hence the
								// subtraction of the first visible position.
								View v = getChildAt(itemIndex - getFirstVisiblePosition());
								v.setPressed(false);

								dragOverlay = new DragOverlay(getContext());
								// The third argument is the gap between screen and view
								// coordinates, for example rawY 250 minus local y 50 gives 200, so
								// the overlay window, placed in screen coordinates, lines up with
								// the finger.
								dragOverlay.startDrag(x, y, (int) e.getRawY() - y, v);

								dropListener.onDragStart();
								int height = getHeight();
								// Example: height 900, y 100 and slop 8 give dragTop = min(92,
								// 300) = 92 and dragBottom = max(108, 600) = 600.
								dragTop = Math.min(y - touchSlop, height / 3);
								dragBottom = Math.max(y + touchSlop, height * 2 / 3);

							}
						} else {
							if (dropListener != null) dropListener.onItemDropped(itemIndex);
						}
					}
				});

		// consume long clicks; long presses are handled by the gesture detector
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener the grid behaves normally, and the same is true when no overlay is
		// active. Events the gesture detector consumes count as handled, and only while an overlay
		// exists do events drive the drag.
		boolean handled = true;

		if (dropListener == null) {
			handled = super.onTouchEvent(event);
		} else if (gestureDetector.onTouchEvent(event)) {
			// do nothing
		} else if (dragOverlay == null) {
			handled = super.onTouchEvent(event);
		} else {
			int action = event.getAction();
			int itemIndex;

			switch (action) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// The overlay window is removed before the result is reported, so listener
					// code runs with no floating view on screen.
					dragOverlay.stopDrag();
					dropListener.onDragEnd();
					dragOverlay = null;

					if (dropListener != null) {
						// A hover value of -2 is reported as a move to the last adapter position.
						if (hoverPosition == -2) {
							dropListener.onItemMoved(originPosition, (getCount() - 1));
						} else if (hoverPosition >= 0) {
							if (originPosition == hoverPosition) {
								// Releasing on the starting item counts as a drop only if the
								// finger is still over some item; releasing over empty space
								// reports nothing.
								if (pointToPosition((int) event.getX(), (int) event.getY()) != INVALID_POSITION) {
									dropListener.onItemDropped(originPosition);
								}
							} else {
								dropListener.onItemMoved(originPosition, hoverPosition);
							}

							if (hoverPosition != INVALID_POSITION
									&& getVisibleChild(hoverPosition) != null) {
								ErrorLogger.debug("DraggableGridView", "move2");
								FileItem fileItem = (FileItem) getItemAtPosition(hoverPosition);
								if (fileItem != null) {
									fileItem.highlighted = false;
								}
								notifyAdapterChanged();
							}
						}
					}
					// Runs for every up or cancel, even when nothing was reported, so no item
					// keeps its highlight after the drag.
					clearSelection();
					hoverPosition = INVALID_POSITION;
					break;
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					int x = (int) event.getX();
					int y = (int) event.getY();

					// ACTION_DOWN lands here too because the overlay already exists; the window
					// follows the finger before the item under it is looked up.
					dragOverlay.moveDrag(x, y, (int) event.getRawY()); // update container location

					itemIndex = dragOverlay.getCurrentPosition();
					if (itemIndex >= 0) {
						boolean scrollList = false;
						// The highlight is moved only on down or when the finger enters a
						// different item, which avoids an adapter refresh on every move event.
						if (action == MotionEvent.ACTION_DOWN || itemIndex != hoverPosition) {
							ErrorLogger.debug("DraggableGridView", "move1");
							scrollList = true;
						}
						updateDragPosition(y, itemIndex, scrollList);
					}

					break;
			}
		}

		return handled;
	}

	/**
	 * Starts auto-scrolling while an item is dragged near the top or bottom edge, and stops it elsewhere.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (dragOverlay != null && dropListener != null && event.getAction() == MotionEvent.ACTION_MOVE) {
			int y = (int) event.getY(); // y position
			ErrorLogger.debug("DraggableGridView", "y=" + y + ", top=" + getTop() + ", bottom=" + getBottom());
			// Example: with a height of 800, y below 64 scrolls up and y above 736 scrolls down;
			// the scrolling flag keeps a second chain of posted tasks from starting.
			if (y < scrollEdge) {
				if (!dragOverlay.isScrolling()) {
					ErrorLogger.debug("DraggableGridView", "start prev scroll");
					dragOverlay.startScrolling();
					dragOverlay.scheduleScrollPrev();
				}
			} else if (y > getHeight() - scrollEdge) {
				if (!dragOverlay.isScrolling()) {
					ErrorLogger.debug("DraggableGridView", "start next scroll");
					dragOverlay.startScrolling();
					dragOverlay.scheduleScrollNext();
				}
			} else {
				// This only clears the flag, so an already-posted task still scrolls once more and
				// then stops reposting.
				dragOverlay.stopScrolling();
			}
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The superclass result only decides whether window focus is toggled off and on for a down
		// event; this method itself never intercepts, so events keep reaching children.
		boolean handled = super.onInterceptTouchEvent(event);

		if (handled) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				onWindowFocusChanged(false);
				onWindowFocusChanged(true);
			}
		}

		return false;
	}

	/**
	 * Returns null, after logging, for positions scrolled off screen; callers use this to skip
	 * highlighting items that have no view.
	 */
	private View getVisibleChild(int i) {
		View view = null;
		int position = i - getFirstVisiblePosition();
		if ((position >= 0) && (position < getChildCount())) {
			view = getChildAt(position);
		} else {
			ErrorLogger.error("DraggableGridView", "Unable to get view for desired position, because it's not being displayed on screen.");
		}

		return view;
	}

	private int getDividerHeight() {
		return 0;
	}

	/**
	 * Nothing happens unless scrollList is set. Otherwise the old hover item loses its highlight,
	 * the new one gains it if visible, and the adapter is refreshed so the change is drawn.
	 */
	private void updateDragPosition(int y, int itemIndex, boolean scrollList) {
		if (scrollList) {
			ErrorLogger.debug("DraggableGridView", "scrollList");
			synchronized (DraggableGridView.this) {
				if (hoverPosition != INVALID_POSITION
						&& getVisibleChild(hoverPosition) != null) {
					ErrorLogger.debug("DraggableGridView", "move2");
					FileItem fileItem = (FileItem) getItemAtPosition(hoverPosition);
					if (fileItem != null) {
						fileItem.highlighted = false;
					}
				}

				ErrorLogger.debug("DraggableGridView", "position=" + itemIndex);
				hoverPosition = itemIndex;
				if (getVisibleChild(hoverPosition) != null) {
					ErrorLogger.debug("DraggableGridView", "move3");
					FileItem fileItem = (FileItem) getItemAtPosition(itemIndex);
					if (fileItem != null) {
						fileItem.highlighted = true;
					}
				}
				notifyAdapterChanged();
			}
		}
	}

	/**
	 * Walks every adapter item, not only the visible ones, so highlights on off-screen items are
	 * cleared as well.
	 */
	private void clearSelection() {
		int listCount = getAdapter().getCount();
		for (int i = 0; i < listCount; i++) {
			FileItem fileItem = (FileItem) getAdapter().getItem(i);
			if (fileItem != null) {
				fileItem.highlighted = false;
			}
		}
		notifyAdapterChanged();
	}

	/**
	 * The adapter must be either the header wrapper or a BaseAdapter; any other type makes the
	 * cast throw ClassCastException.
	 */
	public void notifyAdapterChanged() {
		if (getAdapter() instanceof HeaderViewGridAdapter) {
			((HeaderViewGridAdapter) getAdapter()).notifyDataSetChanged();
		} else {
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	public void setEnableDragAndDrop(boolean state) {
		dragEnabled = state;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ErrorLogger.debug("DraggableGridView", "onSizeChanged");
		// The view may have moved on screen, so the next moveDrag recomputes rawYOffset.
		overlayShown.set(false);
	}

	@Override
	public void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
		super.attachLayoutAnimationParameters(child, params, index, count);
    }


	/**
	 * Owns the floating drag window and the two auto-scroll runnables; lastX and lastY hold the
	 * latest touch in grid coordinates and are used to find the item under the finger.
	 */
	class DragOverlay {
		private int lastX;
		private int lastY;
		private int previousY;
		private int rawYOffset;
		private int touchOffset;
		private int itemHeight;
		private WindowManager.LayoutParams layoutParams;
		private LinearLayout container;
		private boolean scrolling = false;

		private Context context;
		private WindowManager windowManager;
		private ImageView iconView;
		private Bitmap iconBitmap;

		public DragOverlay(Context context) {
			this.context = context;
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		/**
		 * touchOffset is the distance from the item's top to the touch point, so the overlay keeps
		 * the same vertical relation to the finger. No window is added when the adapter item is
		 * null.
		 */
		public void startDrag(int x, int y, int rawY, View view) {
			stopScrolling();

			lastY = y;
			previousY = y;
			rawYOffset = rawY;
			touchOffset = y - view.getTop();
			itemHeight = view.getHeight();

			FileItem fileItem = (FileItem) getAdapter().getItem(originPosition);
			if (fileItem != null) {
				int padding = (int) DisplayUtil.dpToPx(3.0F);
				container = new LinearLayout(context);
				container.setOrientation(LinearLayout.VERTICAL);
				container.setGravity(Gravity.CENTER_HORIZONTAL);
				container.setPadding(padding, padding, padding, padding);
				container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
				if (darkBorder) {
					container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_black_line_border));
				} else {
					container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
				}

				iconView = new ImageView(context);
				int size = (int) DisplayUtil.dpToPx(context, 40.0F);
				// The icon comes from the thumbnail first, then from the item's drawable bitmap,
				// and otherwise from a type-based resource, always scaled to a 40dp square.
				if (fileItem.thumbnail != null) {
					iconBitmap = Bitmap.createScaledBitmap(fileItem.thumbnail, size, size, true);
				} else if (fileItem.drawable != null) {
					iconBitmap = Bitmap.createScaledBitmap(fileItem.drawable.getBitmap(), size, size, true);
				} else {
					iconBitmap = createIcon(fileItem, size, size);
				}
				iconView.setImageBitmap(iconBitmap);

				LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				container.addView(iconView, parmas);

				TextView tv = new TextView(context);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextSize(15);

				if (fileItem.name != null && fileItem.name.length() > 0) {
					// Names longer than five characters are cut, for example "document.pdf"
					// becomes "docum...".
					if (fileItem.name.length() > 5) {
						tv.setText(fileItem.name.substring(0, 5) + "...");
					} else {
						tv.setText(fileItem.name);
					}
				}

				parmas = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				container.addView(tv, parmas);

				layoutParams = new WindowManager.LayoutParams();
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

				// A container that has not been laid out reports width 0, so half the icon size is
				// used to centre the window on the finger.
				int xOffset = (container.getWidth() > 0) ? container.getWidth() / 2 : size / 2;
				layoutParams.x = x - xOffset;
				// Example: y 150, touchOffset 30 and rawYOffset 200 put the window's top at screen
				// y 320.
				layoutParams.y = y - touchOffset + rawYOffset;

				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				// The window takes neither focus nor touches, so the touch stream keeps going to
				// the grid underneath.
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				layoutParams.format = PixelFormat.TRANSLUCENT;
				layoutParams.windowAnimations = 0;

				// 띄우기..
				windowManager.addView(container, layoutParams);
				overlayShown.set(true);
			}
		}

		public void moveDrag(int x, int y, int rawY) {
			if (!overlayShown.get()) {
				// After a size change the offset is taken from this event instead of the one
				// recorded when the drag started.
				rawYOffset = rawY - y;
				overlayShown.set(true);
			}

			previousY = lastY;
			lastX = x;
			lastY = y;

			// By now the container has been measured, so its real width centres it horizontally on
			// the finger.
			layoutParams.x = x - container.getWidth() / 2;
			layoutParams.y = y - touchOffset + rawYOffset;

			windowManager.updateViewLayout(container, layoutParams);
		}

		public void stopDrag() {
			stopScrolling();
			// iconView is non-null only after the window was added, so it guards removeView from
			// running for a window that was never shown.
			if (iconView != null) {
				windowManager.removeView(container);
				iconView.setImageDrawable(null);
				iconView = null;
			}
			if (iconBitmap != null) {
				iconBitmap = null;
			}
			container = null;
		}

		/**
		 * Returns null when no positive resource id is found, which leaves the overlay without an
		 * image.
		 */
		private Bitmap createIcon(FileItem fileItem, int width, int height) {
			Bitmap bitmap = null;

			int iconResId = 0;
			if (fileItem.itemType == 1) { // File
				iconResId = FileIcons.getIconResId(fileItem.fileType);
			} else if (fileItem.itemType == 2) { // Folder
				iconResId = R.drawable.folder_basic;
			} else {
				iconResId = R.drawable.file_default_icon;
			}

			if (iconResId > 0) {
				Resources res = getResources();
				BitmapDrawable bmd = (BitmapDrawable) res.getDrawable(iconResId);
				bitmap = Bitmap.createScaledBitmap(bmd.getBitmap(), width, height, true);
			}

			return bitmap;
		}

		/**
		 * Item under the last recorded touch point, or INVALID_POSITION when the finger is over
		 * empty space or outside the grid.
		 */
		public int getCurrentPosition() {
			int pos = pointToPosition(lastX, lastY);
			ErrorLogger.debug("DraggableGridView", "pos=" + pos);
			return pos;
		}

		public boolean isScrolling() {
			return scrolling;
		}

		public void stopScrolling() {
			scrolling = false;
		}

		public void startScrolling() {
			scrolling = true;
		}

		/**
		 * smoothScrollBy with a duration needs API level 8 (Froyo). When the finger is over no
		 * item, for example above the first row, it scrolls three steps instead of one, and it
		 * reposts itself every scrollDelay ms while scrolling is set.
		 */
		private Runnable scrollPrevTask = new Runnable() {
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					int i = 0;
					try {
						if (DraggableGridView.this.dragOverlay != null) {
							i = dragOverlay.getCurrentPosition(); // current position
						}
					} catch (NullPointerException e) {
						ErrorLogger.logException(e);
					}

					if (i < 0) {
						smoothScrollBy(-scrollStep * 3, scrollDelay); // scroll upwards
					} else {
						smoothScrollBy(-scrollStep, scrollDelay); // scroll upwards
					}
					if (scrolling) {
						scheduleScrollPrev();
					}
				}
			}
		};

		/**
		 * Scrolls three steps instead of one when the overlay's bottom on screen lies within 5dp
		 * of the grid's bottom, then reposts itself while scrolling is set.
		 */
		private Runnable scrollNextTask = new Runnable() {
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					boolean endDrag = false;
					try {
						if (DraggableGridView.this.dragOverlay != null && DraggableGridView.this.dragOverlay.container != null) {
							int slop = (int) DisplayUtil.dpToPx(5.0F);
							try {
								int[] loc = new int[2];
								DraggableGridView.this.dragOverlay.container.getLocationOnScreen(loc);
								int containerBottom = loc[1] + DraggableGridView.this.dragOverlay.container.getHeight();
								int[] loc2 = new int[2];
								DraggableGridView.this.getLocationOnScreen(loc2);
								int listBottom = getHeight() + loc2[1];
								if (containerBottom + slop >= listBottom) {
									endDrag = true;
								}
							} catch (NoSuchMethodError e) {
								ErrorLogger.logException(e);
							}
						}
					} catch (Throwable e) {
						ErrorLogger.logException(e);
					}

					if (endDrag) {
						smoothScrollBy(scrollStep * 3, scrollDelay); // scroll downwards
					} else {
						smoothScrollBy(scrollStep, scrollDelay); // scroll downwards
					}
					if (scrolling) {
						scheduleScrollNext();
					}
				}
			}
		};

		public void scheduleScrollPrev() {
			DraggableGridView.this.getHandler().postDelayed(scrollPrevTask, scrollDelay);
		}

		public void scheduleScrollNext() {
			DraggableGridView.this.getHandler().postDelayed(this.scrollNextTask, scrollDelay);
		}
	}

	/**
	 * When headers exist, one row of getNumColumns positions is subtracted, so with 4 columns
	 * position 5 maps to 1 and position 2 maps to -1.
	 */
	public int toDataPosition(int position) {
		if (getHeaderViewCount() > 0) {
			position -= getNumColumns();
			if (position < 0) position = -1;
		}
		return position;
	}

	public int getHeaderCount() {
		return getHeaderViewCount();
	}
}
