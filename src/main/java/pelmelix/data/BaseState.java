package pelmelix.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A step of entering a PIN: each entry leads to the next state, and the state tells which
 * message the screen shows.
 */
public abstract class BaseState implements Parcelable {

    public BaseState() {
    }

    protected BaseState(Parcel in) {
    }

    /**
     * @return the state after the entry
     */
    public abstract BaseState enterPin(String pin);

    /**
     * @return the string resource of the message to show, or -1 when the steps are done
     */
    public abstract int getMessageId();

    public boolean isUnlockMode() {
        return false;
    }

    public boolean isError() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }
}
