/*
 * Changes the scrollbar and fast-scroll visuals of platform views by reaching private framework
 * members through reflection. The vertical scrollbar path is resolved once in the static
 * initializer and cached in static fields. The fast-scroll helpers look up their fields on every
 * call, picking field names by API level. The methods report failure by returning false or logging
 * rather than throwing.
 */
package org.test.flashtest.util;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ScrollBarReflection {

  static final String TAG = ScrollBarReflection.class.getSimpleName();

  /**
   * Set only after every lookup in the static block succeeds; while false, setScrollBarThumb does
   * nothing and returns false.
   */
  static boolean initialized;
  static Class<?> scrollCacheClass;
  static Class<?> scrollBarClass;
  static Field scrollCacheField;
  static Field scrollBarField;
  static Method setThumbDrawableMethod;

  static {
    try {
      scrollCacheField = View.class.getDeclaredField("mScrollCache");
      scrollCacheField.setAccessible(true);
      scrollCacheClass = scrollCacheField.getType();
      scrollBarField = scrollCacheClass.getDeclaredField("scrollBar");
      scrollBarField.setAccessible(true);
      scrollBarClass = scrollBarField.getType();
      setThumbDrawableMethod = scrollBarClass.getDeclaredMethod("setVerticalThumbDrawable", new Class[] {Drawable.class});
      setThumbDrawableMethod.setAccessible(true);

      initialized = true;
    } catch (Exception e) {
      ErrorLogger.logError(TAG, "reflection error", e);
    }
  }

  /**
   * Follows the view's mScrollCache to its scrollBar object and calls setVerticalThumbDrawable on
   * it. If the view has no scroll cache yet, the nested get throws and false is returned.
   */
  public static boolean setScrollBarThumb(View view, Drawable thumbDrawable) {
    boolean result = false;
    if (initialized) {
      try {
        Object scrollCache = scrollCacheField.get(view);
        Object scrollBar = scrollBarField.get(scrollCache);
        setThumbDrawableMethod.invoke(scrollBar, thumbDrawable);
        result = true;
      } catch (Exception e) {
        ErrorLogger.logError(TAG, "reflection error", e);
      }
    }
    return result;
  }


  public static boolean setFastScrollDrawables(AbsListView listView, Drawable thumbDrawable, Drawable trackDrawable) {
    boolean result = false;
    try {
      Field fastScrollerField;
      // The AbsListView field holding the fast scroller is named mFastScroll from Lollipop on and
      // mFastScroller before it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        fastScrollerField = AbsListView.class.getDeclaredField("mFastScroll");
      } else {
        fastScrollerField = AbsListView.class.getDeclaredField("mFastScroller");
      }
      fastScrollerField.setAccessible(true);
      Object fastScroller = fastScrollerField.get(listView);
      // From KitKat the thumb and track are ImageViews inside the scroller, so the drawables are
      // set on those views. Earlier versions keep drawables in fields that are replaced directly.
      // If fast scroll was never enabled, the scroller is null, the first field read throws, and
      // false is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // thumb drawable
        Field thumbImageField = fastScrollerField.getType().getDeclaredField("mThumbImage");
        thumbImageField.setAccessible(true);
        ImageView thumbImageView = (ImageView) thumbImageField.get(fastScroller);
        thumbImageView.setImageDrawable(thumbDrawable);

        // track drawable
        Field trackImageField = fastScrollerField.getType().getDeclaredField("mTrackImage");
        trackImageField.setAccessible(true);
        ImageView trackImageView = (ImageView) trackImageField.get(fastScroller);
        trackImageView.setImageDrawable(trackDrawable);
      } else {
        // thumb drawable
        Field thumbField = fastScrollerField.getType().getDeclaredField("mThumbDrawable");
        thumbField.setAccessible(true);
        Drawable oldDrawable = (Drawable) thumbField.get(fastScroller);
        thumbField.set(fastScroller, thumbDrawable);

        // track drawable
        Field trackField = fastScrollerField.getType().getDeclaredField("mTrackDrawable");
        trackField.setAccessible(true);
        oldDrawable = (Drawable) trackField.get(fastScroller);
        trackField.set(fastScroller, trackDrawable);
      }
      result = true;
    } catch (Exception e) {
      // fast scroller internals are not accessible on this platform
    }
    return result;
  }

  /**
   * Acts only on API 23 and up. The field is overwritten, with pixel boxed to Integer, only when
   * it currently holds an Integer. Accessibility is reset only when no exception occurred.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public static void setMinimumTouchTarget(AbsListView listView, int pixel) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Field fastScrollerField = AbsListView.class.getDeclaredField("mFastScroll");
        fastScrollerField.setAccessible(true);
        Object fastScroller = fastScrollerField.get(listView);

        Field mGeneralPaddingField = fastScrollerField.getType().getDeclaredField("mMinimumTouchTarget");
        mGeneralPaddingField.setAccessible(true);
        Object mGeneralPadding = mGeneralPaddingField.get(fastScroller);
        if (mGeneralPadding != null && mGeneralPadding instanceof Integer) {
          mGeneralPaddingField.set(fastScroller, pixel);
        }
        mGeneralPaddingField.setAccessible(false);
      }

    } catch (Exception e) {
      ErrorLogger.logException(e);
    }

  }

}
