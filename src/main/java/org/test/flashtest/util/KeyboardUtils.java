/*
 * Shows or hides the soft keyboard through InputMethodManager, either for a given EditText or for
 * whatever view has focus in an activity. A null context or activity makes the call do nothing.
 * NullPointerExceptions from a missing service or view are caught and logged.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

	public static void showKeyboard(Context context, EditText editText, boolean requestFocus) {
		// Focus is taken first so the input method has a focused field to attach to when
		// showSoftInput runs.
		if (requestFocus)
			editText.requestFocus();

		InputMethodManager imm;
		if (context != null) {
			try {
				imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			} catch (NullPointerException e) {
				ErrorLogger.logError(e);
			}
		}
	}

	public static void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm;
		if (context != null) {
			try {
				imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} catch (NullPointerException e) {
				ErrorLogger.logError(e);
			}
		}
	}

	public static void hideKeyboard(Activity activity) {
		// Check if no view has focus:
		if (activity != null) {
			View v = activity.getCurrentFocus();
			// With no focused view there is no window token to hide the keyboard from, so nothing
			// is done.
			if (v != null) {
				try {
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} catch (NullPointerException e) {
					ErrorLogger.logError(e);
				}
			}
		}
	}
}
