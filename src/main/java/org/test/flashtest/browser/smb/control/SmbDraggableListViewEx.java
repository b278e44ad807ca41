/*
 * A list view that lets the user long-press a row and drag a floating preview of it, either within
 * the list to drop or reorder items, or across into the neighbouring pane to transfer files. A
 * long press creates a DragShadow, which adds an overlay window. onTouchEvent then moves the
 * shadow, refreshes the highlighted row and decides the outcome on release. dispatchTouchEvent
 * runs first on each move and starts or stops the edge auto-scroll. windowRect and screenX hold
 * this list's on-screen bounds and are refreshed by LocationUpdater after every size change.
 * Highlighting works by setting flags on adapter items and calling notifyDataSetChanged.
 */
package org.test.flashtest.browser.smb.control;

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

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.DropListener;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.smb.SmbFileListView;
import org.test.flashtest.browser.smb.SmbFileListView2;
import org.test.flashtest.browser.smb.account.SmbFileItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.Logger;

/**
 * 
 * 드래그 가능한 리스트뷰
 * <pre>
 *  - 드래그는 setEnableDragAndDrop() 으로 켜야 동작한다.
 * </pre>
 *
 */
public class SmbDraggableListViewEx extends ListView {
	/**
	 * The pane that owns this list; it supplies the display path, the transfer calls and the focus
	 * border, and leads to the sibling list.
	 */
	private SmbFileListView fileList;
	/**
	 * The other pane's list, found once in updateSiblingFocus (the next pane when leftSide,
	 * otherwise the previous one) and then kept.
	 */
	private SmbDraggableListViewEx sibling;
	private int dragPosition;
	/**
	 * Adapter position under the drag. On release, -2 selects the drop-at-end branch and any value
	 * of 0 or more selects a row drop. It is reset to -1 afterwards.
	 */
	private int hoverPosition;
	/**
	 * Fixed x used for every pointToPosition probe, so hit tests depend only on the y coordinate.
	 */
	private final int probeX = 10;
	/**
	 * System touch slop in pixels, used to widen the first scroll zones around the press point.
	 */
	private int touchSlop;
	/**
	 * Height in pixels of the top and bottom strips where dispatchTouchEvent starts continuous
	 * auto-scroll.
	 */
	private final int scrollZone = 64;
	
	
	/**
	 * Non-null only while a drag is in progress; the touch handlers test it as the drag-mode flag.
	 */
	private DragShadow dragShadow;
	/**
	 * This list's visible bounds in screen coordinates, filled by LocationUpdater; raw touch
	 * points are compared against it to tell this pane from the sibling.
	 */
	private Rect windowRect;
	/**
	 * Y thresholds used by updateDragPosition to pick a scroll speed; they are set on drag start
	 * and relaxed by updateScrollZones.
	 */
	private int topZone;
	private int bottomZone;
	
	/**
	 * When null, onTouchEvent falls back to plain list behaviour and dispatchTouchEvent skips
	 * auto-scroll.
	 */
	private DropListener dropListener;

	/**
	 * When false, a long press reports a drop on the pressed item instead of starting a drag.
	 */
	private boolean dragEnabled = false;

	/**
	 * Chooses both the sibling's direction and which cross-pane drop action runs on release.
	 */
	private boolean leftSide = false;
	/**
	 * Cached so setFocus touches the border only when the state actually changes.
	 */
	private boolean hasFocus;
	
	private LocationUpdater locationUpdater;
	
	/**
	 * False tells DragShadow.moveTo to recompute its raw offset from the next event.
	 * LocationUpdater clears it after relayout, and start sets it once the window is added.
	 */
	private AtomicBoolean positionReady = new AtomicBoolean(false);
	
	/**
	 * Left edge of this list on screen, added to local x so the overlay's x is in screen
	 * coordinates.
	 */
	private int screenX = 0;
	
