/*
 * Passes four-character PINs to the current state, keeps the state it returns and reports that
 * state to the listener.
 */
package pelmelix.data;

public class PinInputHandler {

    private BaseState state;
    private StateListener listener;

    public PinInputHandler(BaseState state, StateListener listener) {
        this.state = state;
        this.listener = listener;
    }

    public void submitPin(String pin) {
        // Any other length is dropped without notifying the listener.
        if (pin.length() != 4) {
            return;
        }

        if (state != null) {
            state = state.enterPin(pin);
        }

        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public interface StateListener {
        void onStateChanged(BaseState state);
    }
}
