/*
 * Lets the user pick one of two radio options and reports the choice. launch loads a stored
 * default when asked, builds the dialog through LaunchDialogBuilder, wires the buttons and the
 * cancel and dismiss listeners, checks a default radio button and shows the dialog. OK maps
 * oldScanRadio to 1, newScanRadio to 2, or neither to 0. It saves the value to
 * AppSettings.scanMode and the pref_media_scan_manner preference, then passes it to the callback.
 * Cancel, back or a dismiss with nothing handled passes null, and the handled flag keeps the
 * callback to one call.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialog;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ThemeUtils;

public class MediaScannerLaunchDialog extends RoundCornerAlertDialog {

	private Context context;
	private RadioGroup radioGroup;
	private AppCompatRadioButton oldScanRadio;
	private AppCompatRadioButton newScanRadio;

	/**
	 * Set by the first button or listener that handles the dialog, so the callback runs at most
	 * once. A cancel sets it and reports null, so the dismiss that follows reports nothing.
	 */
	private AtomicBoolean handled = new AtomicBoolean(false);

	protected MediaScannerLaunchDialog(Context context) {
		super(context);
		initLayout(context);
	}

	private void initLayout(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.media_scanner_launch_dialog, null);

		radioGroup = (RadioGroup) mainLayout.findViewById(R.id.selectRG);
		oldScanRadio = (AppCompatRadioButton) mainLayout.findViewById(R.id.byOldRadio);
		newScanRadio = (AppCompatRadioButton) mainLayout.findViewById(R.id.byNewRadio);

		setView(mainLayout, 0, 0, 0, 0);
	}

	public AtomicBoolean getHandled() {
		return handled;
	}

	/**
	 * Display dialog method; a defaultSelect of 0 loads the stored scan manner.
	 */
	public static MediaScannerLaunchDialog launch(Context context, String message, int defaultSelect, final TaskWithExtras<Integer> callback) {
		if (defaultSelect == 0) {
			// The loaded value, which is 1 when nothing is stored, is written to AppSettings
			// before the dialog shows, so it takes effect even if the user then cancels.
			defaultSelect = PreferenceStore.getInt3(context, "pref_media_scan_manner", 1);
			AppSettings.getInstance().scanMode = defaultSelect;
		}

		LaunchDialogBuilder builder = new LaunchDialogBuilder(context);
		final MediaScannerLaunchDialog dialog = builder.getDialog();

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (!dialog.getHandled().get()) {
					dialog.getHandled().set(true);
					callback.run(null);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (!dialog.getHandled().get()) {
					dialog.getHandled().set(true);
					callback.run(null);
				}
			}
		});

		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Set unconditionally, so the dismiss that follows the button click does not also
				// report null.
				dialog.getHandled().set(true);
				int selectId = dialog.radioGroup.getCheckedRadioButtonId();
				int selectOne = 0;
				// Example: with newScanRadio checked, selectOne is 2, which is stored and
				// reported; a later launch with defaultSelect 0 reads 2 back and checks the same
				// button below.
				if (selectId == dialog.oldScanRadio.getId()) {
					selectOne = 1;
				} else if (selectId == dialog.newScanRadio.getId()) {
					selectOne = 2;
				} else {
					selectOne = 0;
				}
				AppSettings.getInstance().scanMode = selectOne;
				PreferenceStore.setInt(ImageViewerApp.getInstance(), "pref_media_scan_manner", selectOne);
				callback.run(selectOne);
			}
		});

		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (!dialog.getHandled().get()) {
					dialog.getHandled().set(true);
					callback.run(null);
				}
			}
		});

		dialog.setTitle(message);

		int normalDialogIcon = DialogHelper.getInfoIcon(0);
		dialog.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : normalDialogIcon);

		// Values other than 1 and 2 leave no button checked, and pressing OK then stores and
		// reports 0.
		switch (defaultSelect) {
		case 1:
			dialog.radioGroup.check(dialog.oldScanRadio.getId());
			break;
		case 2:
			dialog.radioGroup.check(dialog.newScanRadio.getId());
			break;
		default:
			break;
		}

		dialog.show();
		return dialog;
	}

	/**
	 * Only wraps a dialog created in its constructor; its setters register the buttons on that
	 * dialog, and launch calls them before show().
	 */
	public static class LaunchDialogBuilder {
		private MediaScannerLaunchDialog dialog;

		public LaunchDialogBuilder(Context context) {
			dialog = new MediaScannerLaunchDialog(context);
		}

		public MediaScannerLaunchDialog getDialog() {
			return dialog;
		}

		public LaunchDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
			return this;
		}

		public LaunchDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
			return this;
		}
	}

}
