/*
 * Extends a list view of file items with long-press drag and drop. A long press builds a floating
 * overlay window showing the item's icon and short name. Later touch moves reposition the overlay
 * and highlight the row under it. Releasing reorders or drops the item in this list, or copies the
 * selection into the opposite pane when released over that pane's screen rectangle.
 * dispatchTouchEvent starts or stops timed edge auto-scrolling, and onTouchEvent feeds the gesture
 * detector and then drives the overlay, while targetPosition and the items' highlight flags are
 * state shared by both paths until each release resets them.
 */
package fc.control;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import filecompare.app.FileListView;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.DropListener;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.customview.MarshmallowListView;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;

/**
 * A drag can only finish with a drop listener set, and the cross-pane paths need setFileListview;
 * setLeftSide decides which pane counts as opposite.
 */
public class DraggableListViewEx extends MarshmallowListView {

    /**
     * Height in pixels of the top and bottom bands that trigger timed auto-scroll while dragging;
     * also added to the fallback probe offset when the mid-height probe misses a row.
     */
    private final int scrollEdgeSize = 64;
    /**
     * X coordinate, in list pixels, at which rows are probed, so hover detection does not depend
     * on the finger's horizontal position.
     */
    private final int probeOffset = 10;

    private GestureDetector gestureDetector;
    private int touchSlop;
    private DropListener dropListener;
    /**
     * Adapter position of the dragged item, fixed for the whole drag.
     */
    private int dragPosition;
    /**
     * Reset to -1 after each release; a value of -2 makes a release inside this pane move the
     * dragged item to the end of the list.
     */
    private int targetPosition;                                 //drag target position
    private DragOverlay dragOverlay;
    /**
     * Vertical limits beyond which a drag scrolls the list step by step; seeded around the press
     * point by the long press and widened back to the list's thirds by updateScrollZones.
     */
    private int scrollTopLimit;
    private int scrollBottomLimit;
    private Rect visibleRect = new Rect();
    /**
     * Cleared by LayoutUpdater so the next overlay move recomputes the local-to-screen y offset;
     * set again by show and moveTo.
     */
    private AtomicBoolean dragActive = new AtomicBoolean(false);
	private boolean dragEnabled = false;
    /**
     * Screen x of the list's left edge, added to local x because the overlay window is positioned
     * in screen coordinates.
     */
    private int listScreenX = 0;
    /**
     * Visible part of the list in screen coordinates; its left and right bounds decide whether a
     * release lands in this pane or the other.
     */
    private Rect windowRect = new Rect();
    private FileListView fileListView;
    private boolean leftSide = false;
    /**
     * The opposite pane's list, resolved lazily and cached by setSideFocus.
     */
    private DraggableListViewEx sideList;
    private boolean focused;
    private LayoutUpdater layoutUpdater = new LayoutUpdater();

