/*
 * Shows a message as a centred popup window instead of a system toast. A vertical layout wraps a
 * bold, blue-on-white text view that may carry an icon on its left. The popup is anchored to a
 * supplied view, to the activity's decor view, or to its own layout. When asked, the app's UI
 * handler closes it after four seconds.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.test.flashtest.ImageViewerApp;

public class ToastPopup {
    /**
     * Passes no anchor view, so the activity's window or the popup's own layout is used.
     */
    public static void showPopup(Context cxt, String msg, int drawableId, boolean dismissWhenClickOutside) {
        showPopup(cxt, msg, drawableId, dismissWhenClickOutside, null);
    }

    public static void showPopup(Context cxt, String msg, int drawableId, boolean dismissWhenClickOutside, View showRefView) {
        LinearLayout layout = new LinearLayout(cxt);
        layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Padding is given in dp and converted to pixels, so the side margins scale with screen
        // density.
        int padding = (int) DisplayUtil.dpToPx(cxt, 20);
        layout.setPadding(padding, 0, padding, 0);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(cxt);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLUE);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView.setText(msg);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setTypeface(null, Typeface.BOLD);
        // Ids of 0 or below skip the icon; bounds are set from the intrinsic size because
        // setCompoundDrawables draws with the bounds already on the drawable.
        if (drawableId > 0) {
            Drawable drawable = cxt.getResources().getDrawable(drawableId);
            int iconHeight = drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), iconHeight);
            textView.setCompoundDrawables(drawable, null, null, null);
        }
        int padding5 = (int) DisplayUtil.dpToPx(cxt, 5);
        textView.setPadding(padding5, padding5, padding5, padding5);
        textView.setCompoundDrawablePadding(padding5);
        layout.addView(textView);
        // Full-width popup lets the layout's centre gravity place the text horizontally in the
        // middle.
        final PopupWindow popup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (showRefView != null) {
            popup.showAtLocation(showRefView, Gravity.CENTER, 0, 0);
        } else if (cxt instanceof Activity) {
            popup.showAtLocation(((Activity) cxt).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else {
            // Fallback when there is neither an anchor view nor an activity context.
            popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        }
        // Focus is changed after showing, so update() is called to apply it to the window already
        // on screen.
        popup.setFocusable(true);
        popup.update();
        // The timed dismissal is scheduled only when this flag is set; isShowing skips a popup
        // already closed, and any error while dismissing is logged.
        if (dismissWhenClickOutside) {
            ImageViewerApp.getInstance().uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (popup.isShowing())
                            popup.dismiss();
                    } catch (Exception e) {
                        ErrorLogger.logError(e);
                    }
                }
            }, 4000);
        }
    }
}
