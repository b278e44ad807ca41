/*
 * Shows text in a dialog as a read-only but selectable field. Once the field is first laid out, it
 * selects part of the text and fires a simulated long press on it. Selection needs a finished
 * layout, so show registers a one-shot global layout listener after the dialog is shown and does
 * the selection there.
 */
package org.test.flashtest.viewer.text.LongText.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.TouchSimulator;

public class TextDialogs {

	/**
	 * 일정부분을 선택해서 보여주는 dialog
	 * @param act
	 * @param content
	 */
	public static void show(final Activity act, String content, final int[] selRange) {
		LinearLayout layout = new LinearLayout(act);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		int margin = (int)DisplayUtil.dpToPx(act, 20.0f);
		MarginLayoutParams mParam = new ViewGroup.MarginLayoutParams(
				new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mParam.setMargins(margin, margin, margin, margin);

		final AppCompatEditText editText = new AppCompatEditText(act);
		editText.setBackgroundDrawable(null);
		editText.setTextIsSelectable(true);
		// With no key listener the text cannot be typed over, while setTextIsSelectable keeps it
		// selectable.
		editText.setKeyListener(null);
		editText.setLineSpacing(0, 1.2f);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		editText.setText(content);

		layout.addView(editText, mParam);

		AlertDialog.Builder alertDialogBuilder = new RoundCornerAlertDialogBuilder(act);

		alertDialogBuilder.setView(layout);

		alertDialogBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		final AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();

		// Runs once: the listener removes itself on its first call, so later layout passes do not
		// reset the selection.
		editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				if (editText.getViewTreeObserver().isAlive()) {
					// removeOnGlobalLayoutListener exists from API 16; older releases only have
					// the removeGlobalOnLayoutListener name.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						editText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						editText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}


				// Any failure here, such as a range past the end of the text, is logged rather
				// than thrown out of the layout callback.
				try {
					if (dialog.isShowing()) {
						// selRange holds an inclusive end, hence the +1: {3, 7} selects characters
						// 3 through 7 as setSelection(3, 8). A start of 0, or an end not past the
						// start, selects all text instead.
						if (selRange[0] > 0 && selRange[1] > selRange[0]) {
							editText.setSelection(selRange[0], selRange[1] + 1);
						} else {
							editText.selectAll();
						}
						TouchSimulator.simulateLongPress(editText);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});

	}
}
