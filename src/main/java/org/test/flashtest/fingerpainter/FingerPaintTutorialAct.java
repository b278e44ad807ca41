/*
 * Shows a full-screen tutorial layout that closes on the first touch anywhere. Its theme depends
 * on a setting, and the app's locale override is re-applied whenever the configuration changes.
 */
package org.test.flashtest.fingerpainter;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;

public class FingerPaintTutorialAct extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it is in effect when the window is built.
		if (AppSettings.getInstance().clickCount == 1)
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		super.onCreate(savedInstanceState);
		// Title removal has to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paint_tutorial1);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// apply locale
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionevent) {
		// Masking strips the pointer-index bits. The activity finishes on the down event, but the
		// event is still passed to super.
		int i = motionevent.getAction() & MotionEvent.ACTION_MASK;
		switch (i) {
		case MotionEvent.ACTION_DOWN:
			finish();
			break;
		default:
			break;
		}

		return super.dispatchTouchEvent(motionevent);
	}
}
