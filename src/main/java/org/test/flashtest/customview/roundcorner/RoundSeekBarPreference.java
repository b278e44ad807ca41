/*
 * Dialog preference that picks an integer with a seek bar and stores it as a string. The bounds
 * come from styled attributes at construction, and onCreateDialogView wires the seek bar from the
 * current value and bounds. onDialogClosed passes the chosen progress to the change listener and
 * then to setValue, which clamps, persists and notifies. onSetInitialValue seeds the value from
 * the persisted string or the XML default. When the preference is not persistent, SavedState
 * carries the value across configuration changes.
 */
package org.test.flashtest.customview.roundcorner;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

public class RoundSeekBarPreference extends DialogPreference {
    /**
     * These fields are reassigned each time onCreateDialogView runs. onDialogClosed reads seekBar,
     * so it relies on the dialog view having been created.
     */
    private TextView messageText, minText, maxText;
    private SeekBar seekBar;

    private int value;
    private int min, max;

    public RoundSeekBarPreference(Context ctxt) {
        this(ctxt, null);
    }

    public RoundSeekBarPreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        initAttributes(ctxt, attrs);
    }

    public RoundSeekBarPreference(Context ctxt, AttributeSet attrs, int defaultStyle) {
        super(ctxt, attrs, defaultStyle);
        initAttributes(ctxt, attrs);
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public RoundSeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context ctxt, AttributeSet attrs) {
        // Index 0 of the styleable is read as max and index 1 as min, each defaulting to 0 when
        // absent.
        TypedArray a = ctxt.obtainStyledAttributes(attrs, R.styleable.RoundSeekBarPreference);

        int severMax = a.getInt(0, 0);
        int severMin = a.getInt(1, 0);
        a.recycle();

        setMin(severMin);
        setMax(severMax);

        // A dialog layout already set through attributes is kept. The bundled layout must contain
        // the four ids looked up in onCreateDialogView.
        if (getDialogLayoutResource() == 0) {
            setDialogLayoutResource(R.layout.dialog_seekbar_preference);
        }
    }

    @Override
    protected View onCreateDialogView() {
        View view = super.onCreateDialogView();

        messageText = view.findViewById(R.id.messageTv);
        minText = view.findViewById(R.id.minTv);
        maxText = view.findViewById(R.id.maxTv);

        seekBar = view.findViewById(R.id.seekBar);
        // Each time the dialog opens, the views start from the current value. The seek bar starts
        // at 0 because only its max is set.
        messageText.setText(String.valueOf(value));
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setEnabled(true);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
                // The seek bar has no minimum of its own, so a move below min snaps back to min.
                // That setProgress call re-enters this method with min, which then updates the
                // text; with min 5, dragging to 2 shows 5.
                if (value < min) {
                    seek.setProgress(min);
                    return;
                }
                messageText.setText(String.valueOf(value));
            }
        });

        minText.setText(String.valueOf(min));
        maxText.setText(String.valueOf(max));

        return view;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        if (getDialog() != null && getDialog().getWindow() != null) {
            try {
                Drawable bg = ViewUtil.createPopupBackground(getContext());
                if (bg != null) {
                    getDialog().getWindow().setBackgroundDrawable(bg);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Values above max become max, and negative values at or below max become 0; with max 100, 150
     * becomes 100 and -3 becomes 0. min is not checked here. Only a changed value is persisted and
     * announced, so setting the same value twice does nothing the second time.
     */
    public void setValue(int value) {
        if (value > max) {
            value = max;
        } else if (value < 0) {
            value = 0;
        }
        if (value != this.value) {
            this.value = value;
            if (shouldPersist()) {
                persistString(String.valueOf(value));
            }
            notifyChanged();
        }
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public CharSequence getSummary() {
        CharSequence summary = super.getSummary();
        if (summary == null) {
            return null;
        } else {
            // The summary is a format pattern taking the value and then max; for example "%1$d of
            // %2$d" with value 30 and max 100 gives "30 of 100".
            return String.format(summary.toString(), getValue(), this.max);
        }
    }

    public CharSequence getValueText() {
        return String.valueOf(value);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Cancelling keeps the old value. On confirm, the listener receives the progress as a
        // string, the same type that is persisted, and can veto it.
        if (positiveResult) {
            int newValue = seekBar.getProgress();
            if (callChangeListener(String.valueOf(newValue))) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        int temp = 0;

        // A default that is not a String, null included, leaves temp at 0.
        if (defaultValue instanceof String) {
            temp = Integer.parseInt((String) defaultValue);
        }
        // The current value as text is the fallback when nothing is persisted. The persisted
        // string is parsed even when restoreValue is false, and the chosen number goes through
        // setValue, so it is clamped and persisted.
        String vstr = String.valueOf(value);
        vstr = getPersistedString(vstr);
        int persistedValue = Integer.parseInt(vstr);
        setValue(restoreValue ? persistedValue : temp);
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Check whether this Preference is persistent (continually saved)
        if (isPersistent()) {
            // No need to save instance state since it's persistent,
            // use superclass state
            return superState;
        }

        // Create instance of custom BaseSavedState
        RoundSeekBarPreference.SavedState myState = new RoundSeekBarPreference.SavedState(superState);
        // Set the state's value with the class member that holds
        // current setting value
        myState.value = value;

        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Check whether we saved the state in onSaveInstanceState
        if (state == null || !state.getClass().equals(RoundSeekBarPreference.SavedState.class)) {
            // Didn't save the state, so call superclass
            super.onRestoreInstanceState(state);
            return;
        }

        // Cast state to custom BaseSavedState and pass to superclass
        RoundSeekBarPreference.SavedState myState = (RoundSeekBarPreference.SavedState) state;
        // The superclass state is restored first. setValue then applies the same clamping and
        // change notification as any other update.
        super.onRestoreInstanceState(myState.getSuperState());

        // Set this Preference's widget to reflect the restored state
        setValue(myState.value);
    }

    private static class SavedState extends Preference.BaseSavedState {
        // Member that holds the setting's value
        int value;

        public SavedState(Parcel source) {
            super(source);
            // Get the current preference's value
            value = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The value is written after the superclass state, matching the read order in the
            // Parcel constructor; changing one order without the other breaks restoration.
            super.writeToParcel(dest, flags);
            // Write the preference's value
            dest.writeInt(value);
        }

        // Standard creator object using an instance of this class
        public static final Parcelable.Creator<RoundSeekBarPreference.SavedState> CREATOR = new Parcelable.Creator<RoundSeekBarPreference.SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
