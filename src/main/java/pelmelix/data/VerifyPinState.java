/*
 * Base for states that read or write the saved PIN through the PasswordStore instance. The store
 * is fetched again after unparceling because it is not written to the parcel.
 */
package pelmelix.data;

import android.os.Parcel;

import pelmelix.pin.PasswordStore;

public abstract class VerifyPinState extends BaseState {

    private PasswordStore pinStore = null;

    public VerifyPinState() {
        pinStore = PasswordStore.getInstance();
    }
    
    protected VerifyPinState(Parcel in) {
        super(in);
        pinStore = PasswordStore.getInstance();
    }

    protected boolean checkPin(String pin) {
        // A wrong length or a missing store counts as a mismatch instead of throwing.
        if (pin.length() != 4 || pinStore == null) {
            return false;
        }

        return pinStore.checkPassword(pin);
    }

    protected void storePin(String pin) {
        if (pin.length() != 4 || pinStore == null) {
            return;
        }

        pinStore.savePassword(pin);
    }
}
