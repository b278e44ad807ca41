/*
 * Asks how a file copy should be displayed, in the current window or in a popup window, and
 * reports the choice as `Configuration.ORIENTATION_LANDSCAPE` or `ORIENTATION_PORTRAIT`
 * respectively. If the "no more see" box is checked, the same value is kept in
 * `AppSettings.orientation` and persisted as a string under "fb_how_copy_display_key". The cancel
 * button only closes the dialog, so the callback runs only for one of the two rows.
 */
package org.test.flashtest.browser.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class CopyTypeDialog {

	private AlertDialog dialog;

	public void show(final Context context, String title, final ResultCallback<Integer> callback)
	{
		LayoutInflater inflate = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflate.inflate(R.layout.select_file_copy_type_dialog, null);
		ViewGroup currentWindowLayout = (ViewGroup)contentView.findViewById(R.id.currentWindowLayout);
		ViewGroup popupWindowLayout = (ViewGroup)contentView.findViewById(R.id.popupWindowLayout);
		final CheckBox noMoreSeeCheckBox = (CheckBox)contentView.findViewById(R.id.noMoreSeeChk);
		View dividerView = contentView.findViewById(R.id.dividerView);

		// The divider is hidden on platforms older than API 23.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			dividerView.setVisibility(View.GONE);
		}
		currentWindowLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						if (noMoreSeeCheckBox.isChecked())
						{
							//current window
							AppSettings.getInstance().orientation = Configuration.ORIENTATION_LANDSCAPE;
							// The stored value is the decimal string of the constant, so readers
							// of this key must parse it back to an int.
							PreferenceStore.setString(ImageViewerApp.getInstance(), "fb_how_copy_display_key", String.valueOf(AppSettings.getInstance().orientation));
						}
						// The callback gets the choice whether or not it was remembered.
						callback.accept(Configuration.ORIENTATION_LANDSCAPE);
						dialog.dismiss();
					}
				});

		popupWindowLayout.setOnClickListener(new View.OnClickListener() {//popup window
					@Override
					public void onClick(View v)
					{
						if (noMoreSeeCheckBox.isChecked())
						{
							//popup window
							AppSettings.getInstance().orientation = Configuration.ORIENTATION_PORTRAIT;
							PreferenceStore.setString(ImageViewerApp.getInstance(), "fb_how_copy_display_key", String.valueOf(AppSettings.getInstance().orientation));
						}
						callback.accept(Configuration.ORIENTATION_PORTRAIT);
						// Dismissing clears `dialog` through the dismiss listener, so a second tap
						// arriving after this would find it null.
						dialog.dismiss();
					}
				});
		noMoreSeeCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The hint toast appears on every click of the box, both when checking and
				// unchecking it.
				ToastUtil.showToastWithDuration(context, context.getString(R.string.file_copy_can_change_on_preference), Toast.LENGTH_SHORT);
			}
		});

		AlertDialog.Builder b = new RoundCornerAlertDialogBuilder(context).setTitle(title).setView(contentView)
					.setNegativeButton(context.getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dlg, int which)
						{
						}
					});

		// Icon variant 0 is the default, and variant 2 replaces it on light themes.
		int iconId = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(context))
		{
			iconId = DialogHelper.getInfoIcon(2);
		}
		b.setIcon(iconId);

		dialog = b.create();
		// Touches outside the dialog are ignored, so it closes only through a row, the cancel
		// button or the back key.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Dropping the reference on dismiss keeps the instance from holding a closed
				// dialog.
				CopyTypeDialog.this.dialog = null;
			}
		});
		dialog.show();

	}
}
