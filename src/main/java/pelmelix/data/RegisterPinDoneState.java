/*
 * Final registration state: creating it saves the confirmed PIN through the inherited store, and
 * any later entry is ignored.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterPinDoneState extends VerifyPinState {

    public RegisterPinDoneState(String pin) {
        // storePin skips, without error, a PIN that is not four characters long.
        storePin(pin);
    }

    @Override
    public BaseState enterPin(String pin) {
        return this;
    }

    @Override
    public int getMessageId() {
        // Returns -1 rather than a string resource, as UnlockDoneState does.
        return -1;
    }
    
    private RegisterPinDoneState(Parcel in) {
        super(in);
    }
    
    public static final Parcelable.Creator<RegisterPinDoneState> CREATOR 
    = new Parcelable.Creator<RegisterPinDoneState>() {
        public RegisterPinDoneState createFromParcel(Parcel in) {
            return new RegisterPinDoneState(in);
        }

        public RegisterPinDoneState[] newArray(int size) {
            return new RegisterPinDoneState[size];
        }
    };
}
