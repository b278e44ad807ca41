/*
 * A ListView subclass that lets the user long-press a row and drag a floating copy of its icon and
 * shortened name over the list, then reports the result to a DropListener. The gesture detector's
 * long press creates a DragController, which adds an overlay view through the WindowManager and
 * moves it with each later touch. onTouchEvent sends moves and the final up or cancel to that
 * controller, while dispatchTouchEvent starts or stops timed auto-scrolling when the finger sits
 * near the top or bottom edge. The hovered row is kept in hoverPosition and marked through
 * FileItem.isDropTarget, followed by notifyDataSetChanged, so the casts assume a BaseAdapter
 * holding FileItem objects.
 */
package org.test.flashtest.browser.root.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.DropListener;
import org.test.flashtest.browser.root.model.FileItem;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;

public class DraggableListViewEx extends ListView {

	/**
	 * The active drag; it is non-null only between a long press that starts a drag and the
	 * matching up or cancel, and most touch handling branches on it.
	 */
	private DragController dragController;
	private DropListener dropListener;

	/**
	 * Bounds in list coordinates; a drag point above the upper or below the lower bound nudges the
	 * list in moveDragItem.
	 */
	private int upperScrollBound;
	private int lowerScrollBound;
	/**
	 * Height in pixels of the top and bottom bands that start the timed auto-scroll in
	 * dispatchTouchEvent.
	 */
	private final int scrollEdgeSize = 64;

	/**
	 * Adapter position under the drag point, or -1 when none; on release, -2 is treated as a drop
	 * after the last row.
	 */
	private int hoverPosition;
	private int dragStartPosition;

	private Rect tempRect = new Rect();
	/**
	 * Tells DragController.move whether rawOffset is current: onSizeChanged clears it, so the
	 * first move after a resize derives the screen offset again from the event.
	 */
	private AtomicBoolean sizeChangedFlag = new AtomicBoolean(false);

	// 드래그 state
	private boolean dragEnabled = false;

	// 터치 존 사이즈
	private int touchSlop;

	// 제스처 디텍터
	private GestureDetector gestureDetector;

	/**
	 * constructor
	 */
	public DraggableListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The slop widens the first scroll bounds so that small moves near the press do not scroll
		// the list.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public void onLongPress(MotionEvent event) {

