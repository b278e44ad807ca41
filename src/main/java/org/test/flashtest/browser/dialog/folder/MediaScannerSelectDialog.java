/*
 * Asks the user to choose between systemRadio and appRadio, with a sub-folder checkbox that the
 * radio click listener enables only while appRadio is checked. launch builds the dialog through
 * SelectDialogBuilder, wires the buttons and the cancel and dismiss listeners, sets the title,
 * message and default choice, shows or hides the explanation text, then shows the dialog. OK
 * reports (1, false) for systemRadio, (2, checkbox state) for appRadio and (0, false) when neither
 * is checked. Cancel, back or a dismiss with nothing handled reports (null, null). The choice is
 * only reported, never stored.
 */
package org.test.flashtest.browser.dialog.folder;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialog;
import org.test.flashtest.util.ThemeUtils;

/**
 * Media scan select Dialog
 */
public class MediaScannerSelectDialog extends RoundCornerAlertDialog implements View.OnClickListener {

	private Context context;
	private RadioGroup radioGroup;
	private RadioButton systemRadio;
	private RadioButton appRadio;
	private CheckBox includeSubFolderBox; // include sub folders checkbox 
	private TextView messageView;
	private TextView explainView;

	/**
	 * Set by the first button or listener that handles the dialog. A cancel sets it and reports
	 * (null, null), so the dismiss that follows does not call the callback again; a dismiss with
	 * nothing handled also reports (null, null).
	 */
	private AtomicBoolean handled = new AtomicBoolean(false);
	private boolean selectionConfirmed = false;

	protected MediaScannerSelectDialog(Context context) {
		super(context);
		initLayout(context);
	}

	private void initLayout(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.media_scanner_select_dialog, null);

		radioGroup = (RadioGroup) mainLayout.findViewById(R.id.selectRG);
		systemRadio = (RadioButton) mainLayout.findViewById(R.id.bySystemRadio);
		appRadio = (RadioButton) mainLayout.findViewById(R.id.byThisAppRadio);
		includeSubFolderBox = (CheckBox) mainLayout.findViewById(R.id.includeSubFolderChk);
		messageView = (TextView) mainLayout.findViewById(R.id.messageTv);
		explainView = (TextView) mainLayout.findViewById(R.id.explainTv);

		// Only the two radio buttons get this listener, so onClick below handles clicks on them
		// alone.
		systemRadio.setOnClickListener(this);
		appRadio.setOnClickListener(this);

		setView(mainLayout, 0, 0, 0, 0);
	}

	public AtomicBoolean getHandled() {
		return handled;
	}

	public void setMessageText(String text) {
		messageView.setText(text);
	}

	/**
	 * launch method
	 * @param context Context object
	 * @param title Dialog title
	 * @param message Message
	 * @param defaultSelect default MediaScan setting[0,1,2]
	 * @param noExplains hides the explanation for the MediaScan setting when true
	 * @param callback callback method implements
	 * @return MediaScannerSelectDialog object
	 */
	public static MediaScannerSelectDialog launch(Context context, String title, String message, int defaultSelect, boolean noExplains,final Callback2<Integer, Boolean> callback) {
		SelectDialogBuilder builder = new SelectDialogBuilder(context);
		final MediaScannerSelectDialog dialog = builder.getDialog();

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if (!dialog.getHandled().get()) {
					dialog.getHandled().set(true);
					callback.accept(null, null);
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (!dialog.getHandled().get()) {
					dialog.getHandled().set(true);
					callback.accept(null, null);
				}
			}
		});

		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog_, int which) {
				// Set unconditionally, so the dismiss that follows the button click does not
				// report (null, null) after the real choice.
				dialog.getHandled().set(true);
				int selectId = dialog.radioGroup.getCheckedRadioButtonId();
				int selectOne = 0;
				boolean includeChecked = false;
				if (selectId == dialog.systemRadio.getId()) {
					selectOne = 1;
				} else if (selectId == dialog.appRadio.getId()) {
					selectOne = 2;
					// The checkbox is read only for appRadio; with systemRadio the second value is
					// false even when the box is ticked.
					includeChecked = dialog.includeSubFolderBox.isChecked();
				} else {
					selectOne = 0;
				}
				callback.accept(selectOne, includeChecked);
			}
		});

		builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (!dialog.getHandled().get()) {
					dialog.getHandled().set(true);
					callback.accept(null, null);
				}
			}
		});

		dialog.setTitle(title);

		int normalDialogIcon = DialogHelper.getInfoIcon(0);
		dialog.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : normalDialogIcon);

		dialog.setMessageText(message);

		// radioGroup.check does not run the radio buttons' click listeners, so the checkbox keeps
		// the enabled state its layout gives it until the user taps a radio.
		switch (defaultSelect) {
		case 1:
			dialog.radioGroup.check(dialog.systemRadio.getId());
			break;
		case 2:
			dialog.radioGroup.check(dialog.appRadio.getId());
			break;
		default:
			break;
		}

		if (noExplains) {
			dialog.explainView.setVisibility(View.GONE);
		} else {
			dialog.explainView.setVisibility(View.VISIBLE);
		}

		dialog.show();
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// A radio button is already checked by the time its click listener runs, so
		// appRadio.isChecked() reflects the new choice: tapping systemRadio disables the box, and
		// tapping appRadio enables it.
		if (systemRadio == v || appRadio == v) {
			if (appRadio.isChecked()) {
				includeSubFolderBox.setEnabled(true);
			} else {
				includeSubFolderBox.setEnabled(false);
			}
		}
	}

	/**
	 * Wraps the dialog made in its constructor and registers the buttons on it; launch calls the
	 * setters before it shows the dialog.
	 */
	public static class SelectDialogBuilder {
		private MediaScannerSelectDialog dialog;

		public SelectDialogBuilder(Context context) {
			dialog = new MediaScannerSelectDialog(context);
		}

		public MediaScannerSelectDialog getDialog() {
			return dialog;
		}

		public SelectDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
			return this;
		}

		public SelectDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
			return this;
		}
	}

}
