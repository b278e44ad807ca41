/*
 * Hosts the twelve-key PIN keypad: it inflates its layout into itself, collects the ten digit keys
 * plus cancel and next, and registers itself as the click listener for each. A click is translated
 * from the view id to a PinButton and forwarded to the single listener set through
 * setKeyboardButtonClickedListener. Enabling or disabling the keypad is passed on to every key,
 * which in turn updates its own label.
 */
package pelmelix.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;

public class KeyboardView extends RelativeLayout implements View.OnClickListener {

    private Context context;
    private List<KeyboardButtonView> buttons;
    /**
     * Only one listener is held, and it receives every key press.
     */
    private KeyboardButtonView.ButtonClickListener buttonListener;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context is kept for the getSystemService lookup in init.
        this.context = context;

        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Without XML attributes, or in the layout editor, no layout is inflated and buttons stays
        // null.
        if(attrs == null) return;
        if(isInEditMode()) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        KeyboardView view = (KeyboardView) inflater.inflate(R.layout.hidden_zone_view_keyboard, this);
        bindButtons(view);
    }

    private void bindButtons(KeyboardView view) {
        // The casts assume each of these ids resolves to a KeyboardButtonView in the inflated
        // layout; the list is used to attach listeners here and later by setEnabled.
        buttons = new ArrayList<>();
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_0));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_1));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_2));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_3));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_4));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_5));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_6));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_7));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_8));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_9));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_cancel));
        buttons.add((KeyboardButtonView) view.findViewById(R.id.pin_code_button_next));

        // All keys share this view as their listener, so onClick has to tell them apart by view
        // id.
        for(View v : buttons) {
            v.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set are dropped, and ids outside the twelve keys
        // are ignored.
        if(buttonListener != null) {
            int id = v.getId();
            if(id == R.id.pin_code_button_0) {
                buttonListener.onButtonClick(PinButton.BUTTON_0);
            }else if(id == R.id.pin_code_button_1) {
                buttonListener.onButtonClick(PinButton.BUTTON_1);
            }else if(id == R.id.pin_code_button_2) {
                buttonListener.onButtonClick(PinButton.BUTTON_2);
            }else if(id == R.id.pin_code_button_3) {
                buttonListener.onButtonClick(PinButton.BUTTON_3);
            }else if(id == R.id.pin_code_button_4) {
                buttonListener.onButtonClick(PinButton.BUTTON_4);
            }else if(id == R.id.pin_code_button_5) {
                buttonListener.onButtonClick(PinButton.BUTTON_5);
            }else if(id == R.id.pin_code_button_6) {
                buttonListener.onButtonClick(PinButton.BUTTON_6);
            }else if(id == R.id.pin_code_button_7) {
                buttonListener.onButtonClick(PinButton.BUTTON_7);
            }else if(id == R.id.pin_code_button_8) {
                buttonListener.onButtonClick(PinButton.BUTTON_8);
            }else if(id == R.id.pin_code_button_9) {
                buttonListener.onButtonClick(PinButton.BUTTON_9);
            }else if(id == R.id.pin_code_button_cancel) {
                buttonListener.onButtonClick(PinButton.BUTTON_CANCEL);
            }else if(id == R.id.pin_code_button_next) {
                buttonListener.onButtonClick(PinButton.BUTTON_OK);
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops clicks from being forwarded.
     */
    public void setKeyboardButtonClickedListener(KeyboardButtonView.ButtonClickListener listener) {
        this.buttonListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // buttons are only bound when the view was inflated from XML
        if(buttons == null) return;

        // Each key then passes the state on to its own label and icon.
        for(KeyboardButtonView button : buttons) {
            button.setEnabled(enabled);
        }
    }
}