				int x = (int) event.getX();
				int y = (int) event.getY();
				// pointToPosition returns -1 when the point is not on a row, so such presses are
				// ignored.
				int itemnum = pointToPosition(x, y);
				if (itemnum >= 0) {
					if (dragEnabled) {
						// A drag still alive is stopped before a new one starts, so only one
						// overlay window exists at a time.
						if (dragController != null) {
							dragController.stop();
							dropListener.onDragEnd();
							dragController = null;
						}
						if (dropListener == null || dropListener.isDraggable(itemnum)) {
							hoverPosition = itemnum;
							dragStartPosition = hoverPosition;

							// Child index is the adapter position minus the first visible
							// position, e.g. position 12 with 10 visible first is child 2.
							View selectedView = getChildAt(itemnum - getFirstVisiblePosition());
							selectedView.setPressed(false);

							dragController = new DragController(getContext());
							// rawY - y is the list's top offset on screen, used to turn list
							// coordinates into window coordinates for the overlay.
							int rawY = (int) event.getRawY();
							dragController.start(x, y, rawY - y, selectedView);

							dropListener.onDragStart();

							int height = getHeight();
							// Example with height 900 and slop 16: y 500 gives upper min(484, 300)
							// = 300 and lower max(516, 600) = 600; y 100 gives upper 84.
							upperScrollBound = Math.min(y - touchSlop, height / 3);
							lowerScrollBound = Math.max(y + touchSlop, height * 2 / 3);
						}
					} else {
						if (dropListener != null) {
							dropListener.onItemDropped(itemnum);
						}
					}
				}
			}

		});

		// Returning true marks each long click as handled, so ListView does not go on to open a
		// context menu while the gesture detector starts a drag.
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		});
	}

	/**
	 * constructor
	 */
	public DraggableListViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Without a listener the view acts as a plain ListView, and the gesture detector never
		// sees events, so drags need setDropListener first.
		if (dropListener == null) {
			return super.onTouchEvent(event);
		} else if (gestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			if (dragController == null) {
				return super.onTouchEvent(event);
			} else {
				int action = event.getAction();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE: {
						int x = (int) event.getX();
						int y = (int) event.getY();
						// Moving the overlay first updates lastY, so getHoverPosition then reads
						// the row now under the finger.
						dragController.move(x, y, (int) event.getRawY());

						int position = dragController.getHoverPosition();
						if (position >= 0) {
							boolean shouldScroll = false;
							// The hover mark is refreshed on a down event or when the finger
							// enters another row; otherwise moveDragItem only auto-scrolls.
							if (action == MotionEvent.ACTION_DOWN || position != hoverPosition) {
								ErrorLogger.debug("DraggableListViewEx", "move1");
								shouldScroll = true;
							}
							moveDragItem(y, position, shouldScroll);
						}
						break;
					}
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL: {
						// The overlay is removed and the listener told the drag ended before the
						// drop itself is reported.
						dragController.stop();
						dropListener.onDragEnd();
						dragController = null;

						if (dropListener != null) {
							if (hoverPosition == -2) {
								dropListener.onItemMoved(dragStartPosition, getCount() - 1);
							} else if (hoverPosition >= 0) {
								// Release on the starting row counts as a drop on that row; any
								// other row is reported as a move from start to hover position.
								if (dragStartPosition == hoverPosition) {
									dropListener.onItemDropped(dragStartPosition);
								} else {
									dropListener.onItemMoved(dragStartPosition, hoverPosition);
								}

								// Only a row still on screen has its flag cleared here;
								// resetDragItems below clears every item's flag in any case.
								if (hoverPosition != -1 && getViewAtPosition(hoverPosition) != null) {
									ErrorLogger.debug("DraggableListViewEx", "move2");
									((FileItem) getItemAtPosition(hoverPosition)).isDropTarget = false;
									((BaseAdapter) getAdapter()).notifyDataSetChanged();
								}
							}
						}

						resetDragItems();
						// -1 means no hovered row, so the next drag does not clear a flag on a
						// stale item.
						hoverPosition = -1;
						break;
					}
				}
				// While dragging, every event is consumed so the list does not scroll or click by
				// itself.
				return true;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// This runs before onTouchEvent for each event, so edge auto-scroll is decided from raw
		// move positions.
		if (dragController != null) {
			if (dropListener != null) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE: {
						ErrorLogger.debug("DraggableListViewEx", "y1=" + event.getY());
						final int y = (int) event.getY();
						final int bottom = getHeight();
						// Example with height 800: y below 64 scrolls back, y above 736 scrolls
						// forward; the scrolling flag keeps one posted chain, and leaving the
						// bands clears it so the chain stops.
						if (y < scrollEdgeSize) {
							if (!dragController.isScrolling()) {
								ErrorLogger.debug("DraggableListViewEx", "start prev scroll");
								dragController.markScrolling();
								dragController.scrollPrev();
							}
						} else if (y > bottom - scrollEdgeSize) {
							if (!dragController.isScrolling()) {
								ErrorLogger.debug("DraggableListViewEx", "start next scroll");
								dragController.markScrolling();
								dragController.scrollNext();
							}
						} else {
							dragController.clearScrolling();
						}
						break;
					}
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	private View getViewAtPosition(int position) {
		View view = null;
		// Maps an adapter position to a child index; a row not on screen yields null after
		// logging.
		int adjustedPosition = position - (getFirstVisiblePosition() - getHeaderViewsCount());
		if (adjustedPosition >= 0 && adjustedPosition < getChildCount()) {
			view = getChildAt(adjustedPosition);
		} else {
			ErrorLogger.error("DraggableListViewEx", "Unable to get view for desired position, because it's not being displayed on screen.");
		}
		return view;
	}

	/**
	 * Once the drag point reaches a third (or two thirds) of the height, the bound set at drag
	 * start becomes that fixed third, e.g. upper becomes 300 for height 900 once y reaches 300.
	 */
	private void adjustScrollBounds(int y) {
		int height = getHeight();
		if (y >= height / 3) {
			upperScrollBound = height / 3;
		}
		if (y <= height * 2 / 3) {
			lowerScrollBound = height * 2 / 3;
		}
	}

	private void moveDragItem(int y, int position, boolean shouldScroll) {
		adjustScrollBounds(y);

		final int height = getHeight();
		int amount = 0;
		// Speed rises farther out: with height 900 and lower 600, y 601 to 750 scrolls 4 px and
		// beyond 750 scrolls 16; upward, with upper 300, y under 150 gives -16, else -4.
		if (y > lowerScrollBound) {
			amount = y > (height + lowerScrollBound) / 2 ? 16 : 4;
		} else if (y < upperScrollBound) {
			amount = y < upperScrollBound / 2 ? -16 : -4;
		}

		if (amount != 0) {
			// The row at mid-height is the anchor and is set amount pixels higher, so positive
			// amounts scroll toward later rows; if the middle hits a divider, a point lower down
			// is tried.
			int absTargetPos = pointToPosition(0, height / 2);
			if (absTargetPos == AdapterView.INVALID_POSITION) {
				absTargetPos = pointToPosition(0, height / 2 + getDividerHeight() + 64);
			}
			View view = getChildAt(absTargetPos - getFirstVisiblePosition());
			if (view != null) {
				int targetPos = absTargetPos;
				setSelectionFromTop(targetPos, view.getTop() - amount);
			}
		}

		if (shouldScroll) {
			ErrorLogger.debug("DraggableListViewEx", "scrollList");
			// The old row's drop flag is cleared before the new one is set, so at most one visible
			// row is marked. The new row is marked only if it is on screen.
			synchronized (this) {
				if (hoverPosition >= 0) {
					ErrorLogger.debug("DraggableListViewEx", "move2");
					((FileItem) getItemAtPosition(hoverPosition)).isDropTarget = false;
				}
				ErrorLogger.debug("DraggableListViewEx", "position=" + position);
				hoverPosition = position;
				if (getViewAtPosition(hoverPosition) != null) {
					ErrorLogger.debug("DraggableListViewEx", "move3");
					((FileItem) getItemAtPosition(position)).isDropTarget = true;
				}
				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
		}
	}

	private void resetDragItems() {
		// Clears the flag on every item, not just visible ones, skipping null items.
		int count = this.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			FileItem item = (FileItem) this.getAdapter().getItem(i);
			if (item != null) {
				item.isDropTarget = false;
			}
		}

		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Drag 기능 설정
	 * 
	 * @param enabled
	 *            enabled if set true
	 */
	public void setEnableDragAndDrop(boolean enabled) {
		// When false, a long press reports onItemDropped for the pressed row instead of starting a
		// drag.
		this.dragEnabled = enabled;
	}

	/**
	 * DropListener 설정
	 * 
	 * @param listener
	 * @see DropListener
	 */
	public void setDropListener(DropListener listener) {
		this.dropListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ErrorLogger.debug("DraggableListViewEx", "onSizeChanged");
		// The list's place on screen may change with its size, so the next move recomputes the
		// overlay's screen offset.
		sizeChangedFlag.set(false);
	}

	/**
	 * Owns the floating overlay: built and added in start, repositioned in move and removed in
	 * stop; it also holds the auto-scroll flag and two self-posting tasks on the view's handler.
	 */
	class DragController {
		private Context context;
		private WindowManager windowManager;
		private WindowManager.LayoutParams layoutParams;
		private LinearLayout dragView = null;
		private ImageView iconView = null;
		private Bitmap dragBitmap = null;
		/**
		 * Distance from the screen top to the list top, added to list y to get the overlay's
		 * window y.
		 */
		private int rawOffset;
		/**
		 * Touch y minus the row's top, keeping the overlay gripped at the same spot as the row.
		 */
		private int touchOffsetY;
		private int itemHeight;

		private int lastX;
		private int lastY;
		private int previousY;

		private boolean scrolling = false;

		public DragController(Context context) {
			this.context = context;
			this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		public void start(int x, int y, int rawOffset, View selectedView) {
			clearScrolling();

			lastX = x;
			lastY = y;
			previousY = lastY;

			this.rawOffset = rawOffset;
			touchOffsetY = y - selectedView.getTop();
			itemHeight = selectedView.getHeight();

			// Reads dragStartPosition, so onLongPress must set it before calling start; a null
			// item creates no overlay.
			FileItem item = (FileItem) getAdapter().getItem(dragStartPosition);
			if (item != null) {
				dragView = new LinearLayout(context);
				dragView.setOrientation(LinearLayout.VERTICAL);
				dragView.setGravity(Gravity.CENTER_HORIZONTAL);
				dragView.setPadding(6, 6, 6, 6);
				dragView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

				iconView = new ImageView(context);
				// 40 dp rounded to whole pixels, e.g. at density 1.5 that is 60 px and the icon is
				// 60 by 60.
				float dPI = DisplayUtil.dipToPixel(context, 40f);
				float f = (float) ((int) (dPI + 0.5f) * 10) / 10;
				int newWidth = (int) f;
				int newHeight = newWidth;
				try {
					/*
					 * 현재 보이는 썸네일이 있는 경우는 그 썸네일 이미지를 그대로 사용한다.
					 * 하지만 메모리 줄이기 위해 리사이즈 한다.
					 */
					if (item.thumbnail != null) {
						dragBitmap = Bitmap.createScaledBitmap(item.thumbnail, newWidth, newHeight, true);
					} else if (item.thumbnailDrawable != null) {
						dragBitmap = Bitmap.createScaledBitmap(item.thumbnailDrawable.getBitmap(), newWidth, newHeight, true);
					} else {
						dragBitmap = createDragBitmap(item, newWidth, newHeight);
					}
					iconView.setImageBitmap(dragBitmap);
				} catch (Exception e) {
					ErrorLogger.logException(e);
					dragBitmap = null;
				} catch (OutOfMemoryError e) {
					ErrorLogger.logException(e);
					DeviceUtil.requestGc();
					dragBitmap = null;
				}

				if (dragBitmap == null) {
					iconView.setImageResource(R.drawable.drag_icon_60);
				}

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				dragView.addView(iconView, params);

				TextView nameTV = new TextView(context);
				nameTV.setGravity(Gravity.CENTER_HORIZONTAL);
				nameTV.setTextSize(15);
				// Names longer than five characters are cut to five plus "...", e.g. "report.pdf"
				// becomes "repor...".
				if (item.name != null && item.name.length() > 0) {
					if (item.name.length() > 5) {
						nameTV.setText(item.name.substring(0, 5) + "...");
					} else {
						nameTV.setText(item.name);
					}
				}
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				dragView.addView(nameTV, params);

				layoutParams = new WindowManager.LayoutParams();
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				int viewWidth;
				// The new layout is not measured yet, so width is normally 0 and half the icon
				// width centres the overlay on touch x.
				if (dragView.getWidth() > 0) {
					viewWidth = dragView.getWidth() / 2;
				} else {
					viewWidth = newWidth / 2;
				}
				layoutParams.x = x - viewWidth;
				// Places the overlay top where the row's top sits on screen.
				layoutParams.y = y - touchOffsetY + this.rawOffset;
				layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				// Not touchable and not focusable, so touch events keep going to the list beneath.
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				layoutParams.format = PixelFormat.TRANSLUCENT;
				layoutParams.windowAnimations = 0;

				windowManager.addView(dragView, layoutParams);
				// Marks the offset valid; later moves keep rawOffset until onSizeChanged clears
				// the flag.
				sizeChangedFlag.set(true);
			}
		}

		public void move(int x, int y, int rawY) {
			if (!sizeChangedFlag.get()) {
				rawOffset = rawY - y;
				sizeChangedFlag.set(true);
			}

			previousY = lastY;

			lastX = x;
			lastY = y;

			// By now the overlay is measured, so its real width centres it on the finger.
			layoutParams.x = x - dragView.getWidth() / 2;
			layoutParams.y = y - touchOffsetY + rawOffset;
			windowManager.updateViewLayout(dragView, layoutParams);
		}

		public void stop() {
			clearScrolling();

			// iconView is set only when start built the overlay, so it guards the removal of a
			// view that was added.
			if (iconView != null) {
				windowManager.removeView(dragView);
				iconView.setImageDrawable(null);
				iconView = null;
			}

			if (dragBitmap != null) {
				dragBitmap = null;
			}

			dragView = null;
		}

		private Bitmap createDragBitmap(FileItem item, int newWidth, int newHeight) {
			Bitmap bm = null;
			int iconId = 0;
			// Files get the icon for their type and folders the folder icon; an id of zero yields
			// null, and start then falls back.
			if (!item.isDirectory) { /* 파일 인 경우 */
				iconId = FileIcons.getIconResId(item.fileType);
			} else { /* 폴더인 경우 */
				iconId = R.drawable.folder_basic;
			}
			if (iconId > 0) {
				bm = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(iconId)).getBitmap(), newWidth, newHeight, true);
			}
			return bm;
		}

		public int getHoverPosition() {
			// x is 0 since only the row matters; the result is -1 when lastY lies on a divider or
			// below the last row.
			return pointToPosition(0, lastY);
		}

		/**
		 * Auto scroll 상태 반환
		 * 
		 * @return true if is scrolling.
		 */
		public boolean isScrolling() {
			return scrolling;
		}

		/**
		 * Auto scroll 상태를 초기화 시킨다.
		 */
		public void clearScrolling() {
			this.scrolling = false;
		}

		/**
		 * Auto scroll 상태를 설정한다.
		 */
		public void markScrolling() {
			this.scrolling = true;
		}

		/**
		 * 이전 항목으로 scroll 수행
		 */
		public void scrollPrev() {
			// The task reposts itself every 200 ms while the scrolling flag is set.
			getHandler().postDelayed(scrollPrevTask, 200);
		}

		/**
		 * 다음 항목으로 scroll 수행
		 */
		public void scrollNext() {
			getHandler().postDelayed(scrollNextTask, 200);
		}

		/**
		 * scroll 동작 지연 후 동작
		 */
		private Runnable scrollPrevTask = new Runnable() {

			@Override
			public void run() {
				final int height = getHeight();
				int absTargetPos = pointToPosition(0, height / 2);
				if (absTargetPos == AdapterView.INVALID_POSITION) {
					absTargetPos = pointToPosition(0, height / 2 + getDividerHeight() + 64);
				}
				View view = getChildAt(absTargetPos - getFirstVisiblePosition());
				if (view != null) {
					int targetPos = absTargetPos;
					// -50 gives getTop() + 50, moving the middle row 50 px down to show earlier
					// rows; scrollNextTask uses +50 for the other way.
					int padding = -50;
					setSelectionFromTop(targetPos, view.getTop() - padding);
				}
				// clearScrolling ends the chain after at most one more step, since the flag is
				// only checked here.
				if (DragController.this.scrolling) {
					DragController.this.scrollPrev();
				}
			}
		};

		/**
		 * scroll 동작 지연 후 동작
		 */
		private Runnable scrollNextTask = new Runnable() {

			@Override
			public void run() {
				final int height = getHeight();
				int absTargetPos = pointToPosition(0, height / 2);
				if (absTargetPos == AdapterView.INVALID_POSITION) {
					absTargetPos = pointToPosition(0, height / 2 + getDividerHeight() + 64);
				}
				View view = getChildAt(absTargetPos - getFirstVisiblePosition());
				if (view != null) {
					int targetPos = absTargetPos;
					int padding = 50;
					setSelectionFromTop(targetPos, view.getTop() - padding);
				}
				if (DragController.this.scrolling) {
					DragController.this.scrollNext();
				}
			}
		};
	}
}