    public DraggableListViewEx(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

	public DraggableListViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

		// Used to start the scroll zones just beyond the press point, so a press near an edge does
		// not scroll at once.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		 gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener(){
			 @Override
            public void onLongPress(MotionEvent ev) {
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                // A press between rows gives ListView.INVALID_POSITION (-1) and is ignored.
                int itemnum = pointToPosition(x, y);
                if (itemnum >= 0) {
                	if (dragEnabled) {
						// A leftover overlay from an earlier drag is removed first so only one
						// floating window exists at a time.
						if (dragOverlay != null) {
							dragOverlay.hide();
							dropListener.onDragEnd();
							dragOverlay = null;
						}
	                	if (dropListener == null || dropListener.isDraggable(itemnum)) {
	                		targetPosition = itemnum;
	                		dragPosition = targetPosition;
	                		// Child views are indexed from the first visible row, so position 12
	                		// with first visible 10 is child 2.
	                		View item = getChildAt(itemnum - getFirstVisiblePosition());
	                		item.setPressed(false);
	                		dragOverlay = new DragOverlay(getContext());
	                		// Raw y minus local y is the list's screen offset, which the overlay
	                		// adds to list coordinates to place its window.
	                		dragOverlay.show(x + listScreenX, y, (int)ev.getRawY() - y, item);
	                		dropListener.onDragStart();
	                	    
	                		// Pressing at y=100 in a 900 px list with slop 16 gives a top limit of
	                		// min(84, 300)=84 and a bottom limit of max(116, 600)=600.
	                		int h = getHeight();
	                	    scrollTopLimit = Math.min(y - touchSlop, h / 3);
	                	    scrollBottomLimit = Math.max(y + touchSlop, h * 2 / 3);;
	                	}
                	} else {
                		//Single FileItem Selection
                		if (dropListener != null) {
                            // With drag and drop off, a long press reaches the listener as a drop
                            // on the pressed row itself.
                            dropListener.onItemDropped(itemnum);
                		}
                	}
                }
            }
        });
		
        setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;	//consume long clicks; dragging is handled by the gesture detector
			}
        });
    }
  
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
    	// Once a drag is running every event is reported handled, so the base list does not also
    	// scroll or click.
    	boolean result = true;
    	if (dropListener == null) {
	    	result = super.onTouchEvent(ev);
	    	return result;
    	}
    	// The detector must see every event to recognise the long press; when it consumes one the
    	// base list is skipped.
    	if (gestureDetector.onTouchEvent(ev)) {
    		return result;
    	}
    	if (dragOverlay == null) {
    		result = super.onTouchEvent(ev);
    		return result;
    	}
	    int action = ev.getAction();
	    switch (action) {
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL:
            // The overlay is removed before the drop is handled, so no floating window remains
            // even when the release is outside both panes.
            dragOverlay.hide();
	    	dropListener.onDragEnd();
	    	dragOverlay = null;
	    	
	    	if (dropListener != null) {
		    	// Raw coordinates are compared with the screen-space window rectangles; only x is
		    	// checked for this pane, while the other pane is hit-tested with both x and y.
		    	int x = (int) ev.getRawX();
		    	int y = (int) ev.getRawY();
		    	if (targetPosition == -2) {
		    		//copy to current position
		    		if (x >= windowRect.left && x <= windowRect.right) {
						dropListener.onItemMoved(dragPosition, getCount()-1);
		    		} else if (sideList != null) {
			    		Rect swinRect = sideList.getWindowRect();
			    		if (swinRect.contains(x, y)) {
			    			// The destination folder is whatever path the opposite pane currently
			    			// shows.
			    			File destdir = new File(sideList.fileListView.getPathString());
			    			fileListView.copySelectionTo(destdir, dragPosition);
			    		}
		    		}
		    	} else if (targetPosition >= 0) {
		    		if (x >= windowRect.left && x <= windowRect.right) {
			    		// Releasing over the row the drag started from counts as a plain drop; any
			    		// other row is a move from dragPosition to targetPosition.
			    		if (dragPosition == targetPosition)
			    			dropListener.onItemDropped(dragPosition);
			    		else
			    			dropListener.onItemMoved(dragPosition, targetPosition);
		    		} else if (sideList != null) {
			    		Rect swinRect = sideList.getWindowRect();
			    		if (swinRect.contains(x, y)) {
			    			//copy selection to sidelist browser
			    			File destdir = new File(sideList.fileListView.getPathString());
			    			fileListView.copySelectionTo(destdir, dragPosition);
			    		}
		    		}	    		
		    		// Clears the hovered row's highlight only if that row is still on screen;
		    		// clearDragMarks below then clears every item.
		    		if (targetPosition != ListView.INVALID_POSITION) {
		    			View target = getViewAtPosition(targetPosition);
			    		if (target != null) {
				            ErrorLogger.debug("DraggableListView", "move2");
				    		((FileItem)getItemAtPosition(targetPosition)).highlighted = false;
				    		((BaseAdapter) getAdapter()).notifyDataSetChanged();
			    		}
		    		}
		    	}
	    	}
	    	// Resetting the target and unfocusing the side pane leaves the list ready for the next
	    	// long press.
	    	clearDragMarks();
	    	targetPosition = -1;
	    	setSideFocus(false);
	    	break;
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_MOVE:
	        // Local coordinates position the overlay and find the hovered row; raw x decides which
	        // pane the finger is over.
	        int x = (int) ev.getX();
	        int y = (int) ev.getY();
	        int dx = (int) ev.getRawX();
	        int dy = (int) ev.getRawY();
		    dragOverlay.moveTo(x + listScreenX, y, (int)ev.getRawY());
		    // Outside this pane's horizontal bounds the side pane gets focus and hover tracking is
		    // skipped, leaving the last highlighted row as it was.
		    if (dx < windowRect.left || dx > windowRect.right) {
		    	//this is the case which drags over the other listview.
		    	setSideFocus(true);
		    	break;
		    }
	        int itemnum = dragOverlay.getHoverPosition();
	        if (itemnum >= 0) {
	        	boolean scroll = true;
	        	// While the finger stays on the same row, a MOVE only adjusts scrolling;
	        	// retargeting and highlight refresh happen on DOWN or when the row changes.
	        	if (action != MotionEvent.ACTION_DOWN && itemnum == targetPosition) {
	        		scroll = false;
	        	} else {
		    		ErrorLogger.debug("DraggableListView", "move1");
	        	}
	        	moveDragTarget(y, itemnum, scroll);
	        }
	        setSideFocus(false);
	    	break;
	    }
        
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// Acts only while a drag overlay exists; UP and CANCEL need nothing here because
		// onTouchEvent ends the drag.
		if (dragOverlay != null && dropListener != null) {
		    int action = ev.getAction();
		    switch (action) {
		    case MotionEvent.ACTION_UP:
		    case MotionEvent.ACTION_CANCEL:

		    	break;
		    case MotionEvent.ACTION_MOVE:
		    	int y = (int)ev.getY();
		    	int wx = (int) ev.getRawX();
		    	int wy = (int) ev.getRawY();
		    	// Within 64 px of either edge, with the raw point inside this pane, a repeating
		    	// scroll is started once; isScrolling stops later moves from stacking tasks. With
		    	// height 800, y=750 is past 736 and scrolls down.
		    	if (y < scrollEdgeSize) {
		    		if (windowRect.contains(wx, wy) && !dragOverlay.isScrolling()) {
				    	ErrorLogger.debug("DraggableListView", "start prev scroll");
		    			dragOverlay.startAutoScroll();
		    			dragOverlay.scheduleScrollUp();
		    		}
		    	} else if (y > getHeight()-scrollEdgeSize) {
		    		if (windowRect.contains(wx, wy) && !dragOverlay.isScrolling()) {
				    	ErrorLogger.debug("DraggableListView", "start next scroll");
		    			dragOverlay.startAutoScroll();
		    			dragOverlay.scheduleScrollDown();
		    		}
		    	} else {
		    		//drag moving
					dragOverlay.stopAutoScroll();
		    	}
		    	break;
		    }
		    
		}
    	
    	boolean result;
    	// Exceptions from the base dispatch are swallowed and the event is reported handled; they
    	// are logged only when the animate setting is on.
    	try {
			result = super.dispatchTouchEvent(ev);
    	} catch (Exception e) {
    		if (AppSettings.getInstance().animate) {
    			ErrorLogger.logError(e);
    		}
    		result = true;
    	}
    	return result;
    }
        
    /**
     * Returns the child view showing the given position, or null if it is not on screen.
     */
    private View getViewAtPosition(int position) {
        View desiredView = null;
        int headerViewsCount = getHeaderViewsCount();
        // Converts an adapter position to a child index: first visible 10, one header and position
        // 12 give 12-(10-1)=3.
        int displayedItemPosition = position - (getFirstVisiblePosition() - headerViewsCount);
        // Rows scrolled off screen have no child view, so null is returned and callers skip
        // highlight changes for them.
        if (displayedItemPosition >=0 && displayedItemPosition < getChildCount()) {
            desiredView = getChildAt(position - (getFirstVisiblePosition() - headerViewsCount));
        } else {
            ErrorLogger.error("DraggableListView","Unable to get view for desired position, because " +
                    "it's not being displayed on screen.");
        }
        return desiredView;
    }

	/**
	 * Only widens the zones: the top limit returns to h/3 once the finger reaches it, the bottom
	 * limit to 2h/3 likewise. With h=900 and a seeded top limit of 84, reaching y=300 sets it to
	 * 300.
	 */
	private void updateScrollZones(int y) {
        /* reset the scroll zones to the upper and lower thirds of the list */
		int h = getHeight();
        if (y >= h / 3)
            scrollTopLimit = h / 3;
        if (y <= h * 2 / 3)
    	    scrollBottomLimit = h * 2 / 3;
	}

	private void moveDragTarget(int y, int itemnum, boolean scrollList) {
        updateScrollZones(y);
		
        //Allow dragged list scroll
        int scrollSpeed = 0;
        int h = getHeight();
        // Speed grows with depth into the zone: with h=900 and bottom limit 600, y=700 is below
        // (600+900)/2=750 and scrolls 4 px, while y=800 scrolls 16 px; the top zone mirrors this
        // with negative values below half the top limit.
        if (y > scrollBottomLimit) {
       		if (y > (scrollBottomLimit+h)/2)
       			scrollSpeed = 16;
       		else
       			scrollSpeed = 4;
        } else if (y < scrollTopLimit) {
       		if (y < scrollTopLimit/2)
       			scrollSpeed = -16;
       		else
       			scrollSpeed = -4;
       	} else {
            scrollSpeed = 0;
       	}
       	
       	if (scrollSpeed != 0) {
            // Scrolling re-pins the row at mid-height; if that probe hits a divider or gap, a
            // second probe lower by the divider height plus 64 px is tried.
            int position = pointToPosition(probeOffset, h/2);
            if (position == ListView.INVALID_POSITION) {
            	int dividerHeight = getDividerHeight();
                position = pointToPosition(probeOffset, h/2+dividerHeight+scrollEdgeSize);
            }
            int firstvisibleItemPosition = getFirstVisiblePosition();
            View childView = getChildAt(position - firstvisibleItemPosition);
            if (childView != null) {
                int top = childView.getTop();
                // Subtracting a positive speed from the row's top shifts content up, revealing
                // later rows; a negative speed reveals earlier rows.
                setSelectionFromTop(position, top - scrollSpeed);
            }
        }

        //move drag target through the listview
        if (scrollList == false)
        	return;

       	ErrorLogger.debug("DraggableListView", "scrollList");

       	// Unhighlights the previous target, records the new one and highlights it, then refreshes
       	// the adapter so rows redraw with the new flags.
       	synchronized (this) {
           	if (targetPosition != ListView.INVALID_POSITION) {
           		View target = getViewAtPosition(targetPosition);
           		if (target != null) {
           			
    	    		ErrorLogger.debug("DraggableListView", "move2");
           			
					((FileItem)getItemAtPosition(targetPosition)).highlighted = false;
           		}
           	}
           	ErrorLogger.debug("DraggableListView", "position="+itemnum);
           	targetPosition = itemnum;
			if (getViewAtPosition(targetPosition) != null) {
	    		ErrorLogger.debug("DraggableListView", "move3");
				((FileItem)getItemAtPosition(itemnum)).highlighted = true;
			}
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
       	}
	}

	private void clearDragMarks() {
    	// Walks every adapter item, not just visible rows, so highlights on rows scrolled off
    	// screen are cleared too.
    	int itemnum = getAdapter().getCount();
    	for (int i = 0; i < itemnum; i++) {
    		FileItem fileItem = (FileItem)getAdapter().getItem(i);
    		if (fileItem != null)
    			fileItem.highlighted = false;
    	}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Sets whether to enable drag and drop or not.
	 * Drag and drop is disabled by default.
	 * 
	 * @param enable true if you want to enable, false otherwise.
	 */
	public void setEnableDragAndDrop(boolean enable) {
		dragEnabled = enable;
	}
	
	/**
	 * Sets the call back when an item is dropped. 
	 */
	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

    /**
     * Recomputes the list's screen rectangle and x offset; the visible rect is local, so it is
     * moved to the on-screen location to get screen coordinates.
     */
    class LayoutUpdater implements Runnable {
        @Override
        public void run() {
        	try {
	        	int[] lpos = new int[2];
	            getLocationOnScreen(lpos);
	            
	        	getLocalVisibleRect(windowRect);
	        	windowRect.offsetTo(lpos[0], lpos[1]);
	        	listScreenX = lpos[0];
	            // Marks the stored y offset stale so the next overlay move recomputes it from raw
	            // coordinates.
	            dragActive.set(false);
        	} catch (Exception e) {
        		ErrorLogger.logError(e);
        	}
        }
    };
    
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        ErrorLogger.debug("DraggableListView", "onSizeChanged");

        // Posting defers the measurement until after the current layout pass has placed the
        // resized view.
        removeCallbacks(layoutUpdater);
		post(new Runnable() {
			@Override
			public void run() {
				layoutUpdater.run();
			}
		});
    }
    /**
     * Floating drag image held in its own window through WindowManager; the dragY it stores feeds
     * hover detection, and its two scroll tasks re-post themselves every 200 ms until
     * stopAutoScroll.
     */
    class DragOverlay {

        private LinearLayout overlayView;
        private WindowManager.LayoutParams layoutParams; 
        private WindowManager windowManager;
        private Context context;
        private ImageView iconView;
        private int dragX;
        private int dragY;
        private int prevDragY;
        /**
         * Screen offset of the list, raw y minus local y, added to local y to place the window.
         */
        private int dragOffsetY;
        /**
         * Distance from the dragged row's top to the touch point, so the image stays under the
         * finger where it was grabbed.
         */
        private int touchOffsetY;
        private int itemHeight;
        private Bitmap iconBitmap;
        private boolean scrolling = false;
        /**
         * Each run re-pins the middle row 50 px lower, revealing earlier rows; below Lollipop the
         * row is found but the list is not moved.
         */
        private Runnable scrollUpTask = new Runnable(){
        	@Override
        	public void run(){
		        int h = DraggableListViewEx.this.getHeight();
		        int position = pointToPosition(probeOffset, h/2);
		        if (position == ListView.INVALID_POSITION) {
		        	int dividerHeight = DraggableListViewEx.this.getDividerHeight();
		            position = pointToPosition(probeOffset, h/2+dividerHeight+scrollEdgeSize);
		        }
		        int firstvisibleItemPosition = DraggableListViewEx.this.getFirstVisiblePosition();
		        View childView = DraggableListViewEx.this.getChildAt(position - firstvisibleItemPosition);
		        if (childView != null) {
		            int top = childView.getTop();
		            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		            	DraggableListViewEx.this.setSelectionFromTop(
		            			position, top + SCROLL_SPEED);
		            }
		        }
            	if (scrolling) {
            		DragOverlay.this.scheduleScrollUp();
            	}
        	}
        };
        /**
         * Mirror of scrollUpTask: the middle row moves 50 px up, revealing later rows.
         */
        private Runnable scrollDownTask = new Runnable(){
        	@Override
        	public void run(){
		        int h = DraggableListViewEx.this.getHeight();
		        int position = pointToPosition(probeOffset, h/2);
		        if (position == ListView.INVALID_POSITION) {
		        	int dividerHeight = DraggableListViewEx.this.getDividerHeight();
		            position = pointToPosition(probeOffset, h/2+dividerHeight+scrollEdgeSize);
		        }
		        int firstvisibleItemPosition = DraggableListViewEx.this.getFirstVisiblePosition();
		        View childView = DraggableListViewEx.this.getChildAt(position - firstvisibleItemPosition);
		        if (childView != null) {
		            int top = childView.getTop();
		            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		            	DraggableListViewEx.this.setSelectionFromTop(
		            			position, top - SCROLL_SPEED);
		            }
		        }
            	if (scrolling) {
            		DragOverlay.this.scheduleScrollDown();
            	}
        	}
        };
        
        public DragOverlay(Context c) {
            context = c;
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }

        /**
         * Shows the drag floating view for the dragged item.
         * @param dragposX dragging x position.
         * @param dragposY dragging y position.
         * @param dragOffsetY offset between the raw and the local y position.
         * @param jp selected item view.
         */
        public void show(int dragposX, int dragposY, int dragOffsetY, View jp) {

        	// Pending scroll tasks are cancelled before the drag state is reset.
        	this.stopAutoScroll();
        	
        	this.dragX = dragposX;
        	this.dragY = dragposY;
        	this.prevDragY = dragposY;
        	this.dragOffsetY = dragOffsetY;
        	this.touchOffsetY = dragposY - jp.getTop();
        	this.itemHeight = jp.getHeight();
        	
	        // A null item returns before any window is added; hide then skips removal because
	        // iconView is still null.
	        FileItem item = (FileItem)getAdapter().getItem(dragPosition);
	        if (item == null)
	        	return;

            overlayView = new LinearLayout(context);
            overlayView.setOrientation(LinearLayout.VERTICAL);
            overlayView.setGravity(Gravity.CENTER_HORIZONTAL);

            overlayView.setPadding(6, 6, 6, 6);

            overlayView.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
            

	        iconView = new ImageView(context);
	        // The icon is scaled to 40 dp square, preferring the thumbnail, then the item's
	        // drawable, then a type icon; an exception or out-of-memory leaves the bitmap null and
	        // a bundled drag icon is used.
	        float dipsize60 = DisplayUtil.dpToPx(context, 40);

            try {
	            if (item.thumbnail != null) {
	            	iconBitmap = Bitmap.createScaledBitmap(item.thumbnail, (int)dipsize60, (int)dipsize60, true);
	            } else if (item.drawable != null) {
	            	iconBitmap = Bitmap.createScaledBitmap(item.drawable.getBitmap(), (int)dipsize60, (int)dipsize60, true);
	            } else {
	            	iconBitmap = createDragIcon(item, (int)dipsize60, (int)dipsize60);
	            }
            	iconView.setImageBitmap(iconBitmap);
            } catch (Exception e) {
            	ErrorLogger.logError(e);
            	iconBitmap = null;
            } catch (OutOfMemoryError e) {
            	ErrorLogger.logError(e);
            	DeviceUtil.requestGc();
            	iconBitmap = null;
        	}

            if (iconBitmap == null) {
            	iconView.setImageResource(R.drawable.drag_icon_60);
            }
            
            
            LinearLayout.LayoutParams params;
            
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            overlayView.addView(iconView, params);

            TextView title = new TextView(context);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTextSize(15.0f);
            if (item.name != null && item.name.length() > 0) {
            	// Names over five characters are cut to five plus an ellipsis, so Documents
            	// becomes Docum...
            	if (item.name.length() > 5) {
            		title.setText(item.name.substring(0,5)+"...");
            	} else {
            		title.setText(item.name);
            	}
            }
            
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            overlayView.addView(title, params);
            
            layoutParams = new WindowManager.LayoutParams(); 
            layoutParams.gravity = Gravity.TOP|Gravity.LEFT; 
            // The view was just built and not laid out, so its width is normally 0 and half the
            // icon size is used to centre it.
            layoutParams.x = dragposX - (this.overlayView.getWidth() > 0 ? this.overlayView.getWidth()/2 : (int)dipsize60/2);
            // With the list at screen y 200, touch at local y 350 and row top 320, touchOffsetY is
            // 30 and the window's y is 350-30+200=520, the row's own screen top.
            layoutParams.y = dragposY - touchOffsetY + dragOffsetY;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT; 
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // Not focusable and not touchable, so the overlay never intercepts the touches that
            // keep driving the drag in the list.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE| 
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE| 
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN; 
            layoutParams.format = PixelFormat.TRANSLUCENT;
            
            layoutParams.windowAnimations = 0;
            windowManager.addView(overlayView, layoutParams);
            
            dragActive.set(true);
        }

        public void moveTo(int dragposX, int dragposY, int dragPosYOffset) {
            // After LayoutUpdater marks the offset stale, it is recomputed from the current raw y
            // before positioning.
            if(!dragActive.get()) {
	        	this.dragOffsetY = dragPosYOffset - dragposY;
	            dragActive.set(true);
            }
        	this.prevDragY = this.dragY;
        	this.dragX = dragposX;
        	this.dragY = dragposY;
            // The view has been laid out by now, so its own width centres it on the finger.
            layoutParams.x = dragposX - this.overlayView.getWidth()/2;
            layoutParams.y = dragposY - touchOffsetY + dragOffsetY;
            windowManager.updateViewLayout(overlayView, layoutParams);
        }

        public void hide() {
        	this.stopAutoScroll();
        	
            // The window is removed only if show got as far as building the view.
            if(iconView != null){
                windowManager.removeView(overlayView);
                iconView.setImageDrawable(null);
                iconView = null;
            }
            if(iconBitmap != null){
            	iconBitmap = null;
            }
            this.overlayView = null;
        }

        private Bitmap createDragIcon(FileItem item, int requestWidth, int requestHeight) {
            Bitmap image = null;
            int resId;
            // itemType 1 maps through the file type to an icon, 2 uses the folder icon, anything
            // else the unknown-file icon.
            if (item.itemType == 1) {
            	// file
            	resId = FileIcons.getIconResId(item.fileType);
            } else if (item.itemType == 2) {
            	// folder
            	resId = R.drawable.fc_folder;
            } else {
            	resId = R.drawable.file_unknow_icon;
            }
            
            if (resId > 0) {
            	// The resource must be a bitmap drawable for this cast to succeed.
            	Bitmap bm = ((BitmapDrawable)(getResources().getDrawable(resId))).getBitmap();
            	image = Bitmap.createScaledBitmap(bm, requestWidth, requestHeight, true);
            }
            return image;
        }

        public int getHoverPosition() {
            // Uses the stored dragY, in list coordinates, and the fixed probe x.
            return pointToPosition(probeOffset, this.dragY);
        }
        public boolean isScrolling(){
        	return scrolling;
        }
        public void stopAutoScroll(){
        	scrolling = false;
        	removeCallbacks(scrollUpTask);
        	removeCallbacks(scrollDownTask);
        }
        public void startAutoScroll(){
        	scrolling = true;
        }
        public void scheduleScrollUp(){
        	// The first step runs 200 ms after scheduling; each task then re-posts itself while
        	// scrolling stays true.
        	getHandler().postDelayed(scrollUpTask, 200);
        }
        public void scheduleScrollDown(){
        	getHandler().postDelayed(scrollDownTask, 200);
        }
    }
    
    public void setFileListview(FileListView flv) {
    	fileListView = flv;
    }
    
    /**
     * Pixels moved per auto-scroll step, one step every 200 ms.
     */
    private static final int SCROLL_SPEED = 50;					// in pixels

    /**
     * The left pane's opposite is the right pane and vice versa; the result is cached, so leftSide
     * is read only on the first call.
     */
    private void setSideFocus(boolean focus) {
    	if (sideList == null) {
    		if (leftSide)
    			sideList = fileListView.getOwner().getRight().getListView(); 
    		else
    			sideList = fileListView.getOwner().getLeft().getListView();
    	}
    	sideList.setFocus(focus);
    }
    
    public void setFocus(boolean focus) {
    	// The border is only updated on an actual change, since setSideFocus runs on every move.
    	if (focused != focus) {
    		focused = focus;
    		fileListView.setBorderFocus(focus);
    	}
    }
    
    public void setLeftSide(boolean left) {
    	leftSide = left;
    }
    
    /**
     * Returns the field itself, which LayoutUpdater updates in place.
     */
    public Rect getWindowRect() {
    	return windowRect;
    }
}
