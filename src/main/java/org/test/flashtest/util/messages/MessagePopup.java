/*
 * Shows a text bar at the top of an activity's content view and removes it after the style's
 * duration or on a tap. Every factory method only builds the popup; show() must be called to add
 * the view. Shown popups sit in a static list until dismissed. The delayed hide always runs
 * through one handler on the main looper.
 */
package org.test.flashtest.util.messages;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.test.flashtest.util.DisplayUtil;

import java.util.ArrayList;

/**
 * A message bar shown over the top of an activity's content for a while (its style says how
 * long); a tap hides it. The static calls hide every bar still shown.
 */
public class MessagePopup {
    /**
     * Popups added by show() and not yet dismissed; each entry keeps its activity reachable until
     * dismiss removes it.
     */
    private static final ArrayList<MessagePopup> shown = new ArrayList<MessagePopup>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final CharSequence text;
    private final MessageStyle style;
    private TextView view;

    /**
     * There is one runnable per popup, so removeCallbacks in dismiss cancels only this popup's
     * pending hide.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private MessagePopup(Activity activity, CharSequence text, MessageStyle style) {
        this.activity = activity;
        this.text = text;
        // A null style falls back to DEFAULT, so show() can read colours and duration without a
        // check.
        this.style = style == null ? MessageStyle.DEFAULT : style;
    }

    /**
     * None of the factory methods below shows anything; each returns a new popup waiting for
     * show().
     */
    public static MessagePopup make(Activity activity, CharSequence text, MessageStyle style) {
        return new MessagePopup(activity, text, style);
    }

    public static MessagePopup makeText(Activity activity, CharSequence text, MessageStyle style) {
        return make(activity, text, style);
    }

    public static MessagePopup create(Activity activity, CharSequence text, MessageStyle style) {
        return make(activity, text, style);
    }

    public static MessagePopup showMessage(Activity activity, CharSequence text, MessageStyle style) {
        return make(activity, text, style);
    }

    public static MessagePopup show(Activity activity, CharSequence text, MessageStyle style) {
        return make(activity, text, style);
    }

    /**
     * Shows the bar over the activity's content; a finishing activity shows nothing.
     */
    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The bar is laid over the content root; if that view is no ViewGroup, nothing is added or
        // registered and no hide is scheduled.
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) {
            return;
        }
        int pad = (int) DisplayUtil.dpToPx(activity, 12);
        view = new TextView(activity);
        view.setText(text);
        view.setTextColor(style.textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setBackgroundColor(style.backgroundColor);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        ((ViewGroup) content).addView(view, params);
        shown.add(this);
        // With INFO the bar stays 5000 ms and with DEFAULT or NORMAL 3000 ms, after which
        // hideRunnable calls dismiss.
        handler.postDelayed(hideRunnable, style.durationMillis);
    }

    public void display() {
        show();
    }

    /**
     * Can be called more than once: the view field is cleared, so a second call only removes an
     * already removed callback and list entry.
     */
    public void dismiss() {
        handler.removeCallbacks(hideRunnable);
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
        shown.remove(this);
    }

    public static void dismissAll() {
        // Iterates over a copy because each dismiss removes its popup from shown.
        for (MessagePopup popup : new ArrayList<MessagePopup>(shown)) {
            popup.dismiss();
        }
    }

    public static void clearAll() {
        dismissAll();
    }

    public static void cancelAll() {
        dismissAll();
    }

    /**
     * Starts afresh: no bar from before stays on screen.
     */
    public static void init() {
        dismissAll();
    }

    /**
     * Lets go of every bar (and its activity), for an activity that is going away.
     */
    public static void release() {
        dismissAll();
    }
}
