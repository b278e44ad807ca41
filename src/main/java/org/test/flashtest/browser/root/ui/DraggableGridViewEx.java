/*
 * Extends GridView so that a long press on a cell starts a drag. The drag shows that item's icon
 * and shortened name in a floating window, highlights the cell under the finger, auto-scrolls near
 * the top and bottom edges, and reports the outcome to a DropListener. The gesture detector built
 * in the constructor starts the drag by creating a DragOverlay. onTouchEvent then moves the
 * overlay and shifts the highlighted FileItem through moveDragPosition, while dispatchTouchEvent
 * starts and stops the edge scrolling. On release the result is reported and clearDragState resets
 * every highlight flag. Drag handling runs only while a DropListener is set, and the adapter is
 * cast to BaseAdapter with FileItem items.
 */
package org.test.flashtest.browser.root.ui;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.DropListener;
import org.test.flashtest.browser.root.model.FileItem;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;

/**
 * drag and drop에 대응할수있는 grid view 구현클래스
 */
@SuppressWarnings("deprecation")
public class DraggableGridViewEx extends GridView {
	private  final static String TAG = "DraggableGridViewEx";

	/**
	 * Pixel band at the top and bottom of the view; a drag move inside it starts auto-scrolling in
	 * dispatchTouchEvent.
	 */
	private final int scrollMargin = 64;
	private final int scrollStep = 50;
	private final int scrollDuration = 200;
	private GestureDetector gestureDetector;
	private DropListener dropListener;

	private int upperBound;
	private int lowerBound;
	/**
	 * Adapter position currently highlighted as the drop target; it is reset to INVALID_POSITION
	 * after each release.
	 */
	private int dragPosition;
	private int startPosition;
	private int touchSlop;

	private DragOverlay dragOverlay;

	private Rect hitRect = new Rect();

	/**
	 * Cleared by onSizeChanged so that the next DragOverlay.move recomputes the offset between
	 * screen and view coordinates.
	 */
	private AtomicBoolean overlayShown = new AtomicBoolean(false);

	private boolean dragEnabled = false;

	public int selectedPosition = -1;

