// Stand-in for the showcase-view library's tour of several steps (uk.co.deanwild.materialshowcaseview,
// not served here; see MaterialShowcaseView), written from the calls in this project. A tour with an
// id runs once: when its last step is closed, or a step is closed with "stop", the id is kept in
// the application's preferences, and hasFired(Context, id) answers true from then on.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    /** Told each time a step is closed, with the step's place in the tour. */
    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView showcaseView, int position);
    }

    private static final String PREFERENCES = "showcase_fired";

    private final Activity activity;
    private final Dialog dialog;
    private final String id;
    private ShowcaseConfig config = new ShowcaseConfig();
    private final List<MaterialShowcaseView> steps = new ArrayList<MaterialShowcaseView>();
    private final List<OnSequenceItemDismissedListener> listeners = new ArrayList<OnSequenceItemDismissedListener>();
    private int current = -1;
    private boolean finished = false;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this(activity, null, id);
    }

    public MaterialShowcaseSequence(Activity activity, Dialog dialog, String id) {
        this.activity = activity;
        this.dialog = dialog;
        this.id = id;
    }

    /** True when the tour or step with this id was already shown to its end. */
    public static boolean hasFired(Context context, String id) {
        return preferences(context).getBoolean(id, false);
    }

    /**
     * True when the marker file dir/fileName exists: the tour was seen before, also by an earlier
     * installation. The id is then kept as shown.
     */
    public static boolean hasMarkerFile(Context context, String dir, String fileName, String id) {
        if (new File(dir, fileName).exists()) {
            markFired(context, id);
            return true;
        }
        return false;
    }

    static void markFired(Context context, String id) {
        preferences(context).edit().putBoolean(id, true).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    /** Adds a step that points at target and closes with either of the two buttons. */
    public MaterialShowcaseSequence addSequenceItem(View target, String title, String content, String dismissText, String skipText,
                 boolean dismissOnTouch) {
        MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(title != null && title.length() > 0 ? title + "\n" + content : content)
                .setDismissText(dismissText)
                .setSkipText(skipText)
                .setDismissTextColor(config.color)
                .setDismissOnTouch(dismissOnTouch)
                .setDelay((int) config.delay);
        MaterialShowcaseView step = builder.build();
        step.setPosition(steps.size());
        step.addListener(stepClosed);
        steps.add(step);
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Starts the tour, unless it was already shown to its end. */
    public void start() {
        if (hasFired(activity, id) || steps.isEmpty()) {
            finished = true;
            return;
        }
        showNext();
    }

    private void showNext() {
        current++;
        if (current >= steps.size()) {
            finish();
            return;
        }
        ViewGroup window = (ViewGroup) (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        steps.get(current).show(window);
    }

    private void finish() {
        finished = true;
        markFired(activity, id);
    }

    /** True when the tour has ended (or never started). */
    public boolean isFinished() {
        return finished;
    }

    /** Closes the tour where it stands, without keeping it as shown. */
    public void dismiss() {
        if (current >= 0 && current < steps.size()) {
            steps.get(current).remove();
        }
        finished = true;
    }

    private final OnSequenceItemDismissedListener stepClosed = new OnSequenceItemDismissedListener() {
        @Override
        public void onDismiss(MaterialShowcaseView showcaseView, int position) {
            for (OnSequenceItemDismissedListener listener : new ArrayList<OnSequenceItemDismissedListener>(listeners)) {
                listener.onDismiss(showcaseView, position);
            }
            if (finished) {
                return;
            }
            if (showcaseView.wasSkipped()) {
                finish();
            } else {
                showNext();
            }
        }
    };
}
