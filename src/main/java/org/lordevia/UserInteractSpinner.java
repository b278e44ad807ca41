/*
 * Spinner that reports each selection to its own listener together with whether a touch came
 * before it. Every constructor registers the spinner as its own OnItemSelectedListener.
 * onTouchEvent sets userTouched, onItemSelected passes it to the ItemSelectionListener and then
 * resets it, and selectItem clears it before a programmatic setSelection so changes made from code
 * read as untouched.
 */
package org.lordevia;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class UserInteractSpinner extends AppCompatSpinner implements AdapterView.OnItemSelectedListener {

    private boolean userTouched;

    ItemSelectionListener listener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch counts, including one that opens the dropdown without changing the item. The
        // flag stays set until the next selection event.
        userTouched = true;
        return super.onTouchEvent(event);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(listener != null) {
            listener.onItemSelected2(parent, view, position, id, userTouched);
        }
        // Reset after each event, so the next one counts as not user-made unless another touch
        // comes first.
        userTouched = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if(listener != null) {
            listener.onNothingSelected2(parent);
        }
    }

    /**
     * Selects an item from code, so the resulting selection event is not reported as a user touch.
     *
     * @param position the position of the item to select
     * @param userTouched passed to setSelection as its animate flag.
     */
    public void selectItem(int position, boolean userTouched) {
        this.userTouched = false;
        setSelection(position, userTouched);
    }

    /**
     * This overload takes the wrapper interface. The platform listener slot stays bound to the
     * spinner itself, as set in the constructors.
     */
    public void setOnItemSelectedListener(ItemSelectionListener listener)
    {
        this.listener = listener;
    }

    public static interface ItemSelectionListener {
        void onItemSelected2(AdapterView<?> parent, View view, int position, long id, boolean userTouched);
        void onNothingSelected2(AdapterView<?> parent);
    }

    public UserInteractSpinner(Context context) {
        super(context);
        super.setOnItemSelectedListener(this);
    }

    public UserInteractSpinner(Context context, int mode) {
        super(context, mode);
        super.setOnItemSelectedListener(this);
    }

    public UserInteractSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(this);
    }

    public UserInteractSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnItemSelectedListener(this);
    }

    public UserInteractSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        super.setOnItemSelectedListener(this);
    }
}