	public SmbDraggableListViewEx(Context context, AttributeSet attrs) {
		// Passes the default list style so inflation from XML keeps the standard list look.
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SmbDraggableListViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		windowRect = new Rect();
		locationUpdater = new LocationUpdater();
		
		ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
		
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        	public void onLongPress(MotionEvent e) {
        		int x = (int) e.getX();
                int y = (int) e.getY();
                
                // pointToPosition returns -1 (INVALID_POSITION) when no row is hit, so presses on
                // empty space do nothing.
                int itemPosition = pointToPosition(x, y);
                
                if (itemPosition >= 0) {
                	if(dragEnabled) {
                		// Removes a leftover shadow first, so at most one overlay window exists.
                		if(dragShadow != null) {
                			dragShadow.stop();
	                		dropListener.onDragEnd();
	                		dragShadow = null;
                		}
                		if (dropListener == null || dropListener.isDraggable(itemPosition)) {
                			hoverPosition = itemPosition;
                            dragPosition = hoverPosition;
                            // getChildAt takes an index relative to the first visible row, hence
                            // the subtraction.
                            View dragView = getChildAt(itemPosition - getFirstVisiblePosition());
                            dragView.setPressed(false);
                            
                            dragShadow = new DragShadow(getContext());
                            // rawY - y is the list's top in screen coordinates. For example, a
                            // press at y=120 with rawY=420 gives a raw offset of 300.
                            dragShadow.start(x + screenX, y, (int) e.getRawY() - y, dragView);
                            
                            dropListener.onDragStart();

                            // Setup scroll zones
                            int listHeight = getHeight();
                            // Example with height 900, y=100 and slop 16: topZone = min(84, 300) =
                            // 84 and bottomZone = max(116, 600) = 600, so the press point itself
                            // never starts scrolling.
                            topZone = Math.min(y - touchSlop, listHeight / 3);
                            bottomZone = Math.max(y + touchSlop, listHeight * 2 / 3);
                        }
                	} else {
                		// With drag mode off, a long press is reported as a drop on the pressed
                		// row.
                		if (dropListener != null) {
                			dropListener.onItemDropped(itemPosition);
                		}
                	}
            	}
            }
        });
        
        // 롱 클릭 이벤트는 항상 소비한다.
        setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Consuming the long click keeps the list's own long-click handling from running
				// next to the gesture detector.
				return true;
			}
        });
	}
	
	private GestureDetector gestureDetector;
	
	@Override
    public boolean onTouchEvent(MotionEvent ev) {
		// Without a listener there is no drag handling at all.
		if (dropListener == null) { 
			return super.onTouchEvent(ev);
        } 
		
		boolean handled = true;
		// The detector sees every event first; when it reports the event handled, the list's own
		// handling is skipped.
		if(gestureDetector.onTouchEvent(ev)) {
			//이 루틴 안으로 들어가면 onTouchEvent()를 부모 클래스에서 호출하지 않고 리턴한다.
			handled = true;			
		} else {
			// While dragging, super is never called, so the list does not scroll or select rows
			// under the finger by itself.
			if (dragShadow != null) {
		        int action = ev.getAction(); 
		        switch (ev.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        case MotionEvent.ACTION_MOVE:
		        	int x = (int) ev.getX();
		            int y = (int) ev.getY();
		            int rawx = (int) ev.getRawX();
		            int rawy = (int) ev.getRawY();
		        
		            // The overlay follows the finger; the raw y lets moveTo rebuild its offset
		            // after a relayout.
		            dragShadow.moveTo(x + screenX, y, (int)ev.getRawY());
		            
		            // A finger horizontally outside this list marks the sibling as the drop target
		            // by turning on its focus border.
		            if(rawx < windowRect.left || rawx > windowRect.right) {
		            	//이동한 좌표가 창의 좌우 영역을 벗어나면
		            	//drag exit
		            	updateSiblingFocus(true);
		            } else {
		            	// Row under the shadow's last touch y; it is -1 between rows, which skips
		            	// the position update.
		            	int dragpos = dragShadow.getHoverPosition();
			            if (dragpos >= 0) {
			            	boolean scroll = true;
			            	
			            	// ACTION_DOWN 이거나 가리키는 항목이 바뀐 경우에만 갱신한다.
			            	if (action == MotionEvent.ACTION_DOWN || dragpos != hoverPosition) {
			            		Logger.debug("DraggableListView", "move1");
			            	} else {
			            		scroll = false;
			            	}
			            	
			            	updateDragPosition(y, dragpos, scroll);
	                    }
	            	
			            // Back over this list, so the sibling's focus border is turned off.
			            updateSiblingFocus(false);
		            }
		            
		            break;
		        
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_CANCEL:
		        	// The overlay is torn down before the outcome is decided, and the null shadow
		        	// ends drag mode for later events.
		        	dragShadow.stop();
	                dropListener.onDragEnd();
	                dragShadow = null; 
	                
	                if (dropListener != null) {
	                	int rawx2 = (int) ev.getRawX();
			            int rawy2 = (int) ev.getRawY();
			            
			        	//드롭 위치는 raw 좌표로 판단한다.
	                	
	                	if (hoverPosition == -2) {
	                		// Horizontally inside this list, a drop in the -2 state moves the
	                		// dragged item to the last index, getCount() - 1.
	                		if (rawx2 >= windowRect.left && rawx2 <= windowRect.right) {
	                			dropListener.onItemMoved(dragPosition, getCount() - 1);
	                		} else {
	                			//다른 윈도우 창으로 좌표 이동 하는 경우 처리
		                		if(sibling != null && sibling.getWindowRect().contains(rawx2, rawy2)) {
		                			// The left pane builds a File from the sibling's display path
		                			// and calls selectFileItems. The right pane takes the
		                			// sibling's current entry and calls transferSelected.
		                			if(leftSide) {
		                				File dstFolder = new File(sibling.fileList.getDisplayPath());
		                				((SmbFileListView2) fileList).selectFileItems(dstFolder, dragPosition);
		                    		} else {
		                    			SmbFileItem dstFolder = ((SmbFileListView2) sibling.fileList).getCurrentEntry();
		                    			fileList.transferSelected(dstFolder, dragPosition);
		                    		}
		                		}
	                		}
	                	} else if(hoverPosition >= 0){
				        	if (rawx2 >= windowRect.left && rawx2 <= windowRect.right) {
				        		// Releasing on the starting row counts as a drop; any other row
				        		// counts as a move.
				        		if (dragPosition == hoverPosition) {
		                            dropListener.onItemDropped(dragPosition);
		                        } else {
		                            dropListener.onItemMoved(dragPosition, hoverPosition);
		                        }
				        	} else {
				        		//다른 윈도우 창으로 좌표 이동 하는 경우 처리
				        		if(sibling != null && sibling.getWindowRect().contains(rawx2, rawy2)) {
				        			if(leftSide) {
				        				File dstFolder = new File(sibling.fileList.getDisplayPath());
				        				((SmbFileListView2) fileList).selectFileItems(dstFolder, dragPosition);
			                		} else {
			                			SmbFileItem dstFolder = ((SmbFileListView2) sibling.fileList).getCurrentEntry();
			                			fileList.transferSelected(dstFolder, dragPosition);
			                		}
				        		}
				        	}
				        	
							// 드래그 릴리즈시 highlight를 다시 끄기 위해 어댑터를 갱신
							if (hoverPosition != -1 && null != getViewAt(hoverPosition)) {
								Logger.debug("DraggableListView", "move2");
								Object object = getItemAtPosition(hoverPosition);
								if (null != object) {
									if (object instanceof FileItem) {
										((FileItem) object).highlighted = false;
									} else if (object instanceof SmbFileItem) {
										((SmbFileItem) object).loading = false;
									}
								}
								((BaseAdapter) getAdapter()).notifyDataSetChanged();
							}
	                	}
                    }
	                // Clears the flag on every adapter item, including rows scrolled off screen.
	                clearHighlights();
	                hoverPosition = -1;
	                
	                //다른 창의 포커스를 해제한다.
	                updateSiblingFocus(false);
		            break;
		        }
		    } else {
		    	//정상적으로 onTouchEvent()을 호출
		    	handled = super.onTouchEvent(ev);
		    }
		}
		
		return handled;
    }
	
	/**
	 * 
	 * 드래그 중 리스트의 위/아래 가장자리에 닿으면 자동 스크롤을 시작하고,
	 * 가운데로 돌아오면 멈춘다.
	 * 
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// This runs before onTouchEvent. Each direction starts its self-repeating scroll chain
		// only when none is running. Returning to the middle clears the flag, so the chain stops
		// after its next run. For example, with height 800 the list scrolls up for y < 64 and down
		// for y > 736.
		if(dragShadow != null && dropListener != null) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_MOVE) {
				int y = (int) event.getY();
				int rawx = (int) event.getRawX();
				int rawy = (int) event.getRawY();
	            
				if (y < scrollZone) {
					// Requires the raw point to be inside this list, so a finger held over the
					// sibling does not scroll this list.
					if(windowRect.contains(
							rawx, 
							rawy)) {
						if(!dragShadow.isScrolling()) {
							Logger.debug("DraggableListView", "start prev scroll");
							dragShadow.setScrolling();
							dragShadow.scrollUp();
						}
					}
				} else if (y > getHeight() - scrollZone) {
					if(windowRect.contains(
							rawx, 
							rawy)) {
						if(!dragShadow.isScrolling()) {
							Logger.debug("DraggableListView", "start next scroll");
							dragShadow.setScrolling();
							dragShadow.scrollDown();
						}
					}
				} else {
					dragShadow.clearScrolling();
				}
			}
		}
		
		boolean ret = false;
		// An exception from the normal dispatch is swallowed and the event is reported as
		// consumed. It is logged only when the animated setting is on.
		try {
			ret = super.dispatchTouchEvent(event);
		} catch(Exception e) {
			if (AppSettings.getInstance().animated) {
				Logger.logError(e);
			}
			ret = true;
		}
		return ret;
	}

	/**
     * Returns the child view of the given adapter position, or null if it is not on screen.
     * 
     * @param index
     *          the adapter position to retrieve
     * @return the displayed view, or null
     */
    private View getViewAt(int index) {
    	// Turns an adapter index into a child index. For example, with first visible 10, one
    	// header and index 12, the result is 12 - (10 - 1) = 3.
    	final int displayedPosition = index - (getFirstVisiblePosition() - getHeaderViewsCount());
        View view = null;
        if (displayedPosition >= 0 && displayedPosition < getChildCount()) {
            view = getChildAt(displayedPosition);
        } 
        else {
        	Logger.error("DraggableListView", "Unable to get view for desired position, because it's not being displayed on screen.");
        }
        
        return view;
	}

    /**
     * Once the finger reaches the middle third, each zone snaps back to its third. With height
     * 900, y=350 sets topZone to 300 and bottomZone to 600.
     */
    private void updateScrollZones(int y) { 
        final int height = getHeight();
        if (y >= height / 3) {
            topZone = height / 3;
        }
        if (y <= height * 2 / 3) {
            bottomZone = height * 2 / 3;
        }
    }
	    
	/**
	 * Scrolls the list when y lies outside the zones, then, if scroll is set, moves the highlight
	 * from the old hovered row to item.
	 */
	private void updateDragPosition(int y, int item, boolean scroll) {
		updateScrollZones(y);
		
		int height = getHeight();
		int speed = 0;
		// Speed depends on depth into a zone. With bottomZone 600 and height 900 the midpoint is
		// 750, so y=700 gives 4 and y=800 gives 16. Above topZone, y < topZone / 2 gives -16.
		if (y > bottomZone) {
            // Scroll the list down
            speed = y > (bottomZone + height) / 2 ? 16 : 4;
        } else if (y < topZone) {
            // Scroll the list up
            speed = y < topZone / 2 ? -16 : -4;
        }

        if (speed != 0) {
            // Anchors on the row at the vertical middle, probing again lower down when the middle
            // is a divider.
            int ref = pointToPosition(probeX, height / 2);
            if (ref == AdapterView.INVALID_POSITION) {
                // we hit a divider or an invisible view, check somewhere else
                ref = pointToPosition(probeX, height / 2 + getDividerHeight() + 64);
            }
            // If both probes miss, ref is -1 and getChildAt gets a negative index, returning null,
            // so no scroll happens.
            View v = getChildAt(ref - getFirstVisiblePosition());
            if (v != null) {
                int pos = v.getTop();
                // Moving the anchor's top up by speed scrolls toward later rows when speed is
                // positive and earlier rows when it is negative.
                setSelectionFromTop(ref, pos - speed);
            }
        }

        if(scroll) {
        	Logger.debug("DraggableListView", "scrollList");
        	synchronized (SmbDraggableListViewEx.this) {
        		// 드래그 오버된 항목은 하이라이트 처리를 위해 어댑터를 갱신한다
        		if(hoverPosition != -1 && null != getViewAt(hoverPosition)) {
        			Logger.debug("DraggableListView", "move2");
        			Object object = getItemAtPosition(hoverPosition);
            		
            		if(object instanceof FileItem) {
            			((FileItem) object).highlighted = false;
            			
            		} else if(object instanceof SmbFileItem) {
            			((SmbFileItem) object).loading = false;
            		} 
        		} 
            	
        		Logger.debug("DraggableListView", "position=" + item);
        		hoverPosition = item;
        		
        		if (null != getViewAt(hoverPosition)) {   
        			Logger.debug("DraggableListView", "move3");
        			Object object = getItemAtPosition(item);
        			if(object instanceof FileItem) {
            			((FileItem) object).highlighted = true;
            		} else if(object instanceof SmbFileItem) {
            			((SmbFileItem) object).loading = true;
            		}
        		}
        		
        		((BaseAdapter) getAdapter()).notifyDataSetChanged();
        	}
        }
    }

    private void clearHighlights() {
    	// Walks the whole adapter, not just the visible children.
    	int listviewSize = getAdapter().getCount();
        for(int position = 0; position < listviewSize; position++) {
        	Object object = getAdapter().getItem(position);
    		if(object instanceof FileItem) {
    			((FileItem) object).highlighted = false;
    		} else if(object instanceof SmbFileItem) {
    			((SmbFileItem) object).loading = false;
    		} 
        }
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }
    
	/**
	 * Floating preview of the dragged item: an icon and a short name in an overlay window
	 * positioned in screen coordinates. It also owns the repeating edge auto-scroll tasks.
	 */
	class DragShadow {
		private WindowManager windowManager;
		private WindowManager.LayoutParams layoutParams;
		private Context context;
		/**
		 * Screen y of the list's top (raw minus local y), added to local positions to get window
		 * coordinates.
		 */
		private int rawOffset;
		private int touchX;
		private int touchY;
		private int lastTouchY;
		/**
		 * Distance from the row's top to the touch point, so the preview keeps the same relation
		 * to the finger.
		 */
		private int grabOffset;
		private int itemHeight;
		private LinearLayout container;
		private ImageView icon;
		private Bitmap thumbnail;
		private boolean scrolling = false;
		
		public DragShadow(Context context) {
			this.context = context;
			windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		}
		
		/**
		 * Reads the item at dragPosition, so that field must be set first. The window is added
		 * only when the item is a FileItem or SmbFileItem.
		 */
		public void start(int touchX, int touchY, int rawOffset, View view) {
			clearScrolling();
			
			this.touchX = touchX;
			this.touchY = touchY;
			this.lastTouchY = touchY;
			this.rawOffset = rawOffset;
			grabOffset = touchY - view.getTop();
			itemHeight = view.getHeight();
			
			int dpi = 0;
			Object object = getAdapter().getItem(dragPosition);
			if(object != null) {
				if(object instanceof FileItem) {
					FileItem fileItem = (FileItem) object;
					container = new LinearLayout(context);
			        container.setOrientation(LinearLayout.VERTICAL);
			        container.setGravity(Gravity.CENTER_HORIZONTAL);
			        container.setPadding(6, 6, 6, 6);
			        container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
			        
					icon = new ImageView(context);
			        
			        // Icon edge of 40 dp, converted to pixels for scaling.
			        dpi = (int) DisplayUtil.dpToPx(context, 40f);
					try {
				        // Tries the item's thumbnail, then its drawable's bitmap, then a scaled
				        // resource icon from createThumbnail.
				        if(fileItem.thumbnail != null) {
							thumbnail = Bitmap.createScaledBitmap(fileItem.thumbnail, dpi, dpi, true);
						} else if(fileItem.drawable != null) {
							thumbnail = Bitmap.createScaledBitmap(fileItem.drawable.getBitmap(), dpi, dpi, true);
						} else {
							thumbnail = createThumbnail(fileItem, dpi, dpi);
						}
				        icon.setImageBitmap(thumbnail);
				        
			        } catch(Exception e) {
			        	Logger.logError(e);
			        	thumbnail = null;
			        } catch(OutOfMemoryError e) {
			        	Logger.logError(e);
			        	DeviceUtil.requestGc();
			        	thumbnail = null;
			        }
					if(thumbnail == null) {
						icon.setImageResource(R.drawable.drag_icon_60);
					}
			        
			        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
			        		LinearLayout.LayoutParams.WRAP_CONTENT, 
			        		LinearLayout.LayoutParams.WRAP_CONTENT);
			        container.addView(icon, lp1);
			        
			        final TextView name = new TextView(context);
			        name.setGravity(Gravity.CENTER_HORIZONTAL);
			        name.setTextSize(15);
			        if(fileItem.name != null && fileItem.name.length() > 0) {
						// Names longer than five characters are cut, so "report.pdf" becomes
						// "repor...".
						if(fileItem.name.length() > 5) {
							name.setText(fileItem.name.substring(0, 5) + "...");						
						} else {
							name.setText(fileItem.name);
						}
					}
			        
			        lp1 = new LinearLayout.LayoutParams(
			        		LinearLayout.LayoutParams.WRAP_CONTENT, 
			        		LinearLayout.LayoutParams.WRAP_CONTENT);
			        
			        container.addView(name, lp1);
			        
				} else if(object instanceof SmbFileItem) {
					SmbFileItem fileItem = (SmbFileItem) object;
					container = new LinearLayout(context);
			        container.setOrientation(LinearLayout.VERTICAL);
			        container.setGravity(Gravity.CENTER_HORIZONTAL);
			        container.setPadding(6, 6, 6, 6);
			        container.setBackgroundDrawable(getResources().getDrawable(R.drawable.dragview_line_border));
			        
					icon = new ImageView(context);
			        
			        dpi = (int) DisplayUtil.dpToPx(context, 40);
					try {
				        if(fileItem.thumbnail != null) {
				        	thumbnail = Bitmap.createScaledBitmap(fileItem.thumbnail, dpi, dpi, true);
						} else if(fileItem.iconDrawable != null) {
							thumbnail = Bitmap.createScaledBitmap(fileItem.iconDrawable.getBitmap(), dpi, dpi, true);
						} else {
							thumbnail = createThumbnail(fileItem, dpi, dpi);
						}
				        icon.setImageBitmap(thumbnail);
				        
			        } catch(Exception e) {
			        	Logger.logError(e);
			        	thumbnail = null;
			        } catch(OutOfMemoryError e) {
			        	Logger.logError(e);
			        	DeviceUtil.requestGc();
			        	thumbnail = null;
			        }
					if(thumbnail == null) {
						icon.setImageResource(R.drawable.drag_icon_60);
					}
			        
			        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
			        		LinearLayout.LayoutParams.WRAP_CONTENT, 
			        		LinearLayout.LayoutParams.WRAP_CONTENT);
			        container.addView(icon, lp1);
			        
			        final TextView name = new TextView(context);
			        name.setGravity(Gravity.CENTER_HORIZONTAL);
			        name.setTextSize(15);
			        // SmbFileItem labels come from its path, with the same five-character cut.
			        if(fileItem.path != null && fileItem.path.length() > 0) {
						if(fileItem.path.length() > 5) {
							name.setText(fileItem.path.substring(0, 5) + "...");						
						} else {
							name.setText(fileItem.path);
						}
					}
			        
			        lp1 = new LinearLayout.LayoutParams(
			        		LinearLayout.LayoutParams.WRAP_CONTENT, 
			        		LinearLayout.LayoutParams.WRAP_CONTENT);
			        
			        container.addView(name, lp1);
				}
				
				layoutParams = new WindowManager.LayoutParams();
		        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		        // The container is not measured yet, so its width is usually 0 and half the icon
		        // size is used. For example, a 120 px icon gives x = touchX - 60.
		        layoutParams.x = touchX - (container.getWidth() > 0 ? container.getWidth() / 2 : dpi/2);
		        // The row's top in screen coordinates. With touchY 120, grabOffset 20 and
		        // rawOffset 300, y is 400.
		        layoutParams.y = touchY - grabOffset + this.rawOffset;
		        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		        // The window is neither focusable nor touchable, so touches keep reaching the list
		        // below it. Layout-in-screen keeps x and y relative to the whole screen.
		        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
		                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		        layoutParams.format = PixelFormat.TRANSLUCENT;
		        layoutParams.windowAnimations = 0;
		        
		        windowManager.addView(container, layoutParams);
		        
		        positionReady.set(true);
			}
		}
		
		/**
		 * Repositions the overlay; after a relayout it rebuilds rawOffset from this event before
		 * using it.
		 */
		public void moveTo(int touchX, int touchY, int rawY) {
			if(!positionReady.get()) {
				rawOffset = rawY - touchY;
				positionReady.set(true);
			}
			
			lastTouchY = this.touchY;
			
			this.touchX = touchX;
			this.touchY = touchY;
			
			// After layout the container has its real width, so the preview is centred on the
			// finger.
			layoutParams.x = touchX - container.getWidth()/2;
			layoutParams.y =  touchY - grabOffset + this.rawOffset;
			
			windowManager.updateViewLayout(container, layoutParams);
		}
		
		/**
		 * Clearing the flag lets a running scroll chain end. The window is removed only when icon
		 * is set, which happens only after start built the view.
		 */
		public void stop() {
			clearScrolling();
			
			if(icon != null) {
				windowManager.removeView(container);
				icon.setImageDrawable(null);
				icon = null;
			}
			
			if(thumbnail != null) {
				thumbnail = null;
			}
			
			container = null;
		}
		
		/**
		 * itemType 1 takes the icon from FileIcons by file type, 2 uses the folder drawable, and
		 * anything else the unknown-file drawable. A resId of 0 or less returns null, which start
		 * replaces with the default drag icon.
		 */
		private Bitmap createThumbnail(FileItem fileItem, int width, int height) {
			Bitmap thumbnail = null;
			
			int resId = 0;
			
			if(fileItem.itemType == 1) {
				resId = FileIcons.getIconResId(fileItem.fileType);
			} else if(fileItem.itemType == 2) {
				resId = R.drawable.fc_folder;
			} else {
				resId = R.drawable.file_unknow_icon;
			}
			
			if(resId > 0) {
				Bitmap source = ((BitmapDrawable) getResources().getDrawable(resId)).getBitmap();
				thumbnail = Bitmap.createScaledBitmap(source, width, height, true);
			}
			
			return thumbnail;
		}
		
		/**
		 * Same mapping for SmbFileItem, using kind and flags in place of itemType and fileType.
		 */
		private Bitmap createThumbnail(SmbFileItem fileItem, int width, int height) {
			Bitmap thumbnail = null;
			
			int resId = 0;
			
			if(fileItem.kind == 1) {
				resId = FileIcons.getIconResId(fileItem.flags);
			} else if(fileItem.kind == 2) {
				resId = R.drawable.fc_folder;
			} else {
				resId = R.drawable.file_unknow_icon;
			}
			
			if(resId > 0) {
				Bitmap source = ((BitmapDrawable) getResources().getDrawable(resId)).getBitmap();
				thumbnail = Bitmap.createScaledBitmap(source, width, height, true);
			}
			
			return thumbnail;
		}
		
		/**
		 * Row under the last touch y at the fixed probe x, or -1 when no row is there.
		 */
		public int getHoverPosition() {
            return pointToPosition(probeX, touchY);
        }
		
		public boolean isScrolling() {
			return scrolling;
		}

		public void clearScrolling() {
			scrolling = false;
		}

		public void setScrolling() {
			scrolling = true;
		}

		Runnable scrollUpTask;
		/**
		 * Every 200 ms, pushes the middle row 50 px down, moving toward earlier rows. The task
		 * reposts itself while scrolling stays true and needs the view attached for getHandler.
		 */
		public void scrollUp() {
			scrollUpTask = new Runnable() {
				public void run() {
					int height = getHeight();
					int ref = pointToPosition(probeX, height / 2);
					if (ref == AdapterView.INVALID_POSITION) {
						ref = pointToPosition(probeX, height / 2 + getDividerHeight() + 64);
					}
					View v = getChildAt(ref - getFirstVisiblePosition());
					if (v != null) {
						int pos = v.getTop();
						setSelectionFromTop(ref, pos + 50 * 1);
					}
					
					if(scrolling) {
						scrollUp();
					}
				};
			};
			getHandler().postDelayed(scrollUpTask, 200);
		}

		Runnable scrollDownTask;
		/**
		 * Mirror of scrollUp: every 200 ms pulls the middle row 50 px up, moving toward later
		 * rows, and repeats until scrolling is cleared.
		 */
		public void scrollDown() {
			scrollDownTask = new Runnable() {
				public void run() {
					int height = getHeight();
					int ref = pointToPosition(probeX, height / 2);
					if (ref == AdapterView.INVALID_POSITION) {
						ref = pointToPosition(probeX, height / 2 + getDividerHeight() + 64);
					}
					View v = getChildAt(ref - getFirstVisiblePosition());
					if (v != null) {
						int pos = v.getTop();
						setSelectionFromTop(ref, pos - 50 * 1);
					}
					
					if(scrolling) {
						scrollDown();
					}
				};
			};
			getHandler().postDelayed(scrollDownTask, 200);
		}
    }
	
	/**
	 * Refreshes windowRect and screenX from the current screen position, then clears positionReady
	 * so the next move recomputes the shadow's raw offset.
	 */
	class LocationUpdater implements Runnable {
		@Override
		public void run() {
			try {
				int[] locations = new int[2];
				getLocationOnScreen(locations);
				// The visible rect comes in local coordinates; offsetTo moves its top-left to the
				// screen location while keeping its size.
				getLocalVisibleRect(windowRect);
				windowRect.offsetTo(locations[0], locations[1]);
				screenX = locations[0];
				positionReady.set(false);
			} catch (Exception e) {
				Logger.logError(e);
			}

		}
	}
	
	public void setEnableDragAndDrop(boolean enabled) {
		dragEnabled = enabled;
	}
	
	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}
	
	public void setFileListview(SmbFileListView fileList) {
		this.fileList = fileList;
	}
	
	/**
	 * Looks up the sibling once and keeps it, then sets its focus border.
	 */
	private void updateSiblingFocus(boolean focus) {
		if(sibling == null) {
			if(leftSide) {
				sibling = fileList.getBrowser().getNext().getListView();
				
			} else {
				sibling = fileList.getBrowser().getPrevious().getListView();
			}
		}
		
		sibling.setFocus(focus);
	}
	
	public void setFocus(boolean focus) {
		if(hasFocus != focus) {
			hasFocus = focus;
			
			fileList.setFocusBorder(focus);
		}
	}
	
	public void setLeftSide(boolean side) {
		leftSide = side;
	}

	/**
	 * Returns the field itself, which LocationUpdater overwrites in place.
	 */
	public Rect getWindowRect() {
		return windowRect;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Logger.debug("DraggableListView", "onSizeChanged");
	    // Drops any pending update, then posts a new one so the screen position is read after the
	    // layout pass settles.
	    removeCallbacks(locationUpdater);
	    post(new Runnable() {
			@Override
			public void run() {
				locationUpdater.run();
			}
	    });
	}
}
