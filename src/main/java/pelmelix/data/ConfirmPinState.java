/*
 * Holds the PIN typed at registration and waits for it to be typed again. A match moves to
 * RegisterPinDoneState, which stores the PIN; a mismatch keeps this state and counts the failure.
 * The failure count picks the prompt, and it is parceled along with the PIN.
 */
package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.dalvero.zippertools.R;

public class ConfirmPinState extends BaseState {

    /**
     * PIN from the first entry, compared to later input by exact string equality.
     */
    private String pin;
    private int failedAttempts = 0;

    public ConfirmPinState(String pin) {
        this.pin = pin;
    }

    @Override
    public BaseState enterPin(String pin) {
        // A match returns a new state, but a mismatch returns this same instance, so the counter
        // keeps growing across retries.
        if (checkPin(pin)) {
            failedAttempts = 0;
            return new RegisterPinDoneState(pin);
        } else {
            failedAttempts++;
            if (failedAttempts == 3) {
            }
        }
        return this;
    }

    protected boolean checkPin(String pin) {
        return this.pin.equals(pin);
    }

    @Override
    public int getMessageId() {
        // Any failure so far switches the prompt from the confirm message to the mismatch message.
        if (failedAttempts != 0) {
            return R.string.hidden_zone_password_mismatch;
        } else {
            return R.string.hidden_zone_confirm_password;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the Parcel constructor: the count first, then the PIN.
        super.writeToParcel(out, flags);
        out.writeInt(failedAttempts);
        out.writeString(pin);
    }
    
    private ConfirmPinState(Parcel in) {
        super(in);
        failedAttempts = in.readInt();
        pin = in.readString();
    }
    
    public static final Parcelable.Creator<ConfirmPinState> CREATOR 
    = new Parcelable.Creator<ConfirmPinState>() {
        public ConfirmPinState createFromParcel(Parcel in) {
            return new ConfirmPinState(in);
        }

        public ConfirmPinState[] newArray(int size) {
            return new ConfirmPinState[size];
        }
    };
}
