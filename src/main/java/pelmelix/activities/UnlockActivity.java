/*
 * Drives a PIN keypad through a chain of BaseState steps. Key presses build up to four digits, and
 * OK hands them to a PinInputHandler, which reports each new step back through onStateChanged;
 * that method stores the step and shows its message. After each submit the stored step is tested
 * with isFinalState, and onFinished ends the screen. Subclasses override the first step, the final
 * test and the ending to reuse the same keypad, as SetupPasswordActivity does.
 */
package pelmelix.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.dalvero.zippertools.R;

import pelmelix.customview.KeyboardButtonView;
import pelmelix.customview.KeyboardView;
import pelmelix.customview.PinButton;
import pelmelix.data.BaseState;
import pelmelix.data.PinInputHandler;
import pelmelix.data.UnlockDoneState;
import pelmelix.data.UnlockState;

/**
 * Asks for the hidden cabinet's PIN. Ends with RESULT_OK once the stored PIN is entered; a wrong
 * PIN is refused and asked again, and Back ends with RESULT_CANCELED.
 */
public class UnlockActivity extends AppCompatActivity implements KeyboardButtonView.ButtonClickListener, PinInputHandler.StateListener {

    /**
     * Bundle key for the current step, so a recreated screen resumes at the same step; the typed
     * digits are not saved and start empty again.
     */
    private static final String KEY_STATE = "pin_state";
    private static final int PIN_LENGTH = 4;

    protected TextView messageView;
    private TextView pinView;
    private PinInputHandler inputHandler;
    /**
     * Current step, replaced only in onStateChanged.
     */
    private BaseState state;
    private final StringBuilder pin = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hidden_zone_pin_activity);

        messageView = (TextView) findViewById(R.id.pinMessageTv);
        pinView = (TextView) findViewById(R.id.pinCodeTv);
        KeyboardView keyboard = (KeyboardView) findViewById(R.id.pinKeyboard);
        keyboard.setKeyboardButtonClickedListener(this);

        // A restored step wins; createFirstState is used only on a fresh start or when nothing was
        // saved under the key.
        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable(KEY_STATE);
        }
        if (state == null) {
            state = createFirstState();
        }
        inputHandler = new PinInputHandler(state, this);
        showState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_STATE, state);
    }

    /**
     * @return the state the screen starts in
     */
    protected BaseState createFirstState() {
        return new UnlockState();
    }

    @Override
    public void onButtonClick(PinButton button) {
        if (button == PinButton.BUTTON_OK) {
            // The buffer is cleared before submitting, so the next entry starts empty whatever the
            // outcome; OK with no digits submits "".
            String entered = pin.toString();
            pin.setLength(0);
            inputHandler.submitPin(entered);
            // isFinalState reads the field, so it sees the new step only if submitPin reports it
            // through onStateChanged before returning.
            if (isFinalState(state)) {
                onFinished(entered);
                return;
            }
        } else if (button == PinButton.BUTTON_CANCEL) {
            // Cancel acts as backspace: with "12" typed it leaves "1", and only on an empty buffer
            // does it cancel the screen.
            if (pin.length() > 0) {
                pin.setLength(pin.length() - 1);
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (pin.length() < PIN_LENGTH) {
            pin.append(button.getDigit());
        }
        showPin();
    }

    @Override
    public void onStateChanged(BaseState newState) {
        state = newState;
        showState(newState);
    }

    /**
     * @return true when the state ends the screen
     */
    protected boolean isFinalState(BaseState state) {
        return state instanceof UnlockDoneState;
    }

    /**
     * Called once the final state is reached, with the PIN that reached it.
     */
    protected void onFinished(String pin) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    protected void showState(BaseState state) {
        int messageId = state.getMessageId();
        // A step whose id is -1 leaves the previous message in place.
        if (messageId != -1) {
            messageView.setText(messageId);
        }
    }

    private void showPin() {
        StringBuilder dots = new StringBuilder();
        // One dot per digit, so "123" shows three dots and the digits are never displayed.
        for (int i = 0; i < pin.length(); i++) {
            dots.append('\u25CF');
        }
        pinView.setText(dots);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
