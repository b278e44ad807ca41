/*
 * Adds fingerprint unlock on top of the PIN keypad. When the intent asks for it and
 * FingerprintAvailability agrees, the message becomes a fingerprint hint. A scan starts in
 * onResume and is cancelled in onPause, so the sensor is used only while the screen is in front.
 */
package pelmelix.activities;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import org.dalvero.zippertools.R;

import pelmelix.fingerprint.FingerprintAvailability;

/**
 * The unlock screen on API 23 and up: with "enable_fingerprint_on_unlock" set and a fingerprint
 * enrolled, a recognised finger unlocks as the PIN does.
 */
@TargetApi(23)
public class UnlockActivityApi23 extends UnlockActivity {

    private CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so this hint replaces the message the first step set.
        if (getIntent().getBooleanExtra("enable_fingerprint_on_unlock", false)
                && FingerprintAvailability.isAvailable(this)) {
            messageView.setText(R.string.hidden_zone_fingerprint_explain);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getBooleanExtra("enable_fingerprint_on_unlock", false)
                && FingerprintAvailability.isAvailable(this)) {
            FingerprintManager manager = getSystemService(FingerprintManager.class);
            // A new signal on each resume, since a cancelled one would stop a new scan at once.
            cancellationSignal = new CancellationSignal();
            manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    // Passing null is enough because UnlockActivity's onFinished ignores its
                    // argument.
                    onFinished(null);
                }
            }, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check covers pauses where no scan was started.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