	public DraggableGridViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
				@Override
				public void onLongPress(MotionEvent event) {
					int x = (int) event.getX();
					int y = (int) event.getY();

					
					// pointToPosition gives INVALID_POSITION (-1) over empty space, so the check
					// below ignores long presses that are not on a cell.
					int position = pointToPosition(x, y);
					
					if (position >= 0) {
						if (dragEnabled) {
							// An overlay left from an earlier drag is removed first, so only one
							// overlay window exists at a time.
							if (dragOverlay != null) {
								dragOverlay.hide();
								dropListener.onDragEnd();
								dragOverlay = null;
							}
		
							// Without a listener every item may be dragged; otherwise the listener
							// can veto a position.
							if (dropListener == null || dropListener.isDraggable(position)) {
								dragPosition = position;
								startPosition = dragPosition;
								
								// Child index is the adapter position minus the first visible
								// position, e.g. position 12 with first visible 8 is child 4; the
								// pressed state is cleared so the cell does not stay drawn as
								// pressed.
								View view = getChildAt(position - getFirstVisiblePosition());
								view.setPressed(false);

								dragOverlay = new DragOverlay(getContext());
								// rawY minus y is the grid's top on screen, e.g. rawY 500 and y
								// 300 give 200, which the overlay adds to convert view coordinates
								// into window coordinates.
								int rawY = (int) event.getRawY();
								dragOverlay.show(x, y, rawY - y, view);
								dropListener.onDragStart();

								int height = getHeight();
								// E.g. height 900, y 400 and slop 16 give upperBound 300 and
								// lowerBound 600.
								upperBound = Math.min(y - touchSlop, height / 3);
								lowerBound = Math.max(y + touchSlop, height * 2 / 3);
							}
						} else if(dropListener != null) {
							dropListener.onItemDropped(position);
						}
					}
				}
			});

		// 길게 누르기를 소비하여 기본 long click 처리가 일어나지 않도록 한다.
		this.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				return true;
			}
		});
	}

	public DraggableGridViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener the grid keeps its normal touch behaviour.
		if (dropListener == null)
			return super.onTouchEvent(event);

		// The detector sees every event first so it can spot the long press; if it consumes the
		// event, nothing else happens here but true is still returned.
		if (gestureDetector.onTouchEvent(event)) {
			// long press 등은 gestureDetector에서 처리됨
		} else {
			// No drag in progress, so ordinary scrolling and clicks apply.
			if (dragOverlay == null)
				return super.onTouchEvent(event);
	
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE: {
				int x = (int) event.getX();
				int y = (int) event.getY();
	
				dragOverlay.move(x, y, (int) event.getRawY());
				int i = dragOverlay.getHoverPosition();
				if (i >= 0) {
					boolean moved;
					// On MOVE over the same cell nothing is redrawn; DOWN always refreshes. E.g.
					// with dragPosition 5, hovering over 5 gives moved=false, and hovering over 7
					// moves the highlight to 7.
					if (action != MotionEvent.ACTION_DOWN && i == dragPosition) {
						moved = false;
					} else {
						ErrorLogger.debug(TAG, "move1");
						moved = true;
					}
					moveDragPosition(y, i, moved);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The overlay is removed and onDragEnd fired before the drop or move is reported.
				dragOverlay.hide();
				dropListener.onDragEnd();
				dragOverlay = null;
	
				if(dropListener != null) {
					if(dragPosition == -2) {
						dropListener.onItemMoved(startPosition, getCount()-1);
					} else if(dragPosition >= 0) {
						// Releasing over the start cell counts as a drop on that item, but only if
						// the finger is still over a cell; releasing elsewhere reports a move from
						// startPosition to dragPosition.
						if(startPosition == dragPosition) {
							int pos = pointToPosition((int) event.getX(), (int) event.getY());
							if(pos != AdapterView.INVALID_POSITION) {
								dropListener.onItemDropped(startPosition);
							}
						} else{
							dropListener.onItemMoved(startPosition, dragPosition);
						}
	
						// The target's highlight is cleared here only when its cell is on screen;
						// clearDragState below resets the rest.
						if (dragPosition != AdapterView.INVALID_POSITION && getViewAtPosition(dragPosition) != null) {
							ErrorLogger.debug(TAG, "move2");
							((FileItem)getItemAtPosition(dragPosition)).highlighted = false;
							((BaseAdapter) getAdapter()).notifyDataSetChanged();
						}
					}
				}
	
				clearDragState();
	
				dragPosition = AdapterView.INVALID_POSITION;
				break;
			default:
				break;
			}
		}

		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Edge scrolling is checked only while a drag is in progress.
		if (dragOverlay != null && dropListener != null) {
			final int action = ev.getAction();
			switch(action) {
			case MotionEvent.ACTION_MOVE: {
				final int y = (int)ev.getY();
				ErrorLogger.debug(TAG, "y="+y + ", top=" + getTop() + ", bottom=" + getBottom());
				// E.g. with height 800, y below 64 scrolls up, y above 736 scrolls down, and
				// anything in between stops scrolling; the isScrolling check keeps a second
				// repeating task from being queued on every move.
				if(y < scrollMargin) {
					if(dragOverlay.isScrolling() != true) {
						ErrorLogger.debug(TAG, "start prev scroll");
						dragOverlay.scrollUp();
					}
				} else if(y > (getHeight() - scrollMargin)) {
					if(dragOverlay.isScrolling() != true) {
						ErrorLogger.debug(TAG, "start next scroll");
						dragOverlay.scrollDown();
					}
				} else {
					dragOverlay.stopScroll();
				}
				break;
			}
			}
		}
		// The event is always passed on, so onTouchEvent still receives the drag moves.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// super runs for its side effects, but this method always returns false, so the grid never
		// takes a gesture away from its children by interception.
		boolean r = super.onInterceptTouchEvent(event);

		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (r) {
				// 윈도우 포커스 상태를 다시 통지한다.
				onWindowFocusChanged(false);
				onWindowFocusChanged(true);
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Returns null for positions off screen, e.g. with first visible 10 and 6 children only
	 * positions 10 to 15 give a view.
	 */
	private View getViewAtPosition(int position) {
		int firstVisiblePosition = getFirstVisiblePosition();
		int index = position - firstVisiblePosition;
		if (index >= 0 && index < getChildCount()) {
			return getChildAt(index);
		} else {
			ErrorLogger.error(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}
	}

	private int getDividerHeight() {
		return 0;
	}

	/**
	 * Drag 영역 이동 통지
	 * 
	 * @param y
	 * @param dragPosition
	 * @param moved
	 *            표시를 갱신해야 할 때 true
	 */
	private void moveDragPosition(final int y, final int dragPosition, boolean moved) {
		// The old target is un-highlighted only if its cell is visible, then the new one is
		// flagged; notifyDataSetChanged redraws the cells with the new flags.
		if (moved) {
			ErrorLogger.debug(TAG, "scrollList");
			synchronized (this) {
				if (this.dragPosition != AdapterView.INVALID_POSITION && getViewAtPosition(this.dragPosition) != null) {
					ErrorLogger.debug(TAG, "move2");
					((FileItem) getItemAtPosition(this.dragPosition)).highlighted = false;
				}
				ErrorLogger.debug(TAG, "position=" + dragPosition);
				this.dragPosition = dragPosition;
				if (getViewAtPosition(this.dragPosition) != null) {
					ErrorLogger.debug(TAG, "move3");
					((FileItem) getItemAtPosition(dragPosition)).highlighted = true;
				}

				((BaseAdapter) getAdapter()).notifyDataSetChanged();
			}
		}
	}

	private void clearDragState() {
		// Every adapter item is cast to FileItem and null items are skipped, so no highlight
		// survives the drag even for cells scrolled out of view.
		int count = getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			FileItem fileItem = (FileItem) getAdapter().getItem(i);
			if (fileItem != null)
				fileItem.highlighted = false;
		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	/**
	 * drag and drop 안에서 사용될 항목을 길게 누르면 해당 항목을 이동할수 있도록 한다.
	 * long click에의한 컨텍스트 메뉴 표시를 대체한다.
	 * @param enabled
	 */
	public void setEnableDragAndDrop(boolean enabled) {
		// When false, a long press reports onItemDropped for that cell instead of starting a drag.
		dragEnabled = enabled;
	}

	public void setDropListener(DropListener l) {
		dropListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ErrorLogger.debug(TAG, "onSizeChanged");
		// The view may have moved on screen, so the next move recomputes touchOffsetY from the raw
		// touch y.
		overlayShown.set(false);
	}

	@Override
	public void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
		super.attachLayoutAnimationParameters(child, params, index, count);
	}

	/**
	 * Displays the dragged item in an overlay window as it is moved around.
	 */
	class DragOverlay {

		private Context context;
		private WindowManager windowManager;
		private WindowManager.LayoutParams overlayParams;
		private ImageView iconView;
		private LinearLayout overlayLayout;
		private Bitmap dragBitmap;

		/**
		 * Grid's top on screen, added to view-local y to place the overlay window.
		 */
		private int touchOffsetY;
		/** An offset from the top of the item to where the user touched. */
		private int grabOffsetY;
		private int itemHeight;
		private int touchX;
		private int touchY;

		private int lastTouchY;
		private boolean scrolling = false;

		/**
		 * Scrolls 50 px up over 200 ms and re-posts itself through scrollUp while scrolling stays
		 * true, repeating every 200 ms until stopScroll; below API 8 it neither scrolls nor
		 * re-posts.
		 */
		private Runnable scrollUpTask = new Runnable() {
			@Override
			public void run() {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Android 2.2부터 지원함.
					DraggableGridViewEx.this.smoothScrollBy(-50, 200);
					if(scrolling == true)
						scrollUp();
				}
			}
		};
		private Runnable scrollDownTask = new Runnable() {
			@Override
			public void run() {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					DraggableGridViewEx.this.smoothScrollBy(50, 200);
					if(scrolling == true)
						scrollDown();
				}
			}
		};

		public DragOverlay(Context baseContext) {
			context = baseContext;
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}

		public void show(int offsetX, int offsetY, int rawYOffset, View item) {
			// Cancels any scroll task still pending from an earlier drag.
			stopScroll();

			touchY = offsetY;
			lastTouchY = offsetY;
			touchOffsetY = rawYOffset;
			// Distance from the item's top to the touch, e.g. touch 340 and item top 300 give 40,
			// so the overlay top lines up with the item rather than the finger.
			grabOffsetY = offsetY - item.getTop();

			itemHeight = item.getHeight();

			// Reads the outer startPosition, which onLongPress sets before calling show; a null
			// item returns before any window is added.
			FileItem fileItem = (FileItem) getAdapter().getItem(startPosition);
			if (fileItem == null)
				return;

			overlayLayout = new LinearLayout(context);
			overlayLayout.setOrientation(LinearLayout.VERTICAL);
			overlayLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			overlayLayout.setPadding(6, 6, 6, 6);
			overlayLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));

			iconView = new ImageView(context);

			// 40 dp in pixels, rounded half up, e.g. density 1.5 gives 60.
			float scaledSize = DisplayUtil.dpToPx(context, 40.0f);
			scaledSize = (int) (scaledSize + 0.5f);
			scaledSize = (int) ((scaledSize * 10) / (float) 10);

			// Icon source in order of preference: thumbnail, then the icon drawable's bitmap, then
			// a resource icon chosen by file type.
			if (fileItem.thumbnail != null) {
				dragBitmap = Bitmap.createScaledBitmap(fileItem.thumbnail, (int) scaledSize, (int) scaledSize, true);
			} else if (fileItem.iconDrawable != null) {
				dragBitmap = Bitmap.createScaledBitmap(fileItem.iconDrawable.getBitmap(), (int) scaledSize, (int) scaledSize,
						true);
			} else {
				dragBitmap = createDragBitmap(fileItem, (int) scaledSize, (int) scaledSize);
			}

			iconView.setImageBitmap(dragBitmap);

			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			overlayLayout.addView(iconView, layout);

			TextView textView = new TextView(context);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setTextSize(15.0f);
			if (fileItem.name != null && fileItem.name.length() > 0) {
				// Names over 5 characters are cut to 5 plus "...", e.g. "document.txt" becomes
				// "docum..."; a null or empty name leaves the text empty.
				if (fileItem.name.length() > 5)
					textView.setText(fileItem.name.substring(0, 5) + "...");
				else
					textView.setText(fileItem.name);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			overlayLayout.addView(textView, layoutParams);

			overlayParams = new WindowManager.LayoutParams();
			overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
			// The new layout has not been measured yet, so its width is normally 0 and half the
			// icon size is used to centre the overlay on the finger.
			int left = overlayLayout.getWidth() > 0 ? overlayLayout.getWidth() / 2 : (int) scaledSize / 2;
			overlayParams.x = offsetX - left;
			// E.g. touch 340, grab offset 40 and screen top 200 put the window at y 500.
			overlayParams.y = offsetY - grabOffsetY + touchOffsetY;

			overlayParams.height = LayoutParams.WRAP_CONTENT;
			overlayParams.width = LayoutParams.WRAP_CONTENT;
			// Not focusable or touchable, so touches keep reaching the grid beneath; the
			// coordinates are screen-based.
			overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

			overlayParams.format = PixelFormat.TRANSLUCENT;
			overlayParams.windowAnimations = 0;

			windowManager.addView(overlayLayout, overlayParams);
			overlayShown.set(true);
		}

		public void move(int offsetX, int offsetY, int y) {
			// y here is the raw screen y, so raw minus local y gives the grid's current screen
			// top.
			if (!overlayShown.get()) {
				touchOffsetY = y - offsetY;
				overlayShown.set(true);
			}

			lastTouchY = touchY;
			touchX = offsetX;
			touchY = offsetY;

			// Once laid out the real width is known, keeping the overlay centred on the finger.
			overlayParams.x = offsetX - overlayLayout.getWidth() / 2;
			overlayParams.y = offsetY - grabOffsetY + touchOffsetY;
			windowManager.updateViewLayout(overlayLayout, overlayParams);
		}

		public void hide() {
			stopScroll();

			// iconView is set only after the window was added, so a repeated hide, or a hide after
			// show returned early, does not remove a window.
			if (iconView != null) {
				windowManager.removeView(overlayLayout);
				iconView.setImageDrawable(null);
				iconView = null;
			}

			if (dragBitmap != null) {
				dragBitmap = null;
			}
			overlayLayout = null;
		}

		/**
		 * Directories get the folder icon, files an icon chosen by file type; an id of 0 or less
		 * gives a null bitmap, and the resource is assumed to be a BitmapDrawable.
		 */
		private Bitmap createDragBitmap(final FileItem fileItem, final int width, final int height) {
			int id = 0;
			Bitmap bmp = null;

			if (fileItem.isDirectory == false) {
				id = FileIcons.getIconResId(fileItem.fileType);
			} else {
				id = R.drawable.folder_basic;
			}

			if (id > 0) {
				bmp = ((BitmapDrawable) DraggableGridViewEx.this.getResources().getDrawable(id)).getBitmap();
				bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
			}

			return bmp;
		}

		/**
		 * Uses the touch point stored by the last move.
		 */
		public int getHoverPosition() {
			int posi = pointToPosition(touchX, touchY);
			ErrorLogger.debug(TAG, "pos=" + posi);
			return posi;
		}

		public boolean isScrolling() {
			return scrolling;
}

		/**
		 * Clearing the flag stops a task that is already running from re-posting, and both pending
		 * tasks are removed.
		 */
		public void stopScroll() {
			scrolling = false;
			DraggableGridViewEx.this.removeCallbacks(scrollUpTask);
			DraggableGridViewEx.this.removeCallbacks(scrollDownTask);
		}

		public void scrollUp() {
			scrolling = true;
			DraggableGridViewEx.this.getHandler().postDelayed(scrollUpTask, 200);
		}

		public void scrollDown() {
			scrolling = true;
			DraggableGridViewEx.this.getHandler().postDelayed(scrollDownTask, 200);
		}
	}

}
