/*
 * Gallery that turns each fling into a single left or right D-pad key press. A fling therefore
 * steps one item instead of scrolling by its velocity.
 */
package org.dalvero.zipperplus.photocalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

class AlbumGallery extends Gallery {
  public AlbumGallery(Context context) {
    super(context);
  }

  public AlbumGallery(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
    int kEvent;
    if (isScrollingLeft(event1, event2)) {
      //Check if scrolling left
      kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
    } else  {
      //Otherwise scrolling right
      kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
    }
    // Passing a null KeyEvent relies on Gallery's onKeyDown handling the arrow keycodes without
    // reading the event.
    onKeyDown(kEvent, null);
    return true;
  }

  private boolean isScrollingLeft(MotionEvent event1, MotionEvent event2) {
    // The finger moving right means the content scrolls toward earlier items. Example: a start x
    // of 100 and an end x of 300 gives true, which maps to DPAD_LEFT.
    return event2.getX() > event1.getX();
  }
}
