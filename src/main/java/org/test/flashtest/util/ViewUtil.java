/*
 * Groups view helpers: selector backgrounds resolved from theme attributes with version-dependent
 * fallbacks, color state lists, outlined GradientDrawables, view-id generation and a reflective
 * menu-key dispatch. sendMenuKeyEvent pairs with overrideScreenLayout and setScreenLayout: it
 * changes the shared resource Configuration before dispatching and restores it one second later on
 * the application's UI handler. The outline builders feed createPopupBackground and
 * createSpinnerBackground, which return null unless the theme supplies a GradientDrawable. Most
 * failures are logged through ErrorLogger rather than thrown.
 */
package org.test.flashtest.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.TintTypedArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;

public class ViewUtil {
    /**
     * Next id for generateId before API 17. It starts at 1 and changes only by compare-and-set, so
     * concurrent callers never receive the same value between wraps.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    /**
     * set native listview item selector
     */
    public static void setListSelector(AbsListView listView, Context context) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // The theme attribute is resolved to a drawable resource id, and the TypedArray is
                // recycled after reading. On failure the platform list selector is used instead.
                TypedArray ta = context.obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
                listView.setSelector(ta.getResourceId(0, 0));
                ta.recycle();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                try {
                listView.setSelector(android.R.drawable.list_selector_background);
                } catch (Exception ex2) {
                    ErrorLogger.log(ex2);
                }
            }
        } else {
            try {
            listView.setSelector(android.R.drawable.list_selector_background);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * apply native item selector on a view
     */
    public static void setViewSelector(View view, Context context) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // Same theme lookup as setListSelector, but a failure only logs and leaves the
                // background unchanged.
                TypedArray ta = context.obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
                view.setBackgroundResource(ta.getResourceId(0, 0));
                ta.recycle();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        } else {
            view.setBackgroundResource(android.R.drawable.list_selector_background);
        }
    }

    /**
     * apply native item selector(which requires API 21) on a view
     */
    public static void setBorderlessSelector(View view, Context context) {
        // Before API 21 the borderless attribute is not used, and the bounded selector from
        // setViewSelector applies instead.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            try {
                TypedArray ta = context.obtainStyledAttributes(new int[] { R.attr.selectableItemBackgroundBorderless });
                view.setBackgroundResource(ta.getResourceId(0, 0));
                ta.recycle();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        } else {
            setViewSelector(view, context);
        }
    }

    /**
     * apply native item selector as foreground(which requires API 23) on a view
     */
    public static void setForegroundSelector(View view, Context context) {
        // View.setForeground on a plain View exists from API 23, so older devices get no
        // foreground.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            try {
                TypedArray ta = context.obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
                view.setForeground(ContextCompat.getDrawable(context, ta.getResourceId(0, 0)));
                ta.recycle();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * create selector drawable by specified background color and selector color
     */
    public static StateListDrawable createStateListDrawable(int backgroundColor, int pressedColor, int selectedColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match. So pressed, focused and
        // activated take precedence over selected, and the empty state set must come last as the
        // catch-all default.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(backgroundColor));
        return stateListDrawable;
    }

    public static void sendMenuKeyEvent(AppCompatActivity act) {
        try {
            long now = SystemClock.uptimeMillis();
            long end = now + 100;

            // access private field using reflection
            Field field = AppCompatActivity.class.getDeclaredField("mDelegate");
            // Reads the activity's private mDelegate field, then walks the delegate's class
            // hierarchy upward for a declared mWindow field.
            field.setAccessible(true);
            Object delegate = field.get(act);
            Field windowField = null;
            Class<?> clazz = delegate.getClass();
            // getDeclaredField throws rather than returning null when a level lacks the field, so
            // each miss is logged and the search moves up. The loop stops at a class whose
            // superclass simple name contains Object.
            while (clazz.getSuperclass()!=null && !clazz.getSuperclass().getSimpleName().contains("Object")) {
                try {
                    windowField = clazz.getDeclaredField("mWindow");
                    if (windowField!=null) {
                        break;
                    }
                } catch (NoSuchFieldException ne) {
                    ErrorLogger.log(ne);
                }
                clazz = clazz.getSuperclass();
            }
            // If no level declared mWindow, this line throws and the outer catch logs it, so no
            // key event is sent.
            windowField.setAccessible(true);
            Window window = (Window) windowField.get(delegate);
            Window.Callback callback = window.getCallback();

            // The screen layout is overridden before dispatch so the menu handling sees a large
            // rather than xlarge screen; -1 means nothing was changed.
            int showAdvMode = ViewUtil.overrideScreenLayout(ImageViewerApp.instance);

            try {
            // The up event's time is 100 ms after the shared down time.
            callback.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
            callback.dispatchKeyEvent(new KeyEvent(now, end, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // set back the screen layout change
            if (showAdvMode>=0) {
                // Restoring runs 1000 ms later on the application's UI handler, so for that second
                // the configuration keeps reporting a large screen.
                final int fShowAdvMode = showAdvMode;
                ImageViewerApp.instance.uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.setScreenLayout(ImageViewerApp.instance, fShowAdvMode);
                    }
                }, 1000);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        } catch (Error err) {
            // Errors are caught as well as exceptions, so nothing thrown here reaches the caller.
            ErrorLogger.log(err);
        }
    }

    /**
     * Temporarily reports an xlarge screen as large when the target SDK is 11 or higher.
     * refer to {@link Configuration#SCREENLAYOUT_SIZE_MASK}
     * @return the previous screen layout, or -1 if it was not changed
     */
    public static int overrideScreenLayout(Context ctx) {
        // The Configuration from getResources is modified in place, so other code reading that
        // object sees the change until setScreenLayout writes the old value back.
        int oldScreenLayout = -1;
        try {
            Configuration configuration = ctx.getResources().getConfiguration();
            boolean xlargeScreen = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            boolean showAdvMode = ctx.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.HONEYCOMB;
            // Only xlarge screens in an app targeting API 11 or higher are changed. The whole
            // screenLayout is replaced by SIZE_LARGE, which also clears its other bit fields, and
            // the full previous value is returned for restoring.
            if (xlargeScreen && showAdvMode) {
                oldScreenLayout = configuration.screenLayout;
                int assumedScreenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
                configuration.screenLayout = assumedScreenLayout;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return oldScreenLayout;
    }

    public static void setScreenLayout(Context ctx, int screenLayout) {
        // Writes the value straight into the same shared Configuration object, which is how
        // overrideScreenLayout's change is undone.
        Configuration configuration = ctx.getResources().getConfiguration();
        configuration.screenLayout = screenLayout;
    }

    @TargetApi(17)
    public static int generateId() {
        // From API 17 the platform generator is used and idCounter is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        int resultNumber = 0;
        // Compare-and-set loop: read the counter, compute its successor, and return the read value
        // only if no other thread changed the counter meanwhile; otherwise retry. Example: at
        // 0x00FFFFFF the caller gets 0x00FFFFFF and the counter becomes 1.
        do {
            resultNumber = idCounter.get();
            int newValue = resultNumber + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1; // Roll over to 1, not 0.
            if (idCounter.compareAndSet(resultNumber, newValue)) {
                return resultNumber;
            }
        } while (true);
    }

    /**
     * create a rounded, outlined copy of the drawable, or of the theme background color if it is null
     * @return GradientDrawable
     */
    public static Drawable createOutlineDrawable(Context context, Drawable drawable) {
        return createOutlineDrawableWithColor(context, drawable, 0xffaaaaaa);
    }

    /**
     * create a rounded, outlined copy of the drawable, or of the theme background color if it is null
     * @param color outline color
     * @return GradientDrawable
     */
    public static Drawable createOutlineDrawableWithColor(Context context, Drawable drawable, int color) {
        GradientDrawable gradientDrawable = null;
        int white = 0xffffff;
        if (drawable==null) {
            // With no drawable, a solid fill of the theme's colorBackground is built; 0xffffff is
            // used only if the theme lacks that attribute.
            TypedArray ta = context.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
            white = ta.getColor(0, white);
            ta.recycle();
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { white, white });
        }

        if (gradientDrawable==null) {
            // A given drawable is copied through its constant state and mutated so the stroke and
            // corners do not alter other drawables sharing that state. It must be a
            // GradientDrawable or the cast throws.
            gradientDrawable = (GradientDrawable)drawable.getConstantState().newDrawable().mutate();
        }
        gradientDrawable.setStroke((int) DisplayUtil.dpToPx(1), color);
        int radii = (int) DisplayUtil.dpToPx(4);
        // The eight values are four corner x/y radius pairs, all 4dp.
        gradientDrawable.setCornerRadii(new float[] { radii, radii, radii, radii, radii, radii, radii, radii });

        return gradientDrawable;
    }

    /**
     * create a gradient drawable for default list popup window background
     */
    public static Drawable createPopupBackground(Context context) {
        Drawable background = null;
        // Index 0 of the PopupWindow styleable is read through the theme's listPopupWindowStyle;
        // the array is recycled in finally even if reading throws.
        TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, null, android.support.v7.appcompat.R.styleable.PopupWindow, R.attr.listPopupWindowStyle, 0);
        try {
            Drawable drawable = ta.getDrawable(0);
            // Only a GradientDrawable is outlined; any other drawable, or none, leaves the result
            // null. The outline is inset 20dp left and right and 25dp top and bottom.
            if (drawable!=null && drawable instanceof GradientDrawable) {
                drawable = ViewUtil.createOutlineDrawable(context, drawable);
                final int padHorizontal = (int) DisplayUtil.dpToPx(20);
                final int padVertical = (int) DisplayUtil.dpToPx(25);
                background = new InsetDrawable(drawable, padHorizontal, padVertical, padHorizontal, padVertical);
            }
        } finally {
            ta.recycle();
        }
        return background;
    }

    /**
     * create a gradient drawable for default spinner background
     */
    public static Drawable createSpinnerBackground(Context context) {
        Drawable background = null;
        TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, null, android.support.v7.appcompat.R.styleable.Spinner, R.attr.spinnerStyle, 0);
        try {
            // Reads index 1 of the Spinner styleable through spinnerStyle. As with the popup, only
            // a GradientDrawable is outlined, here with a 5dp inset on every side.
            Drawable drawable = ta.getDrawable(1);
            if (drawable!=null && drawable instanceof GradientDrawable) {
                drawable = ViewUtil.createOutlineDrawable(context, drawable);
                final int padHorizontal = (int) DisplayUtil.dpToPx(5);
                final int padVertical = (int) DisplayUtil.dpToPx(5);
                background = new InsetDrawable(drawable, padHorizontal, padVertical, padHorizontal, padVertical);
            }
        } finally {
            ta.recycle();
        }
        return background;
    }

}
