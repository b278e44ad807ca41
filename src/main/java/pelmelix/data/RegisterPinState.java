/*
 * First registration step: any entered PIN is accepted as is and carried into a ConfirmPinState,
 * which asks for it again before anything is saved.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zippertools.R;

public class RegisterPinState extends BaseState {

    @Override
    public BaseState enterPin(String pin) {
        // No check happens here; length is filtered by the caller, such as PinInputHandler.
        return new ConfirmPinState(pin);
    }

    @Override
    public int getMessageId() {
        return R.string.hidden_zone_setup_password;
    }
    
    public RegisterPinState() {
    }
    
    /**
     * Only BaseState's parceled data is read, since this class adds no fields.
     */
    private RegisterPinState(Parcel in) {
        super(in);
    }
    
    public static final Parcelable.Creator<RegisterPinState> CREATOR 
    = new Parcelable.Creator<RegisterPinState>() {
        public RegisterPinState createFromParcel(Parcel in) {
            return new RegisterPinState(in);
        }

        public RegisterPinState[] newArray(int size) {
            return new RegisterPinState[size];
        }
    };
}
