/*
 * Terminal unlock state, reached after a correct PIN: it reports unlock mode, has no prompt
 * message and ignores further input.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UnlockDoneState extends BaseState {

    public UnlockDoneState() {}

    @Override
    public BaseState enterPin(String pin) {
        // Returning itself keeps the handler in this state for any later entry.
        return this;
    }

    @Override
    public boolean isUnlockMode() {
        return true;
    }

    @Override
    public int getMessageId() {
        return -1;
    }
    
    private UnlockDoneState(Parcel in) {
        super(in);
    }
    
    public static final Parcelable.Creator<UnlockDoneState> CREATOR 
    = new Parcelable.Creator<UnlockDoneState>() {
        public UnlockDoneState createFromParcel(Parcel in) {
            return new UnlockDoneState(in);
        }

        public UnlockDoneState[] newArray(int size) {
            return new UnlockDoneState[size];
        }
    };
}
