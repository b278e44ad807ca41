/*
 * Shows short user messages as toasts built through ToastCompat or as design-library snackbars.
 * Each entry point first asks ActivityUtils.isFinishing and returns silently for a finishing
 * context; the text variants also ignore empty text. showToast, showExceptionToast and the
 * pre-Lollipop path of showSnackbar all end in showToastWithDuration, and showToastRes ends in
 * showToastResWithDuration. showIconToast builds its own custom view.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import org.dalvero.zippertools.R;

public class ToastUtil {
    public static void showIconToast(Context context, int iconResId, CharSequence text, int duration) {
        if (ActivityUtils.isFinishing(context) || context==null) {
            return;
        }
        ToastCompat toast = new ToastCompat(context);

        // The toast content is a horizontal row, a 30dp icon then bold white 20sp text. It sits on
        // a rounded translucent black panel with 10dp padding and at least 80dp width.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xaa000000);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(0xaa000000);
        drawable.setCornerRadius(DisplayUtil.dpToPx(8.0f));
        // setBackground exists from API 16; older devices need the deprecated
        // setBackgroundDrawable for the same drawable.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            root.setBackground(drawable);
        } else {
            root.setBackgroundDrawable(drawable);
        }
        int PAD = (int) DisplayUtil.dpToPx(10);
        root.setPadding(PAD, PAD, PAD, PAD);
        root.setMinimumWidth((int) DisplayUtil.dpToPx(80));

        ImageView iconView = new ImageView(context);
        iconView.setImageResource(iconResId);
        iconView.setScaleType(ScaleType.FIT_CENTER);
        final int ICON_SIZE = (int) DisplayUtil.dpToPx(30);
        root.addView(iconView, ICON_SIZE, ICON_SIZE);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(0xffffffff);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 10dp left margin separates the text from the icon.
        tlp.setMargins((int) DisplayUtil.dpToPx(10), 0, 0, 0);
        root.addView(textView, tlp);

        toast.setView(root);
        toast.setDuration(duration);
        // Placed 30dp below the top edge and centered horizontally, instead of at the default
        // bottom position.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) DisplayUtil.dpToPx(30));
        toast.show();
    }
    
    /**
     * show snackbar message on activity screen
     */
    public static void showSnackbar(Activity activity, boolean light, String text, boolean longDuration) {
        try {
            // Null or empty text and a finishing activity return without showing anything;
            // exceptions from either path are logged, not thrown.
            if (ActivityUtils.isFinishing(activity) || !StringUtils.isNotEmpty(text)) {
                return;
            }
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                // The snackbar is attached to the activity's content view; longDuration picks
                // LENGTH_LONG over LENGTH_SHORT.
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), text, longDuration ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
                if (snackbar.getView()!=null) {
                    // Only the dark variant recolors the bar, to 0xff37474f; light keeps the
                    // library default. Line spacing is widened to 1.2x when the message text view
                    // is found.
                    if (!light) snackbar.getView().setBackgroundColor(0xff37474f);
                    TextView textView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
                    if (textView!=null) {
                        textView.setLineSpacing(0, 1.2f);
                    }
                }
                snackbar.show();
            } else {
                // Below API 21 the same text is shown as a toast with the matching duration.
                showToastWithDuration(activity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public static void showExceptionToast(Context context, Exception e) {
        // Exceptions with a null or empty message show nothing.
        if (e!=null && !TextUtils.isEmpty(e.getMessage())) {
            if (ActivityUtils.isFinishing(context)) {
                return;
            }
            showToastWithDuration(context, e.getMessage(), Toast.LENGTH_LONG);
        }
    }
    
    /**
     * show a toast, if the given strings are empty, then nothing happened
     */
    public static void showToast(Context context, CharSequence strings) {
        if (ActivityUtils.isFinishing(context)) {
            return;
        }
        // Uses the long duration.
        if (!TextUtils.isEmpty(strings))
            showToastWithDuration(context, strings, Toast.LENGTH_LONG);
    }
    
    public static void showToastRes(Context context, int resId) {
        if (ActivityUtils.isFinishing(context)) {
            return;
        }
        // Shown with the long duration.
        showToastResWithDuration(context, resId, Toast.LENGTH_LONG);
    }
    
    public static void showToastWithDuration(Context context, CharSequence strings, int duration) {
        if (ActivityUtils.isFinishing(context)) {
            return;
        }
        if (!TextUtils.isEmpty(strings))
            ToastCompat.makeText(context, strings, duration).show();
    }

    public static void showToastResWithDuration(Context context, int resId, int duration) {
        if (ActivityUtils.isFinishing(context)) {
            return;
        }
        ToastCompat.makeText(context, resId, duration).show();
    }

}
