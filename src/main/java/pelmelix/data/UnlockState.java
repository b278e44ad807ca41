/*
 * Starts unlocking with the enter-password prompt: it checks the typed PIN against the stored one,
 * moving to UnlockDoneState on a match and to UnlockFailState on a miss.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zippertools.R;

public class UnlockState extends VerifyPinState {

    public UnlockState() {}

    @Override
    public boolean isUnlockMode() {
        return true;
    }

    @Override
    public BaseState enterPin(String pin) {
        // checkPin also fails for input that is not four characters or when there is no store, so
        // those cases lead to UnlockFailState.
        if (checkPin(pin)) {
            return new UnlockDoneState();
        }

        return new UnlockFailState();
    }

    @Override
    public int getMessageId() {
        return R.string.hidden_zone_enter_password;
    }
    
    private UnlockState(Parcel in) {
        super(in);
    }
    
    public static final Parcelable.Creator<UnlockState> CREATOR 
    = new Parcelable.Creator<UnlockState>() {
        public UnlockState createFromParcel(Parcel in) {
            return new UnlockState(in);
        }

        public UnlockState[] newArray(int size) {
            return new UnlockState[size];
        }
    };
}
