/*
 * Reached after a wrong PIN during unlock. It flags an error with the wrong-password prompt and
 * stays in place until the stored PIN is entered, which leads to UnlockDoneState.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zippertools.R;

public class UnlockFailState extends VerifyPinState {

    public UnlockFailState() {}

    @Override
    public boolean isUnlockMode() {
        return true;
    }

    @Override
    public BaseState enterPin(String pin) {
        if (checkPin(pin)) {
            return new UnlockDoneState();
        }
        // Unlike UnlockState, a further miss returns this instance rather than a new failure
        // state.
        return this;
    }
    
    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public int getMessageId() {
        return R.string.hidden_zone_wrong_password;
    }
    
    private UnlockFailState(Parcel in) {
        super(in);
    }
    
    public static final Parcelable.Creator<UnlockFailState> CREATOR 
    = new Parcelable.Creator<UnlockFailState>() {
        public UnlockFailState createFromParcel(Parcel in) {
            return new UnlockFailState(in);
        }

        public UnlockFailState[] newArray(int size) {
            return new UnlockFailState[size];
        }
    };
}
