/*
 * Shows a dialog offering three background sources and reports the choice to a callback as 1 for
 * fill colour, 2 for camera or 3 for album, or null when the dialog is cancelled. show stores the
 * callback, wires the three option layouts to onClick and builds the dialog. onClick and the
 * cancel listener both report through the callback first and then dismiss. onTouch dims an
 * ImageView while it is pressed.
 */
package org.test.flashtest.fingerpainter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ThemeUtils;

public class BackgroundDialog implements View.OnClickListener, View.OnTouchListener {

	private AlertDialog dialog;
	/**
	 * Set by show and read by onClick and the cancel listener, so show must run before any option
	 * is tapped.
	 */
	private TaskWithExtras<Integer> callback;
	
	public void show(Context context, TaskWithExtras<Integer> callback){
		this.callback = callback;
		
		String titleStr = context.getString(R.string.paint_select_a_backgroud);
		
		LayoutInflater layoutInflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent because setView below attaches it to the dialog.
		ViewGroup vgLayout = (ViewGroup) layoutInflater.inflate(R.layout.paint_select_bg, null, false);
		ViewGroup fillColorLayout = (ViewGroup)vgLayout.findViewById(R.id.fillColorLayout);
		ViewGroup cameraLayout = (ViewGroup)vgLayout.findViewById(R.id.cameraLayout);
		ViewGroup albumLayout = (ViewGroup)vgLayout.findViewById(R.id.albumLayout);
		
		fillColorLayout.setOnClickListener(this);
		cameraLayout.setOnClickListener(this);
		albumLayout.setOnClickListener(this);
		
		AlertDialog.Builder dialogBuilder = new RoundCornerAlertDialogBuilder(context);
		dialogBuilder.setTitle(titleStr);
		dialogBuilder.setView(vgLayout);
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling, by back key or by touching outside, reports null, which no option
				// produces.
				callback.run(null);
				dismissDialog();
			}
		});
		
		int defIcon = DialogHelper.getInfoIcon(0);
		// A light theme gets getInfoIcon(2); any other theme gets getInfoIcon(0).
		dialogBuilder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : defIcon);
		dialog = dialogBuilder.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A view whose id matches none of the three options sends nothing to the callback but
		// still dismisses the dialog.
		if (id == R.id.fillColorLayout){
			callback.run(1);
		} else if (id == R.id.cameraLayout){
			callback.run(2);
		} else if (id == R.id.albumLayout){
			callback.run(3);
		}
		dismissDialog();
	}
	
	private void dismissDialog() {
		// The null check makes a second dismissal do nothing, and clearing the field releases the
		// finished dialog.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v instanceof ImageView) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE: {
				((ImageView) v).setAlpha(event.getAction() == MotionEvent.ACTION_DOWN ? 50 : 255);
				break;
			}
			default:
				break;
			}
		}
		// Returning false leaves the event unconsumed, so click handling still runs.
		return false;
	}
}
