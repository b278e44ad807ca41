package pelmelix.activities;

import android.app.Activity;
import android.content.Intent;

import pelmelix.data.BaseState;
import pelmelix.data.RegisterPinDoneState;
import pelmelix.data.RegisterPinState;

/**
 * Sets the hidden cabinet's PIN: it is entered twice, stored once both entries match, and handed
 * back under "save_pin_code" with RESULT_OK.
 */
public class SetupPasswordActivity extends UnlockActivity {

    @Override
    protected BaseState createFirstState() {
        return new RegisterPinState();
    }

    @Override
    protected boolean isFinalState(BaseState state) {
        return state instanceof RegisterPinDoneState;
    }

    @Override
    protected void onFinished(String pin) {
        Intent data = new Intent();
        data.putExtra("save_pin_code", pin);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
