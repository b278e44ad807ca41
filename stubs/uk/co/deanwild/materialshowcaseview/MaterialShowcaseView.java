// Stand-in for the showcase-view library's overlay (uk.co.deanwild.materialshowcaseview, not served
// here), written from the calls in this project. It dims the window but for a circle around the
// target view and shows a text with two buttons: the first closes this step, the second ("stop")
// closes it and every later step. A step with a one-time id shows once: the ids that were shown
// are kept in the application's preferences (see MaterialShowcaseSequence.hasFired(Context, String)).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseView extends FrameLayout implements View.OnClickListener {

    private View target;
    private CharSequence dismissText = "OK";
    private CharSequence skipText;
    private CharSequence contentText = "";
    private long delay = 0;
    private int fadeDuration = 300;
    private String singleUseId;
    private int color = Color.WHITE;
    private boolean dismissOnTouch = false;
    private final List<MaterialShowcaseSequence.OnSequenceItemDismissedListener> listeners = new ArrayList<MaterialShowcaseSequence.OnSequenceItemDismissedListener>();
    private int position = 0;

    private boolean skipped = false;
    private boolean dismissed = false;
    private boolean shown = false;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final int[] targetLocation = new int[2];
    private final int[] ownLocation = new int[2];
    private TextView dismissButton;
    private TextView skipButton;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        maskPaint.setColor(Color.argb(0xdd, 0x20, 0x20, 0x20));
    }

    /** True while the step is on the screen (or about to show). */
    public boolean isShowing() {
        return shown && !dismissed;
    }

    /** Closes the step as its first button does. */
    public void hide() {
        dismiss(false);
    }

    /** True when this step was closed with the second ("stop") button. */
    public boolean wasSkipped() {
        return skipped;
    }

    void setPosition(int position) {
        this.position = position;
    }

    void addListener(MaterialShowcaseSequence.OnSequenceItemDismissedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Shows this step over the given window's content, once the delay has passed. */
    boolean show(final ViewGroup window) {
        if (singleUseId != null && MaterialShowcaseSequence.hasFired(getContext(), singleUseId)) {
            return false;
        }
        shown = true;
        buildContent();
        setAlpha(0f);
        window.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dismissed) {
                    return;
                }
                window.addView(MaterialShowcaseView.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                animate().alpha(1f).setDuration(fadeDuration);
            }
        }, delay);
        return true;
    }

    private void buildContent() {
        int pad = dp(16);
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);

        TextView content = new TextView(getContext());
        content.setTextColor(Color.WHITE);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        content.setText(contentText);
        box.addView(content);

        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        dismissButton = button(dismissText);
        buttons.addView(dismissButton);
        if (skipText != null && skipText.length() > 0) {
            skipButton = button(skipText);
            buttons.addView(skipButton);
        }
        box.addView(buttons);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        addView(box, params);
    }

    private TextView button(CharSequence text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setOnClickListener(this);
        return button;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The text goes to the half of the window that the target leaves free.
        if (target != null && getChildCount() > 0) {
            View box = getChildAt(0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getLayoutParams();
            int gravity = targetCenterY() > (bottom - top) / 2 ? Gravity.TOP : Gravity.BOTTOM;
            if (params.gravity != gravity) {
                params.gravity = gravity;
                box.setLayoutParams(params);
            }
        }
    }

    private int targetCenterY() {
        target.getLocationInWindow(targetLocation);
        getLocationInWindow(ownLocation);
        return targetLocation[1] - ownLocation[1] + target.getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        maskPath.reset();
        if (target != null) {
            target.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            float cx = targetLocation[0] - ownLocation[0] + target.getWidth() / 2f;
            float cy = targetLocation[1] - ownLocation[1] + target.getHeight() / 2f;
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f + dp(8);
            maskPath.addCircle(cx, cy, radius, Path.Direction.CW);
        }
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(maskPath, maskPaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            dismiss(false);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        dismiss(v == skipButton);
    }

    /** Closes this step and tells the listeners; the second button also ends the tour. */
    void dismiss(boolean skip) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        skipped = skip;
        if (singleUseId != null) {
            MaterialShowcaseSequence.markFired(getContext(), singleUseId);
        }
        remove();
        for (MaterialShowcaseSequence.OnSequenceItemDismissedListener listener : new ArrayList<MaterialShowcaseSequence.OnSequenceItemDismissedListener>(listeners)) {
            listener.onDismiss(this, position);
        }
    }

    /** Takes the overlay off the window without telling anyone. */
    void remove() {
        dismissed = true;
        animate().cancel();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialShowcaseView(activity);
        }

        /** The view to point at. */
        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        /** The first button's text: it closes the step. */
        public Builder setDismissText(CharSequence dismissText) {
            view.dismissText = dismissText;
            return this;
        }

        /** The second button's text: it closes the step and the tour. */
        public Builder setSkipText(String skipText) {
            view.skipText = skipText;
            return this;
        }

        /** The explaining text. */
        public Builder setContentText(String contentText) {
            view.contentText = contentText;
            return this;
        }

        /** The pause in milliseconds before the step shows. */
        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        /** How long the step takes to fade in, in milliseconds. */
        public Builder setFadeDuration(int fadeDuration) {
            view.fadeDuration = fadeDuration;
            return this;
        }

        /** Shows the step only once: the id is kept once the step is closed. */
        public Builder singleUse(String singleUseId) {
            view.singleUseId = singleUseId;
            return this;
        }

        /** The colour of the buttons' text. */
        public Builder setDismissTextColor(int color) {
            view.color = color;
            return this;
        }

        /** Whether a touch anywhere closes the step. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** Told when the step is closed. */
        public Builder setListener(MaterialShowcaseSequence.OnSequenceItemDismissedListener listener) {
            view.addListener(listener);
            return this;
        }

        MaterialShowcaseView build() {
            return view;
        }

        /** Shows the step over the activity's window and returns it. */
        public MaterialShowcaseView show() {
            view.show((ViewGroup) activity.getWindow().getDecorView());
            return view;
        }
    }
}
