/*
 * Wraps a PopupWindow that closes itself when touched outside its bounds. A subclass builds or
 * sets the content view and calls show to apply background, size and touch flags. It then places
 * the window itself, as ListPopup.showAt does with showAtLocation. The fields are protected so
 * subclasses can fill in the inflater and content view.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.test.flashtest.util.ErrorLogger;

public class BasePopup {

    protected PopupWindow popupWindow;
    protected LayoutInflater inflater;
    protected View contentView;
    protected Context context;
    protected WindowManager windowManager;

    protected Drawable background = null;

    public BasePopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);

        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow.dismiss();
                        return true;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                return false;
            }
        });

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected void prepare() {

    }

    /**
     * Configures but does not display the window; full picks MATCH_PARENT for both sides,
     * otherwise WRAP_CONTENT, which a caller may override afterwards.
     */
    protected void show(boolean full) {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // The subclass hook runs before any window setting, so prepare may still replace the
        // background.
        prepare();

        // A background drawable is always set; with none given, an empty BitmapDrawable is used.
        if (background == null) {
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }

        if (full) {
            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        } else {
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        }

        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    public void setContentView(View root) {
        contentView = root;
        popupWindow.setContentView(contentView);
    }

    /**
     * Close the window.
     */
    public void dismiss() {
        popupWindow.dismiss();
    }
}
