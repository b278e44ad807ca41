/*
 * Builds and shows the app's modal dialogs through RoundCornerAlertDialogBuilder: message and
 * confirm boxes, yes/no and two- or three-button choices, text and multi-field input, bookmark,
 * archive-creation, sort and single-choice dialogs. Each show method builds its view tree and
 * wires button and cancel listeners that report the user's answer through a TaskWithExtras or
 * Runnable. It then picks an icon by theme and shows the dialog, so nothing is returned directly
 * and callers must act inside the callback. Most show methods first return silently when the
 * context is an Activity that ActivityUtils reports as finishing. The text-input and archive
 * dialogs share the show-password state held in AppSettings.getInstance().korean. The icon getters
 * at the end map a theme flag to a light- or dark-variant drawable.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.d.AsciiOnlyFilter;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.ZipPreference;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;

/**
 * AlertDialog helper
 */
public class DialogHelper {

	/**
	 * Shows a titled message with one OK button that only closes the dialog. No result is
	 * reported. When the context is a finishing Activity the call does nothing, so no window is
	 * added to it.
	 */
	public static void showMessageDialog(final Context context, final String title, final String message) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context)
				.setTitle(title)
				.setMessage(message) //
				.setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		// Light themes get getInfoIcon(2), the gray drawable; other themes keep iconId, the
		// platform info icon returned by getInfoIcon(0).
		int iconId = getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		builder.show();
	}

	/**
	 * Same message dialog as showMessageDialog, except that a WindowManager.BadTokenException
	 * thrown by show() is logged instead of propagating. This exception occurs when the window
	 * token is no longer valid. Any other exception still reaches the caller.
	 */
	public static void showMessageDialogSafe(final Context context, final String title, final String message) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message) //
				.setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		int iconId = getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		try {
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Non-cancelable one-button dialog: back and outside touches are ignored, so the only way out
	 * is OK. OK runs the callback with a null argument, and a null callback is allowed. Unlike
	 * most methods here there is no finishing-Activity check.
	 */
	public static void showConfirmDialog(final Context context, final String title, final String message,
			final TaskWithExtras callback) {
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message) //
				.setCancelable(false)//
				.setPositiveButton(context.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (callback != null) {
							callback.run(null);
						}
					}
				});

		int iconId = getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Resource-id variant with an alert icon. OK and cancellation by back or outside touch both
	 * run the callback with null, so a non-null callback fires once whichever way the dialog
	 * closes. The archive write-error path below passes null for a plain notice.
	 */
	public static void showConfirmDialogRes(final Context context, final int titleId, final int messageId,
			final TaskWithExtras callback) {
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(titleId).setMessage(messageId) //
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (callback != null) {
							callback.run(null);
						}
					}
				})//
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (callback != null) {
							callback.run(null);
						}
					}
				});
		// Alert icon chosen by the same rule as the info icon: 2 gives the gray drawable for light
		// themes, 0 gives the platform alert icon.
		if (ThemeUtils.isLightTheme(context)) {
			builder.setIcon(getAlertIcon(2));
		} else {
			builder.setIcon(getAlertIcon(0));
		}
		builder.show();
	}

	/**
	 * Asks a yes/no question and reports a Boolean: true only for OK, false for Cancel and for any
	 * cancellation. The callback must be non-null because every path calls it. cancelable only
	 * controls outside touches; the back key still cancels and delivers false.
	 */
	public static void showYesNoDialog(Context context, String title, String message, boolean cancelable,
			final TaskWithExtras<Boolean> callback) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);
		// One listener serves both buttons and tells them apart by which, so BUTTON_NEGATIVE and
		// any other value map to false.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.run(which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.run(false);
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		AlertDialog dialog = builder.create();
		// setCanceledOnTouchOutside is applied after show(). Any exception from showing, such as a
		// stale window token, is logged, and the callback is then never run.
		try {
			dialog.show();
			if (!cancelable) {
				dialog.setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Yes/no dialog that also closes on an outside touch, because cancelable is passed as true;
	 * that close delivers false.
	 */
	public static void showYesNoDialogSimple(Context context, String title, String message,
			final TaskWithExtras<Boolean> callback) {
		showYesNoDialog(context, title, message, true, callback);
	}

	/**
	 * Yes/no dialog that takes a CharSequence, so styled or spanned text can be the message.
	 * Outside touches are always ignored, but back still cancels with false. show() is not wrapped
	 * in a try, so a window error reaches the caller.
	 */
	public static void showYesNoCharSequenceDialog(Context context, String title, CharSequence message,
			final TaskWithExtras<Boolean> callback) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.run(which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.run(false);
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		builder.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Two buttons with caller-supplied labels, each bound to an optional Runnable. Back or an
	 * outside touch is treated like the negative button and runs negative. A null Runnable makes
	 * that choice just close the dialog.
	 */
	public static void showTwoButtonDialog(Context context, String title, CharSequence message, String positiveName,
			final Runnable positive, String negativeName, final Runnable negative) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (positive != null) {
						positive.run();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (negative != null) {
						negative.run();
					}
				}
			}
		};
		builder.setPositiveButton(positiveName, listener);
		builder.setNegativeButton(negativeName, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (negative != null) {
					negative.run();
				}
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		builder.show();
	}

	/**
	 * Like showTwoButtonDialog, but cancelable decides whether back may close the dialog, and
	 * outside touches never do. Closing by back runs neither positive nor negative.
	 */
	public static void showTwoButtonDialogCancelable(Context context, String title, CharSequence message,
			String positiveName, final Runnable positive, String negativeName, final Runnable negative, boolean cancelable) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (positive != null) {
						positive.run();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (negative != null) {
						negative.run();
					}
				}
			}
		};
		builder.setPositiveButton(positiveName, listener);
		builder.setNegativeButton(negativeName, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (negative != null) {

				}
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		// The dialog is created first so the cancel flags are set on the dialog itself before
		// show().
		AlertDialog dialog = builder.create();
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Three labelled buttons, each mapped to an optional Runnable by which. Cancelling only
	 * dismisses the dialog, and none of the three Runnables runs.
	 */
	public static void showThreeButtonDialog(Context context, String title, CharSequence message, String positiveName,
			final Runnable positive, String negativeName, final Runnable negative, String neutralName,
			final Runnable neutral) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (positive != null) {
						positive.run();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (negative != null) {
						negative.run();
					}
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					if (neutral != null) {
						neutral.run();
					}
				}
			}
		};
		builder.setPositiveButton(positiveName, listener);
		builder.setNegativeButton(negativeName, listener);
		builder.setNeutralButton(neutralName, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		builder.show();
	}

	/**
	 * Three-button dialog with a separate optional cancel Runnable. That Runnable runs when the
	 * dialog is closed by back or an outside touch instead of by a button.
	 */
	public static void showThreeButtonDialogWithCancel(Context context, String title, CharSequence message,
			String positiveName, final Runnable positive, String negativeName, final Runnable negative,
			String neutralName, final Runnable neutral, final Runnable cancel) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (positive != null) {
						positive.run();
					}
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					if (negative != null) {
						negative.run();
					}
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					if (neutral != null) {
						neutral.run();
					}
				}
			}
		};
		builder.setPositiveButton(positiveName, listener);
		builder.setNegativeButton(negativeName, listener);
		builder.setNeutralButton(neutralName, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (cancel != null) {
					cancel.run();
				}
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		builder.show();
	}

	/**
	 * Yes/no dialog with one checkbox below the message. checked is an out-parameter and must have
	 * at least one element. On either button, its first slot receives the checkbox state before
	 * the callback gets true for OK or false for Cancel. On back or outside touch the callback
	 * gets false and checked is left as it was.
	 */
	public static void showCheckBoxDialog(Context context, String title, String message, String checkBoxMessage, final boolean[] checked,
			boolean isChecked, final TaskWithExtras<Boolean> callback) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}
		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context).setTitle(title).setMessage(message);

		LinearLayout ll = new LinearLayout(context);
		// twentyPx holds 10 dp in pixels and is used for top, right and bottom padding; the left
		// side gets 15 dp.
		int twentyPx = (int) DisplayUtil.dpToPx(10f);
		ll.setPadding((int) DisplayUtil.dpToPx(15f), twentyPx, twentyPx, twentyPx);
		ll.setOrientation(LinearLayout.VERTICAL);
		final AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
		checkBox.setText(checkBoxMessage);
		checkBox.setChecked(isChecked);
		ll.addView(checkBox);
		builder.setView(ll);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The state is written before callback.run so the callback can read checked[0].
				checked[0] = checkBox.isChecked();
				callback.run(which == DialogInterface.BUTTON_POSITIVE);
			}
		};
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.run(false);
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		builder.create().show();
	}

	/**
	 * Non-password text input; every other argument is passed unchanged to showTextInputDialog.
	 */
	public static void showTextInputDialogDefault(Context context, String title, String message, String text, String subtext,
			final TaskWithExtras<String> callback) {
		showTextInputDialog(context, title, message, text, subtext, false, callback);
	}

	/**
	 * Shows a text-input dialog and reports the entered string on OK, or null for Cancel or back.
	 * The whole body runs inside a try that logs any exception, so a failure while building or
	 * showing leaves the callback unrun. In password mode the input is single-line and the message
	 * may be split in two. A show-password checkbox also appears there; it reads and writes
	 * AppSettings.getInstance().korean, and that value is persisted on OK.
	 */
	public static void showTextInputDialog(final Context context, String title, String message, String text, String subtext,
			final boolean isPassword, final TaskWithExtras<String> callback) {
		try {
			if (context != null && (context instanceof Activity)) {
				Activity pa = (Activity) context;
				if (pa.isFinishing() == true) {

					return;
				}
			}

			LinearLayout ll = new LinearLayout(context);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.setOrientation(LinearLayout.VERTICAL);

			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.setMargins((int) DisplayUtil.dpToPx(context, 10), (int) DisplayUtil.dpToPx(context, 5), (int) DisplayUtil.dpToPx(context, 10), 0);
			AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
			builder.setTitle(title);
			final TextView messageView = new TextView(context);
			messageView.setText(message);
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
			messageView.setLayoutParams(new LinearLayout.LayoutParams(params));
			ll.addView(messageView);

			final AppCompatEditText input = new AppCompatEditText(context);
			// Preselecting the whole initial text lets the first keystroke replace it.
			if (text != null) {
				input.setText(text);
				input.setSelection(0, text.length());
			}

			// TYPE_TEXT_FLAG_NO_SUGGESTIONS asks the keyboard not to offer suggestions; password
			// mode overwrites this input type below.
			final int INCOGNITO_MODE = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			input.setInputType(INCOGNITO_MODE);
			input.setLayoutParams(new LinearLayout.LayoutParams(params));
			ll.addView(input);

			if (isPassword) {
				input.setSingleLine(true);
				try {
					// Splits the message at its first newline. For example, "Password\nFor a.zip"
					// becomes a 19 sp "Password" line and a 14 sp "For a.zip" line. idx > 0 skips
					// a message that starts with a newline, and the split happens only when both
					// trimmed halves are non-empty. Any exception here is logged and the unsplit
					// message stays.
					int idx = message.indexOf('\n');
					if (idx > 0) {
						String message2 = message.substring(0, idx).trim();
						String subMessage = message.substring(idx + 1).trim();
						if (!TextUtils.isEmpty(message2) && !TextUtils.isEmpty(subMessage)) {
							messageView.setText(message2);
							TextView descView = new TextView(context);
							descView.setText(subMessage);
							descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
							descView.setLayoutParams(new LinearLayout.LayoutParams(params));
							ll.addView(descView);
						}
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}

				// params is replaced with one that has no top margin, and this new value also
				// applies to the subtext view added after this block.
				params = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				params.setMargins((int) DisplayUtil.dpToPx(context, 10), 0, (int) DisplayUtil.dpToPx(context, 10), 0);
				final AppCompatCheckBox showPasswordChkbx = new AppCompatCheckBox(context);
				showPasswordChkbx.setText(R.string.show_password);

				// The checkbox state and the input type both follow
				// AppSettings.getInstance().korean: true shows plain text, false uses
				// TYPE_TEXT_VARIATION_PASSWORD.
				showPasswordChkbx.setChecked(AppSettings.getInstance().korean);
				showPasswordChkbx.setLayoutParams(new LinearLayout.LayoutParams(params));
				ll.addView(showPasswordChkbx);
				if (AppSettings.getInstance().korean) {
					showPasswordChkbx.setChecked(true);
					input.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					showPasswordChkbx.setChecked(false);
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				showPasswordChkbx.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Writes the new state into the shared setting at once, so later dialogs
						// in this process start with it. It then moves the cursor back to the end
						// after the input type change.
						AppSettings.getInstance().korean = showPasswordChkbx.isChecked();
						if (AppSettings.getInstance().korean) {
							input.setInputType(InputType.TYPE_CLASS_TEXT);
							input.setSelection(input.getText().length());
						} else {
							input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							input.setSelection(input.getText().length());
						}
					}
				});
			} else {
				// Non-password input may wrap over many lines, but the watcher below strips
				// newline characters, so the text itself never contains a line break.
				input.setSingleLine(false);
				input.setMaxLines(Integer.MAX_VALUE);
			}

			// The subtext uses whichever params is current: the original with a 5 dp top margin,
			// or in password mode the one without it.
			if (!TextUtils.isEmpty(subtext)) {
				TextView subTextView = new TextView(context);
				subTextView.setText(subtext);
				subTextView.setLayoutParams(new LinearLayout.LayoutParams(params));
				ll.addView(subTextView);
			}
			builder.setView(ll);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The show-password choice is saved to preferences only when the user confirms
					// with OK; after cancelling it stays only in memory.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						if (isPassword) {
							PreferenceStore.setBoolean(context, "pref_show_password_key", AppSettings.getInstance().korean);
						}
						callback.run(input.getText().toString());
					} else {
						callback.run(null);
					}
				}
			};
			builder.setPositiveButton(R.string.ok, listener);
			builder.setNegativeButton(R.string.cancel, listener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					callback.run(null);
				}
			});
			int iconId = DialogHelper.getInfoIcon(0);
			builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
			// Second finishing check just before the dialog is created. A finishing Activity
			// returns here without showing anything and without running the callback.
			if (context != null && (context instanceof Activity)) {
				Activity pa = (Activity) context;
				if (pa.isFinishing() == true) {
					return;
				}
			}

			final AlertDialog dialog = builder.create();
			// IME_ACTION_DONE gives the keyboard a Done action, and the listener forwards it to
			// the OK button so the same listener code runs. Returning false leaves the event to
			// default handling.
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						try {
							Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
							if (btn != null) {
								btn.performClick();
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
					return false;
				}
			});
			input.addTextChangedListener(new TextWatcher() {
				// prevText remembers the text after this watcher's own deletion, so the nested
				// afterTextChanged call triggered by s.delete sees identical text and returns at
				// once.
				String prevText = "";

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					StringBuilder text = new StringBuilder(s.toString());
					// Empty text resets prevText, so a later non-empty string is processed again.
					// Text equal to prevText means this call was caused by the watcher's own edit.
					if (text.length() == 0 || text.toString().equals(prevText)) {
						if (text.length() == 0) {
							prevText = "";
						}
						return;
					}
					// not insert new line character
					for (int i = s.length() - 1; i >= 0; i--) {
						// Scanning from the end keeps lower indices valid after each delete. For
						// "a\nb\n" the newline at 3 is removed, then the one at 1, leaving "ab".
						// The copy in text mirrors each deletion so prevText matches s.
						if (s.charAt(i) == '\n') {
							prevText = text.delete(i, i + 1).toString();
							s.delete(i, i + 1);
						}
					}
				}
			});
			// Outside touches do not close the dialog; back still cancels and delivers null.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// Focus and the soft keyboard are requested 300 ms after show() instead of inline,
			// once the dialog window is on screen. SHOW_IMPLICIT is a request the system may
			// decline.
			input.postDelayed(new Runnable() {
				@Override
				public void run() {
					input.requestFocus();
					final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 300);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Single-line text input that reports the string on OK and null on Cancel or back. Unlike
	 * showTextInputDialog it has no password mode, subtext or newline filter, and it keeps the
	 * default input type. It leaves the outside-touch setting as the builder sets it.
	 */
	public static void showSingleLineInputDialog(final Context context, String title, String message, String text, final TaskWithExtras<String> callback) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		params.setMargins((int) DisplayUtil.dpToPx(context, 10), (int) DisplayUtil.dpToPx(context, 5), (int) DisplayUtil.dpToPx(context, 10), 0);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title);
		TextView messageView = new TextView(context);
		messageView.setText(message);
		// setTextSize(float) takes scaled pixels, so this is 20 sp.
		messageView.setTextSize(20);
		messageView.setLayoutParams(new LinearLayout.LayoutParams(params));
		ll.addView(messageView);
		final AppCompatEditText input = new AppCompatEditText(context);
		if (text != null) {
			input.setText(text);
			input.setSelection(0, text.length());
		}
		input.setSingleLine(true);
		input.setLayoutParams(new LinearLayout.LayoutParams(params));
		ll.addView(input);

		builder.setView(ll);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					callback.run(input.getText().toString());
				} else {
					callback.run(null);
				}
			}
		};

		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);

		final AlertDialog dialog = builder.create();
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (btn != null) {
							btn.performClick();
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
				return false;
			}
		});
		dialog.show();
		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				input.requestFocus();
				final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}

	/**
	 * Text input combined with a two-option radio group. On OK, checked[0] becomes false when the
	 * radio with id 0 is selected and true otherwise, and then the callback gets the text. Cancel
	 * and back give null and leave checked untouched. checked must have at least one element.
	 */
	public static void showCheckBoxInputDialog(final Context context, String title, String message, String text, String subtext,
			final boolean[] checked, final TaskWithExtras<String> callback) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		params.setMargins((int) DisplayUtil.dpToPx(context, 10), (int) DisplayUtil.dpToPx(context, 5), (int) DisplayUtil.dpToPx(context, 10), 0);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title);

		final RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setLayoutParams(new LinearLayout.LayoutParams(params));
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		radioGroup.setGravity(Gravity.CENTER_HORIZONTAL);
		AppCompatRadioButton dirRadio = new AppCompatRadioButton(context);
		dirRadio.setText(R.string.menu_item_createfolder);
		dirRadio.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Ids 0 and 1 are set by hand so the OK handler can compare getCheckedRadioButtonId() with
		// 0. check(0) preselects this first option.
		dirRadio.setId(0);// dir id
		radioGroup.addView(dirRadio);
		// A blank view 10 dp wide and 1 px high spaces the two radio buttons apart inside the
		// horizontal group.
		View space = new View(context);
		space.setLayoutParams(new LinearLayout.LayoutParams((int) DisplayUtil.dpToPx(10), 1));
		radioGroup.addView(space);
		AppCompatRadioButton fileRadio = new AppCompatRadioButton(context);
		fileRadio.setText(R.string.title_createfile);
		fileRadio.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fileRadio.setId(1);// file id
		radioGroup.addView(fileRadio);
		radioGroup.check(0);
		ll.addView(radioGroup);
		TextView messageView = new TextView(context);
		messageView.setText(message);
		messageView.setTextSize(20);
		messageView.setLayoutParams(new LinearLayout.LayoutParams(params));
		ll.addView(messageView);
		final AppCompatEditText input = new AppCompatEditText(context);
		if (text != null) {
			input.setText(text);
			input.setSelection(0, text.length());
		}

		final int INCOGNITO_MODE = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		input.setInputType(INCOGNITO_MODE);
		input.setSingleLine(false);
		input.setMaxLines(Integer.MAX_VALUE);
		input.setLayoutParams(new LinearLayout.LayoutParams(params));
		ll.addView(input);
		// Added even when subtext is null, in which case the view shows no text.
		TextView subTextView = new TextView(context);
		subTextView.setText(subtext);
		subTextView.setLayoutParams(new LinearLayout.LayoutParams(params));
		ll.addView(subTextView);

		builder.setView(ll);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (radioGroup.getCheckedRadioButtonId() == 0) {
						checked[0] = false;
					} else {
						checked[0] = true;
					}
					callback.run(input.getText().toString());
				} else {
					callback.run(null);
				}
			}
		};
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		final AlertDialog dialog = builder.create();
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (btn != null) {
							btn.performClick();
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
				return false;
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// not insert new line character
				for (int i = s.length() - 1; i >= 0; i--) {
					// Deletes the last newline and stops. The delete itself fires afterTextChanged
					// again, so the nested call removes the next newline, and so on until none
					// remain. For example, "a\nb\n" loses the newline at 3, then the nested call
					// removes the one at 1.
					if (s.charAt(i) == '\n') {
						s.delete(i, i + 1);
						break;
					}
				}
			}
		});
		dialog.show();
		input.postDelayed(new Runnable() {
			@Override
			public void run() {
				input.requestFocus();
				final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 300);
	}

	/**
	 * Dialog with a title field and a folder path chosen through CmdBrowserDialog. On OK the
	 * callback gets a String[] built from inputList in order: [0] the entered title, [1] the path
	 * text. Cancel and back give null. text2 is shown as a caption above the path, and text3 seeds
	 * the path.
	 */
	public static void showMultiInputDialog(final Context context, String title, String message, String text1, String text2, String text3,
			final TaskWithExtras<String[]> callback) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		int gap = (int) DisplayUtil.dpToPx(context, 12);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// With gap at 12 dp, the margins are 12 dp on the left and top, half a gap on the right
		// (integer division of the pixel value) and none at the bottom.
		params.setMargins(gap, gap, gap / 2, 0);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title);
		// inputList fixes the order of values in the result array, so views must be added in the
		// order callers read them.
		final ArrayList<TextView> inputList = new ArrayList<TextView>();
		TextView messageView = new TextView(context);
		messageView.setText(message);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		messageView.setLayoutParams(new LinearLayout.LayoutParams(params));
		ll.addView(messageView);

		final AppCompatEditText input = new AppCompatEditText(context);
		if (text1 != null) {
			input.setText(text1);
			input.setSelection(0, text1.length());
		}
		input.setSingleLine(true);
		input.setLayoutParams(new LinearLayout.LayoutParams(params));
		inputList.add(input);
		ll.addView(input);

		TextView messageView2 = new TextView(context);
		messageView2.setText(text2);
		messageView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		messageView2.setLayoutParams(new LinearLayout.LayoutParams(params));
		ll.addView(messageView2);

		// The path is a plain TextView filled by the folder picker, so the user cannot type into
		// it.
		final TextView pathTv = new TextView(context);
		if (text3 != null) {
			pathTv.setText(text3);
		}
		pathTv.setSingleLine(true);
		pathTv.setLayoutParams(new LinearLayout.LayoutParams(params));
		inputList.add(pathTv);
		ll.addView(pathTv);

		Button button = new Button(context);
		button.setText(context.getString(R.string.fav_sel_folder));
		button.setLayoutParams(new LinearLayout.LayoutParams(params));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cur_path = pathTv.getText().toString();
				// An empty path starts the browser at the external storage root.
				if (cur_path == null || cur_path.length() == 0) {
					cur_path = Environment.getExternalStorageDirectory().getAbsolutePath();
				}

				CmdBrowserDialog.show(context, context.getString(R.string.fav_select_folder), cur_path,
						4, "", new File("/"),
						false, new TaskWithExtras() {
							@Override
							public void run(Object resObj) {
								/** Folder selected */
								onFolderSelected((String[]) resObj);
							}

							// Ignores a null or empty selection, and uses only the first path. The
							// folder-name fallback requires that path to exist; for example,
							// /sdcard/Music fills an empty title with Music.
							public void onFolderSelected(String[] selectPaths) {
								if (selectPaths == null || selectPaths.length < 1)
									return;
								String curPath = selectPaths[0];
								pathTv.setText(curPath);
								// use the folder name as title when no title is entered
								if (TextUtils.isEmpty(input.getText().toString())) {
									File newFile = new File(curPath);
									if (newFile.exists()) {
										input.setText(newFile.getName());
									}
								}
							}
						});
			}
		});
		ll.addView(button);

		builder.setView(ll);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// One entry per view in inputList, read at click time. The list is cleared
					// afterwards, and also on cancel, releasing the view references.
					String[] text = new String[inputList.size()];
					for (int i = 0; i < text.length; i++) {
						text[i] = inputList.get(i).getText().toString();
					}
					callback.run(text);
				} else {
					callback.run(null);
				}
				inputList.clear();
			}
		};
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
				inputList.clear();
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		builder.create().show();
	}

	/**
	 * Bookmark editor built from the text_bookmark_add layout, with its own four buttons instead
	 * of AlertDialog buttons. OK sends a one-element String[] with the comment; Cancel and back
	 * send null. The copy and collection buttons run their own callbacks with true. Each button
	 * dismisses the dialog itself, and dismissing does not fire the cancel listener, so callback
	 * runs once per close. Every callback must be non-null when its button can be pressed.
	 */
	public static void showBookmarkDialog(Context context, String title, String caption, String linenumber, String comment, String hint,
			final TaskWithExtras<String[]> callback, final TaskWithExtras<Boolean> runOnCopyCallback, final TaskWithExtras<Boolean> runOnCollectionCallback) {
		if (context != null && (context instanceof Activity)) {
			Activity pa = (Activity) context;
			if (ActivityUtils.isFinishing(pa)) {
				return;
			}
		}

		LayoutInflater li = LayoutInflater.from(context);
		View alertView = li.inflate(R.layout.text_bookmark_add, null);
		((TextView) alertView.findViewById(R.id.lineCaptionTv)).setText(caption);
		((TextView) alertView.findViewById(R.id.lineNumTv)).setText(linenumber);
		((TextView) alertView.findViewById(R.id.commentTv)).setText(comment);
		final AppCompatEditText text = (AppCompatEditText) alertView.findViewById(R.id.commentEd);
		text.setHint(hint);
		final Button okbtn = (Button) alertView.findViewById(R.id.okBtn);
		final Button cancelbtn = (Button) alertView.findViewById(R.id.cancelBtn);
		final Button copyBtn = (Button) alertView.findViewById(R.id.copyBtn);
		final Button collectionBtn = (Button) alertView.findViewById(R.id.selectBtn);

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title);
		builder.setView(alertView);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		final AlertDialog dialog = builder.create();
		// Shown before the button listeners are attached; the listeners are still set within this
		// call, before any click can be handled.
		dialog.show();

		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String memoText = text.getText().toString();
				// An empty comment is replaced by the text passed in as hint.
				if (TextUtils.isEmpty(memoText)) {
					memoText = text.getHint().toString();
				}
				callback.run(new String[] { memoText });
				dialog.dismiss();
			}
		});
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.run(null);
				dialog.dismiss();
			}
		});
		copyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnCopyCallback.run(true);
				dialog.dismiss();
			}
		});
		collectionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnCollectionCallback.run(true);
				dialog.dismiss();
			}
		});

	}

	/**
	 * Delegates to showCreateArchiveDialogFull with all five section flags set to true.
	 */
	public static void showCreateArchiveDialog(Context context, final File dir, String title, String message, String archiveName, String msg3,
			String msg4, ArrayList<String> fsCharset, String nowCharset, String archiveType, int compressLevel, boolean splitArchive,
			final TaskWithExtras<String[]> callback) {
		showCreateArchiveDialogFull(context, dir, title, message, archiveName, msg3, msg4, fsCharset, nowCharset, archiveType, compressLevel, splitArchive, true,
				true, true, true, true, callback);
	}

	/**
	 * Builds the create-archive form from the createzip_dialog layout: name, charset, compression
	 * level, optional split size, optional password, archive type and background option.
	 * Visibility and adapters change with the selected archive type. On OK the input is checked
	 * and written to AppSettings and PreferenceStore, then passed to the callback as an
	 * eight-element String[]. Cancel and back pass null. fsCharset and nowCharset must be
	 * non-null, and archiveType must be too when the type spinner is shown.
	 */
	public static void showCreateArchiveDialogFull(final Context context, final File dir, String title, String message, String archiveName, String msg3,
			String msg4, ArrayList<String> fsCharset, String nowCharset, String archiveType, int compressLevel, boolean splitArchive, boolean showArchiveType,
			boolean showSplitArchive, boolean meaningfulWithErrorAppBoolean, boolean showBackground, boolean enablePassword, final TaskWithExtras<String[]> callback) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.createzip_dialog, null, false);
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title);
		final TextView explainTv = (TextView) ll.findViewById(R.id.explainTv);
		final AppCompatEditText inputEt = (AppCompatEditText) ll.findViewById(R.id.inputEt);
		final TextView archiveExt = (TextView) ll.findViewById(R.id.archiveExt);
		final TextView subexplainTv = (TextView) ll.findViewById(R.id.subexplainTv);
		final TextView listTv = (TextView) ll.findViewById(R.id.listTv);
		final TextView charsetTv = (TextView) ll.findViewById(R.id.charsetTv);
		final Spinner spinner = (Spinner) ll.findViewById(R.id.spinner);

		final CheckBox splitArchiveChk = (CheckBox) ll.findViewById(R.id.splitArchiveChk);
		final ViewGroup splitArchiveSizeLayout = (ViewGroup) ll.findViewById(R.id.splitArchiveSizeLayout);
		final AppCompatEditText sizeEt = (AppCompatEditText) ll.findViewById(R.id.sizeEt);
		final Spinner sizeUnitSpn = (Spinner) ll.findViewById(R.id.sizeUnitSpn);

		final ViewGroup passwordLayout = (ViewGroup) ll.findViewById(R.id.passwordLayout);
		final CheckBox passwordChk = (CheckBox) ll.findViewById(R.id.passwordChk);
		final AppCompatEditText passwordEt = (AppCompatEditText) ll.findViewById(R.id.passwordEt);

		final Spinner typeSpinner = (Spinner) ll.findViewById(R.id.typeSpinner);
		final TextView compressLevelTv = (TextView) ll.findViewById(R.id.compressLevelTv);
		final Spinner compressLevelSpn = (Spinner) ll.findViewById(R.id.compressLevelSpn);

		final CheckBox backGroundChkbx = (CheckBox) ll.findViewById(R.id.backGroundChkbx);

		final CheckBox showPasswordChkbx = (CheckBox) ll.findViewById(R.id.showPasswordChkbx);

		explainTv.setText(message);
		subexplainTv.setText(msg3);
		listTv.setText(msg4);

		// fsList backs the adapter, and addAll copies the charset entries into it, so the adapter
		// works on its own list rather than the caller's.
		final ArrayList<CharSequence> fsList = new ArrayList<CharSequence>();
		final ArrayAdapter<CharSequence> dataAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, fsList);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fsList.addAll(fsCharset);
		spinner.setAdapter(dataAdapter);
		// Preselects the first charset entry whose text contains nowCharset as a substring; for
		// example, "UTF-8" matches an entry "Unicode (UTF-8)". With no match the first entry stays
		// selected.
		int nowIdx = 0;
		for (int i = 0; i < fsCharset.size(); i++) {
			if (fsCharset.get(i).contains(nowCharset)) {
				nowIdx = i;
				break;
			}
		}
		spinner.setSelection(nowIdx);

		if (archiveName != null) {
			inputEt.setText(archiveName);
			inputEt.setSelection(0, archiveName.length());
		}

		compressLevelSpn.setPrompt(context.getString(R.string.compress_level));
		// Two level adapters: rarAdapter serves zip and the initial state, and sevenzipAdapter is
		// swapped in when 7z is chosen.
		final ArrayAdapter<CharSequence> rarAdapter = ArrayAdapter.createFromResource(context, R.array.compress_level,
				android.R.layout.simple_spinner_item);

		final ArrayAdapter<CharSequence> sevenzipAdapter = ArrayAdapter.createFromResource(context,
				R.array.sevenzip_compress_level, android.R.layout.simple_spinner_item);

		rarAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sevenzipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		compressLevelSpn.setAdapter(rarAdapter);

		// The spinner position is level + 1, so a level of 0 sits at position 1 and 5 at position
		// 6. OK reverses this with position - 1 for zip.
		compressLevelSpn.setSelection(compressLevel + 1);

		// split size
		ArrayAdapter<CharSequence> splitArchiveSizeAdapter = ArrayAdapter.createFromResource(context, R.array.split_archive_unit,
				android.R.layout.simple_spinner_item);
		splitArchiveSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sizeUnitSpn.setAdapter(splitArchiveSizeAdapter);

		// When AppSettings.getInstance().enabled is false the type selector is hidden regardless
		// of the caller's flag, and OK then takes the type from stored settings.
		if (!AppSettings.getInstance().enabled) {
			showArchiveType = false;
		}

		if (showArchiveType) {
			final ArrayAdapter<CharSequence> archiveTypeAdapter = ArrayAdapter.createFromResource(context, R.array.archive_type,
					android.R.layout.simple_spinner_item);
			archiveTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typeSpinner.setAdapter(archiveTypeAdapter);

			int typeIdx = 0;
			for (int i = 0; i < archiveTypeAdapter.getCount(); i++) {
				// Case-insensitive match of archiveType against the archive_type entries; with no
				// match, position 0 is selected.
				if (((String) archiveTypeAdapter.getItem(i)).equalsIgnoreCase(archiveType)) {
					typeIdx = i;
					break;
				}
			}
			typeSpinner.setSelection(typeIdx);
			// Each type change reconfigures the form. zip and fast-zip show charset and level with
			// rarAdapter and put an AsciiOnlyFilter on the password. jar hides charset, level,
			// split and password. Any other type is handled as 7z: sevenzipAdapter at position 2
			// and no password filter. The password text is cleared on every change, so text typed
			// under one filter never carries over to another.
			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					try {
						String newType = (String) typeSpinner.getAdapter().getItem(pos);
						if (newType.equalsIgnoreCase("zip") || newType.equalsIgnoreCase("fast-zip")) {
							archiveExt.setText(".zip");
							spinner.setVisibility(View.VISIBLE);
							charsetTv.setVisibility(View.VISIBLE);
							compressLevelTv.setVisibility(View.VISIBLE);
							compressLevelSpn.setVisibility(View.VISIBLE);
							compressLevelSpn.setAdapter(rarAdapter);
							compressLevelSpn.setSelection(compressLevel + 1);
							passwordEt.setText("");
							InputFilter[] filter = new InputFilter[1];
							filter[0] = new AsciiOnlyFilter();
							passwordEt.setFilters(filter);
							passwordEt.setVisibility(View.VISIBLE);

							// Splitting is turned off for fast-zip: the checkbox is forced off and
							// disabled. For zip it is reset to unchecked and enabled again.
							if (newType.equalsIgnoreCase("fast-zip")) {
								splitArchiveChk.setChecked(false);
								splitArchiveChk.setEnabled(false);
							} else {
								splitArchiveChk.setChecked(false);
								splitArchiveChk.setEnabled(true);
							}
							// The split and password sections reappear only if the caller allowed
							// them, since jar may have hidden them earlier.
							if (showSplitArchive) {
								splitArchiveChk.setVisibility(View.VISIBLE);
								splitArchiveSizeLayout.setVisibility(View.VISIBLE);
							}
							if (enablePassword) {
								passwordLayout.setVisibility(View.VISIBLE);
								showPasswordChkbx.setVisibility(View.VISIBLE);
							}
						} else if (newType.equalsIgnoreCase("jar")) {
							archiveExt.setText(".jar");
							spinner.setVisibility(View.GONE);
							charsetTv.setVisibility(View.GONE);
							compressLevelTv.setVisibility(View.GONE);
							compressLevelSpn.setVisibility(View.GONE);
							passwordEt.setText("");
							InputFilter[] filter = new InputFilter[0];
							passwordEt.setFilters(filter);
							passwordEt.setVisibility(View.GONE);
							splitArchiveSizeLayout.setVisibility(View.GONE);
							splitArchiveChk.setVisibility(View.GONE);
							passwordLayout.setVisibility(View.GONE);
							showPasswordChkbx.setVisibility(View.GONE);
						} else {//7z
							archiveExt.setText(".7z");
							spinner.setVisibility(View.GONE);
							charsetTv.setVisibility(View.GONE);
							compressLevelTv.setVisibility(View.VISIBLE);
							compressLevelSpn.setVisibility(View.VISIBLE);
							compressLevelSpn.setAdapter(sevenzipAdapter);
							// Position 2 is the starting 7z level; the caller's compressLevel
							// applies only to the zip adapter.
							compressLevelSpn.setSelection(2);
							passwordEt.setText("");
							InputFilter[] filter = new InputFilter[0];
							passwordEt.setFilters(filter);
							passwordEt.setVisibility(View.VISIBLE);
							if (showSplitArchive) {
								splitArchiveChk.setVisibility(View.VISIBLE);
								splitArchiveSizeLayout.setVisibility(View.VISIBLE);
							}
							if (enablePassword) {
								passwordLayout.setVisibility(View.VISIBLE);
								showPasswordChkbx.setVisibility(View.VISIBLE);
							}
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			// Sets the extension and password filter for the initial type directly, alongside the
			// selection listener; archiveType must be non-null here.
			if (archiveType.equalsIgnoreCase("zip")) {
				archiveExt.setText(".zip");
				InputFilter[] filter = new InputFilter[1];
				filter[0] = new AsciiOnlyFilter();
				passwordEt.setFilters(filter);
			} else if (archiveType.equalsIgnoreCase("jar")) {
				archiveExt.setText(".jar");
				InputFilter[] filter = new InputFilter[0];
				passwordEt.setFilters(filter);
				passwordEt.setVisibility(View.GONE);
			} else {
				InputFilter[] filter = new InputFilter[0];
				passwordEt.setFilters(filter);
				archiveExt.setText(".7z");
			}
			typeSpinner.setVisibility(View.VISIBLE);
		} else {
			// Without a type selector the password always gets the ASCII filter, as for zip.
			typeSpinner.setVisibility(View.GONE);
			InputFilter[] filter = new InputFilter[1];
			filter[0] = new AsciiOnlyFilter();
			passwordEt.setFilters(filter);
		}

		if (showSplitArchive) {
			splitArchiveChk.setVisibility(View.VISIBLE);
		} else {
			splitArchiveChk.setVisibility(View.GONE);
		}

		if (showBackground) {
			backGroundChkbx.setChecked(true);
			backGroundChkbx.setVisibility(View.VISIBLE);
		} else {
			backGroundChkbx.setVisibility(View.GONE);
		}

		// The initial password visibility and input type follow AppSettings.getInstance().korean,
		// as in showTextInputDialog.
		if (enablePassword) {
			passwordLayout.setVisibility(View.VISIBLE);
			showPasswordChkbx.setVisibility(View.VISIBLE);
			if (AppSettings.getInstance().korean) {
				showPasswordChkbx.setChecked(true);
				passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
			} else {
				showPasswordChkbx.setChecked(false);
				passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		} else {
			passwordLayout.setVisibility(View.GONE);
			showPasswordChkbx.setVisibility(View.GONE);
		}
		// The split size and password inputs start disabled and are enabled only by their
		// checkboxes below; the show-password checkbox likewise waits for passwordChk.
		sizeEt.setEnabled(false);
		sizeUnitSpn.setEnabled(false);
		sizeUnitSpn.setClickable(false);
		passwordEt.setEnabled(false);
		// Private IME options string handed unchanged to the input method for the password field.
		passwordEt.setPrivateImeOptions("defaultInputmode=english;");
		showPasswordChkbx.setEnabled(false);
		showPasswordChkbx.setChecked(AppSettings.getInstance().korean);
		splitArchiveChk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The size field and unit spinner follow the checkbox. Their contents stay when it
				// is unchecked, but OK ignores them then.
				boolean isSel = splitArchiveChk.isChecked();
				sizeEt.setEnabled(isSel);
				sizeUnitSpn.setEnabled(isSel);
				sizeUnitSpn.setClickable(isSel);
			}
		});

		// showArchiveType is reassigned above, so it is not effectively final and cannot be
		// captured by the listeners; this copy can.
		final boolean finalShowArchiveType = showArchiveType;
		passwordChk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSel = passwordChk.isChecked();
				passwordEt.setEnabled(isSel);
				showPasswordChkbx.setEnabled(isSel);
				if (isSel) {
					if (AppSettings.getInstance().korean) {
						showPasswordChkbx.setChecked(true);
						passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
						passwordEt.setSelection(passwordEt.getText().length());
					} else {
						showPasswordChkbx.setChecked(false);
						passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						passwordEt.setSelection(passwordEt.getText().length());
					}

					// The hint toast appears only when the selected type is exactly zip, or when
					// no type selector is shown; fast-zip and 7z get no toast.
					boolean works = true;
					if (finalShowArchiveType) {
						works = "zip".equalsIgnoreCase((String) typeSpinner.getSelectedItem());
					}

					if (works) {
						ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_in_zip_permit_number_alphabet), Toast.LENGTH_SHORT);
					}
				}
			}
		});

		showPasswordChkbx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same shared setting as in showTextInputDialog; OK persists it through
				// pref_show_password_key.
				AppSettings.getInstance().korean = showPasswordChkbx.isChecked();
				if (AppSettings.getInstance().korean) {
					passwordEt.setInputType(InputType.TYPE_CLASS_TEXT);
					passwordEt.setSelection(passwordEt.getText().length());
				} else {
					passwordEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordEt.setSelection(passwordEt.getText().length());
				}
			}
		});

		// The background option can be changed only while UnZipServiceManager has an instance;
		// otherwise it is disabled in whatever state it was set to.
		if (UnZipServiceManager.getInstance() != null) {
			backGroundChkbx.setEnabled(true);
		} else {
			backGroundChkbx.setEnabled(false);
		}

		builder.setView(ll);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Runs only on API 19 exactly. When SdCardPermissionHelper reports access to
					// the target folder, a dummy file named with the current time tests
					// writability. An unwritable folder shows the KitKat error dialog and ends
					// with a null result.
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						if (dir != null) {
							if (SdCardPermissionHelper.hasAccessToPath(context, dir.getAbsolutePath())) {
								File tempCacheFile = new File(dir, "__dummy_" + System.currentTimeMillis() + ".dat");
								boolean writable = org.test.flashtest.util.lollipop.LollipopFileUtils.isFileWritable(tempCacheFile);
								if (!writable) {
									if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
										showConfirmDialogRes(context, R.string.app_name,
												R.string.error_archive_file_write_error_on_externalsdcard_kitkat, null);
									} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
										showConfirmDialogRes(context, R.string.app_name,
												R.string.error_archive_file_write_error_on_externalsdcard_lollipop, null);
									}
									// Reports null and returns before any archive setting is
									// saved.
									callback.run(null);
									return;
								}
							}
						}
					}

					// Result slots: [0] archive name, [1] charset, [2] password or empty, [3]
					// split size in bytes or empty, [4] archive type, [5] compression level, [6]
					// background flag, [7] always "false".
					String[] args = new String[8];
					args[0] = inputEt.getText().toString();
					// The selected charset entry is reduced with
					// ZipPreference.extractInsideParentheses before it is passed on and saved.
					args[1] = ZipPreference.extractInsideParentheses((String) spinner.getSelectedItem());
					args[2] = passwordChk.isChecked() ? passwordEt.getText().toString() : "";
					long splitSize = 0;
					if (splitArchiveChk.isChecked()) {
						try {
							// Sizes are multiplied as long, so 4096 MB gives 4294967296 without
							// int overflow. Unit positions other than 0 and 1 leave splitSize at
							// 0. Anything below 100 KB is refused: 50 KB is 51200 bytes, under
							// 102400, so a toast is shown and onClick returns without running the
							// callback. A non-numeric size is only logged and gives no split.
							int size = Integer.parseInt(sizeEt.getText().toString().trim());
							int unit = sizeUnitSpn.getSelectedItemPosition();
							if (unit == 0) {//KB
								splitSize = size * 1024L;
							} else if (unit == 1) {//MB
								splitSize = size * 1024L * 1024L;
							}
							if (splitSize > 0 && splitSize < 1024 * 100) {
								ToastUtil.showToastWithDuration(context, context.getString(R.string.msg_small_split_size), Toast.LENGTH_SHORT);
								return;
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
					args[3] = (splitSize > 0) ? String.valueOf(splitSize) : "";
					// With the selector shown, the choice becomes the stored default in
					// AppSettings.getInstance().customFont and pref_archive_type; without it, the
					// stored value is reused.
					if (finalShowArchiveType) {
						args[4] = (String) typeSpinner.getSelectedItem();
						AppSettings.getInstance().customFont = args[4];
						PreferenceStore.setString(context, "pref_archive_type", AppSettings.getInstance().customFont);
					} else {
						args[4] = AppSettings.getInstance().customFont;
					}

					// Branches on the stored type. Only exactly "zip" saves the charset and stores
					// position - 1 as the level in lineHeight and pref_compress_level_key; for
					// example, position 6 gives 5. Every other type maps the position through
					// sevenzip_compress_level_values into columnWidth, and a parse or index
					// failure is logged and sends "3".
					if (AppSettings.getInstance().customFont.equalsIgnoreCase("zip")) {
						AppSettings.getInstance().charset = args[1];
						PreferenceStore.getInstance().setZipEncoding(context, AppSettings.getInstance().charset);
						AppSettings.getInstance().lineHeight = compressLevelSpn.getSelectedItemPosition() - 1;
						args[5] = String.valueOf(AppSettings.getInstance().lineHeight);
						PreferenceStore.setString(context, "pref_compress_level_key", String.valueOf(AppSettings.getInstance().lineHeight));
					} else {
						try {
							Resources res = context.getResources();
							String[] levels = res.getStringArray(R.array.sevenzip_compress_level_values);
							Integer lc = Integer.parseInt(levels[compressLevelSpn.getSelectedItemPosition()]);
							AppSettings.getInstance().columnWidth = lc;
							args[5] = String.valueOf(lc);
						} catch (Exception e) {
							ErrorLogger.log(e);
							args[5] = "3";
						}
					}
					args[6] = String.valueOf(backGroundChkbx.isChecked());
					args[7] = String.valueOf(false);
					// The show-password state is persisted on OK whether or not a password was
					// entered.
					PreferenceStore.setBoolean(context, "pref_show_password_key", showPasswordChkbx.isChecked());

					callback.run(args);
				} else {
					callback.run(null);
				}
			}
		};
		builder.setPositiveButton(R.string.ok, listener);
		builder.setNegativeButton(R.string.cancel, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Sort dialog without the folder-only options; the four folder-only arguments are passed as
	 * false.
	 */
	public static void showSortDialog(Context context, String title, String orderTitle, int sortType, String[] sortListName, boolean[] useOption,
			final boolean separateDirFirst, final boolean folderNotSortAndOnTopOfFile, final boolean isAscending, final boolean useNaturalSort,

			final TaskWithExtras<Integer[]> callback) {
		showSortDialogFull(context, title, orderTitle, sortType, sortListName, useOption, separateDirFirst, folderNotSortAndOnTopOfFile, isAscending,
				useNaturalSort, false, false, false, false, callback);
	}

	/**
	 * Sort dialog built from file_browser_sort_dialog; the sort codes are listed at the switch
	 * below. The positive and negative buttons are labelled ascending and descending, so the
	 * button that closes the dialog gives the direction. The callback gets an Integer[] of 1/0
	 * flags after the code: five entries normally, eight with useFolderOnlySortOpt. Back sends
	 * null. sortListName and useOption need at least five entries.
	 */
	public static void showSortDialogFull(Context context, String title, String orderTitle, int sortType, String[] sortListName, boolean[] useOption,
			final boolean separateDirFirst, final boolean folderNotSortAndOnTopOfFile, final boolean isAscending, final boolean useNaturalSort,
			boolean useFolderOnlySortOpt, final boolean folderOnlySortOptChcked, final boolean folderSortAsc, final boolean folderUseNaturalSort,
			final TaskWithExtras<Integer[]> callback) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup alertView = (ViewGroup) inflater.inflate(R.layout.file_browser_sort_dialog, null, false);

		final CheckBox separateChck = (CheckBox) alertView.findViewById(R.id.separateChck);
		separateChck.setChecked(separateDirFirst);
		final CheckBox folderUpChk = (CheckBox) alertView.findViewById(R.id.folderUpChk);
		folderUpChk.setChecked(folderNotSortAndOnTopOfFile);
		final CheckBox naturalSortChk = (CheckBox) alertView.findViewById(R.id.naturalSortChk);
		naturalSortChk.setChecked(useNaturalSort);

		final CheckBox folderSortEnableChk = (CheckBox) alertView.findViewById(R.id.folderSortEnableChk);
		final ViewGroup folderOnlySortOptLayout = (ViewGroup) alertView.findViewById(R.id.folderOnlySortOptLayout);
		final RadioGroup sortFolderRg = (RadioGroup) alertView.findViewById(R.id.sortFolderRG);
		final RadioButton byNameFolderAscRadio = (RadioButton) alertView.findViewById(R.id.byNameFolderAscRadio);
		final RadioButton byNameFolderDescRadio = (RadioButton) alertView.findViewById(R.id.byNameFolderDescRadio);
		final CheckBox naturalFolderSortChk = (CheckBox) alertView.findViewById(R.id.naturalFolderSortChk);
		final View folderSortLayoutTopLine = alertView.findViewById(R.id.folderSortLayoutTopLine);

		// The folder-only order starts ascending; the caller's folderSortAsc is applied later only
		// when useFolderOnlySortOpt is set.
		byNameFolderAscRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.ascending) + ")");
		byNameFolderDescRadio.setText(context.getString(R.string.popup_menitem_sort_name) + "(" + context.getString(R.string.descending) + ")");
		sortFolderRg.check(byNameFolderAscRadio.getId());

		// One shared listener keeps the option checkboxes consistent with the chosen sort radio
		// and with each other. It runs for user clicks and for the performClick that restores the
		// initial sort.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View n_v) {
				if (n_v instanceof RadioButton) {
					RadioButton rbv = (RadioButton) n_v;
					// Default sort disables the separate, folder-on-top and natural options and
					// hides the folder-only section. If the radio carries a WeakReference to the
					// shown dialog, OK is clicked 300 ms later, so choosing default confirms at
					// once. The tag is set only after show(), so the initial performClick for code
					// 36 does not confirm.
					if (n_v.getId() == R.id.byDefaultRadio) {
						if (rbv.isChecked()) {
							separateChck.setEnabled(false);
							folderUpChk.setEnabled(false);
							naturalSortChk.setEnabled(false);

							if (useFolderOnlySortOpt) {
								folderSortEnableChk.setChecked(false);
								folderSortEnableChk.setVisibility(View.GONE);
								folderOnlySortOptLayout.setVisibility(View.GONE);
								folderSortLayoutTopLine.setVisibility(View.VISIBLE);
							}

							// confirm the dialog automatically
							if (rbv.getTag() != null && (rbv.getTag() instanceof WeakReference)) {
								// The tag is a weak reference, so it does not keep the dialog
								// reachable; a cleared reference skips the auto-confirm.
								WeakReference<AlertDialog> dialogRef = (WeakReference<AlertDialog>) rbv.getTag();
								if (dialogRef != null && dialogRef.get() != null) {
									final Button okButton = dialogRef.get().getButton(AlertDialog.BUTTON_POSITIVE);
									if (okButton != null) {
										okButton.postDelayed(new Runnable() {
											public void run() {
												try {
													okButton.performClick();
												} catch (Exception e) {
													ErrorLogger.log(e);
												}
											}
										}, 300);
									}
								}
							}

						}

					} else if (n_v.getId() == R.id.byTypeRadio) {
						// Type sort allows folder-on-top but not separation or natural order. The
						// folder-only checkbox reappears only if separation is already checked.
						if (rbv.isChecked()) {
							separateChck.setEnabled(false);
							folderUpChk.setEnabled(true);
							naturalSortChk.setEnabled(false);

							if (useFolderOnlySortOpt && separateChck.isChecked()) {
								folderSortEnableChk.setVisibility(View.VISIBLE);
							}

						}
					} else {

						// Name, date and size enable separation and allow folder-on-top only while
						// separation is checked. Natural order is enabled only for name.
						if (rbv.isChecked()) {
							separateChck.setEnabled(true);
							if (separateChck.isChecked()) {
								folderUpChk.setEnabled(true);

								if (useFolderOnlySortOpt && separateChck.isChecked()) {
									folderSortEnableChk.setVisibility(View.VISIBLE);
								}
							}
							if (n_v.getId() == R.id.byNameRadio) {
								naturalSortChk.setEnabled(true);
							} else {
								naturalSortChk.setEnabled(false);

							}

						}
					}
				} else if (n_v instanceof CheckBox) {
					CheckBox cbv = (CheckBox) n_v;
					// Unchecking separation also clears and disables folder-on-top and resets the
					// folder-only section, since both are enabled only with separation.
					if (cbv.getId() == R.id.separateChck) {
						if (cbv.isChecked()) {
							folderUpChk.setEnabled(true);

							if (useFolderOnlySortOpt) {
								folderSortEnableChk.setVisibility(View.VISIBLE);
							}
						} else {
							folderUpChk.setChecked(false);
							folderUpChk.setEnabled(false);

							if (useFolderOnlySortOpt) {
								folderSortEnableChk.setChecked(false);
								folderSortEnableChk.setVisibility(View.GONE);
								folderOnlySortOptLayout.setVisibility(View.GONE);
								folderSortLayoutTopLine.setVisibility(View.VISIBLE);
							}

						}
					} else if (cbv.getId() == R.id.folderSortEnableChk) {
						// The top divider line is shown only while the folder-only options are
						// hidden.
						if (cbv.isChecked()) {
							folderOnlySortOptLayout.setVisibility(View.VISIBLE);
							folderSortLayoutTopLine.setVisibility(View.GONE);

						} else {
							folderOnlySortOptLayout.setVisibility(View.GONE);
							folderSortLayoutTopLine.setVisibility(View.VISIBLE);

						}

					}
				}
			}
		};
		// The initial folder-on-top state follows the caller's separateDirFirst before any radio
		// is restored.
		separateChck.setOnClickListener(onClickListener);
		if (separateChck.isChecked()) {
			folderUpChk.setEnabled(true);
		} else {
			folderUpChk.setEnabled(false);
		}

		folderSortEnableChk.setOnClickListener(onClickListener);

		final RadioGroup sortRadioGroup = (RadioGroup) alertView.findViewById(R.id.sortRG);
		final RadioButton byDefaultRadio = (RadioButton) alertView.findViewById(R.id.byDefaultRadio);
		byDefaultRadio.setText(sortListName[0]);
		byDefaultRadio.setOnClickListener(onClickListener);
		// useOption[i] false hides radio i; its label still comes from sortListName[i].
		if (!useOption[0]) {
			byDefaultRadio.setVisibility(View.GONE);
		}

		final RadioButton byNameRadio = (RadioButton) alertView.findViewById(R.id.byNameRadio);
		byNameRadio.setText(sortListName[1]);
		byNameRadio.setOnClickListener(onClickListener);
		if (!useOption[1]) {
			byNameRadio.setVisibility(View.GONE);
		}
		final RadioButton byDateRadio = (RadioButton) alertView.findViewById(R.id.byDateRadio);
		byDateRadio.setText(sortListName[2]);
		byDateRadio.setOnClickListener(onClickListener);
		if (!useOption[2]) {
			byDateRadio.setVisibility(View.GONE);
		}
		final RadioButton bySizeRadio = (RadioButton) alertView.findViewById(R.id.bySizeRadio);
		bySizeRadio.setText(sortListName[3]);
		bySizeRadio.setOnClickListener(onClickListener);
		if (!useOption[3]) {
			bySizeRadio.setVisibility(View.GONE);
		}
		final RadioButton byTypeRadio = (RadioButton) alertView.findViewById(R.id.byTypeRadio);
		byTypeRadio.setText(sortListName[4]);
		byTypeRadio.setOnClickListener(onClickListener);
		if (!useOption[4]) {
			byTypeRadio.setVisibility(View.GONE);
		}

		String ascendingOrder;
		if (isAscending) {
			ascendingOrder = context.getString(R.string.ascending);
		} else {
			ascendingOrder = context.getString(R.string.descending);
		}
		// 32 name, 33 date, 34 size, 35 type, 36 default
		switch (sortType) {
		// The current option's label gets the direction in parentheses; for example, "Name" with
		// "Ascending" gives "Name(Ascending)". performClick then checks the radio and runs the
		// shared listener to set the option states. Any other code leaves every radio unchecked.
		case 32:
			byNameRadio.setText(sortListName[1] + "(" + ascendingOrder + ")");
			byNameRadio.performClick();
			break;
		case 33:
			byDateRadio.setText(sortListName[2] + "(" + ascendingOrder + ")");
			byDateRadio.performClick();
			break;
		case 34:
			bySizeRadio.setText(sortListName[3] + "(" + ascendingOrder + ")");
			bySizeRadio.performClick();
			break;
		case 35:
			byTypeRadio.setText(sortListName[4] + "(" + ascendingOrder + ")");
			byTypeRadio.performClick();
			break;
		case 36:
			byDefaultRadio.performClick();
			break;
		default:
			break;
		}

		if (useFolderOnlySortOpt) {
			// sort mode 36은 default이므로 비활성화해준다.
			boolean bDefaultMode = (sortType != 36);
			// bDefaultMode is true for every code except 36. Only then can the folder-only
			// checkbox show and restore folderOnlySortOptChcked.
			folderSortEnableChk.setVisibility(bDefaultMode ? View.VISIBLE : View.GONE);

			// default 가 아닌 경우에만 노출
			if (bDefaultMode) {
				if (folderOnlySortOptChcked) {
					folderSortEnableChk.setChecked(true);
					folderOnlySortOptLayout.setVisibility(View.VISIBLE);
					folderSortLayoutTopLine.setVisibility(View.GONE);
				} else {
					folderSortEnableChk.setChecked(false);
					folderOnlySortOptLayout.setVisibility(View.GONE);
					folderSortLayoutTopLine.setVisibility(View.VISIBLE);
				}
			} else {
				folderSortEnableChk.setChecked(false);
				folderOnlySortOptLayout.setVisibility(View.GONE);
				folderSortLayoutTopLine.setVisibility(View.VISIBLE);
			}

			naturalFolderSortChk.setChecked(folderUseNaturalSort);
			if (folderSortAsc) {
				sortFolderRg.check(byNameFolderAscRadio.getId());
			} else {
				sortFolderRg.check(byNameFolderDescRadio.getId());
			}
		} else {
			folderSortEnableChk.setVisibility(View.GONE);
			folderOnlySortOptLayout.setVisibility(View.GONE);
			folderSortLayoutTopLine.setVisibility(View.VISIBLE);
		}

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
		builder.setTitle(title);
		builder.setView(alertView);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int sortType = 0;
				boolean separateDir = separateChck.isChecked();
				boolean folderNotSortAndOnTopOfFile = folderUpChk.isChecked();
				boolean useNaturalSort = naturalSortChk.isChecked();
				// The folder-only flag counts only while its checkbox is visible, so a checked but
				// hidden box reports 0.
				boolean folderOnlySortOptChcked = folderSortEnableChk.getVisibility() == View.VISIBLE && folderSortEnableChk.isChecked();
				boolean folderSortAsc = sortFolderRg.getCheckedRadioButtonId() == byNameFolderAscRadio.getId();
				boolean folderUseNaturalSort = naturalFolderSortChk.isChecked();

				// Maps the checked radio back to its code; with nothing checked, sortType stays 0.
				switch (sortRadioGroup.getCheckedRadioButtonId()) {
				case R.id.byNameRadio:
					sortType = 32;
					break;
				case R.id.byDateRadio:
					sortType = 33;
					break;
				case R.id.bySizeRadio:
					sortType = 34;
					break;
				case R.id.byTypeRadio:
					sortType = 35;
					break;
				case R.id.byDefaultRadio:
					sortType = 36;
					break;
				default:
					break;
				}
				// Element 1 is 1 for the ascending (positive) button and 0 for descending. The
				// other entries are the option flags as 1 or 0; for example, name ascending with
				// only separation checked gives {32, 1, 1, 0, 0}.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (useFolderOnlySortOpt) {
						callback.run(new Integer[] { sortType, 1, separateDir ? 1 : 0, folderNotSortAndOnTopOfFile ? 1 : 0, useNaturalSort ? 1 : 0,
								folderOnlySortOptChcked ? 1 : 0, folderSortAsc ? 1 : 0, folderUseNaturalSort ? 1 : 0 });
					} else {
						callback.run(new Integer[] { sortType, 1, separateDir ? 1 : 0, folderNotSortAndOnTopOfFile ? 1 : 0, useNaturalSort ? 1 : 0 });
					}
				} else {
					if (useFolderOnlySortOpt) {
						callback.run(new Integer[] { sortType, 0, separateDir ? 1 : 0, folderNotSortAndOnTopOfFile ? 1 : 0, useNaturalSort ? 1 : 0,
								folderOnlySortOptChcked ? 1 : 0, folderSortAsc ? 1 : 0, folderUseNaturalSort ? 1 : 0 });
					} else {
						callback.run(new Integer[] { sortType, 0, separateDir ? 1 : 0, folderNotSortAndOnTopOfFile ? 1 : 0, useNaturalSort ? 1 : 0 });
					}
				}
			}
		};
		builder.setPositiveButton(R.string.ascending, listener);
		builder.setNegativeButton(R.string.descending, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.run(null);
			}
		});
		int iconId = DialogHelper.getInfoIcon(0);
		builder.setIcon(ThemeUtils.isLightTheme(context) ? DialogHelper.getInfoIcon(2) : iconId);

		AlertDialog dialog = builder.create();
		dialog.show();

		// Attached after show() so that getButton can find the OK button; this is what makes the
		// default radio's auto-confirm work.
		byDefaultRadio.setTag(new WeakReference<AlertDialog>(dialog));

	}

	/**
	 * Single-choice list with def preselected. Tapping an item sends its index and closes the
	 * dialog at once, and Cancel closes it without a callback. A null or empty title is not set.
	 */
	public static void showSingleChoiceDialog(Context context, CharSequence title, String[] items, int def, final TaskWithExtras<Integer> callback) {
		RoundCornerAlertDialogBuilder b = new RoundCornerAlertDialogBuilder(context);
		if (title != null && title.length() != 0) {
			b.setTitle(title);
		}
		b.setNegativeButton(R.string.cancel, null);

		b.setSingleChoiceItems(items, def, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.run(which);
				// cancel() also fires a cancel listener if one is set; none is set here.
				dialog.cancel();
			}
		});
		b.show();
	}

	/**
	 * Callers in this class pass 2 for light themes, which returns the gray drawable, and 0
	 * otherwise, which returns the platform info icon. Any value of 2 or more counts as light.
	 */
	public static int getInfoIcon(int api) {
		if (api >= 2) {
			return R.drawable.ic_dialog_info_gray;
		} else {
			return android.R.drawable.ic_dialog_info;
		}
	}

	/**
	 * Same threshold as getInfoIcon, for the alert icon; showConfirmDialogRes passes 2 or 0 by
	 * theme.
	 */
	public static int getAlertIcon(int api) {
		if (api >= 2) {
			return R.drawable.ic_dialog_alert_gray;
		} else {
			return android.R.drawable.ic_dialog_alert;
		}
	}

	/**
	 * Values of 2 or more select the black 72 px phone drawable, and lower values the white one.
	 */
	public static int getPhoneIcon72(int api) {
		if (api >= 2) {
			return R.drawable.ic_phone_android_black_24dp_72;
		} else {
			return R.drawable.ic_phone_android_white_24dp_72;
		}
	}

	/**
	 * Same threshold for the 48 px phone drawable: black at 2 or above, white below.
	 */
	public static int getPhoneIcon48(int api) {
		if (api >= 2) {
			return R.drawable.ic_phone_android_black_24dp_48px;
		} else {
			return R.drawable.ic_phone_android_white_24dp_48px;
		}
	}

	/**
	 * Same threshold for the SD storage drawable: black at 2 or above, white below.
	 */
	public static int getSdStorageIcon(int api) {
		if (api >= 2) {
			return R.drawable.ic_sd_storage_black_24dp;
		} else {
			return R.drawable.ic_sd_storage_white_24dp;
		}
	}

	/**
	 * Same threshold for the 48 px SD storage drawable.
	 */
	public static int getSdStorageIcon48(int api) {
		if (api >= 2) {
			return R.drawable.ic_sd_storage_black_24dp_48px;
		} else {
			return R.drawable.ic_sd_storage_white_24dp_48px;
		}
	}

	/**
	 * Same threshold for the data usage drawable: black at 2 or above, white below.
	 */
	public static int getDataUsageIcon(int api) {
		if (api >= 2) {
			return R.drawable.ic_data_usage_black_24dp;
		} else {
			return R.drawable.ic_data_usage_white_24dp;
		}
	}

	/**
	 * Same threshold for the USB drawable: black at 2 or above, white below.
	 */
	public static int getUsbIcon(int api) {
		if (api >= 2) {
			return R.drawable.ic_usb_black_24dp;
		} else {
			return R.drawable.ic_usb_white_24dp;
		}
	}

	/**
	 * Values of 2 or more select the _light variant of the new-folder drawable, and lower values
	 * the plain one.
	 */
	public static int getNewFolderIcon(int api) {
		if (api >= 2) {
			return R.drawable.new_file_copy_folder_white_64_light;
		} else {
			return R.drawable.new_file_copy_folder_white_64;
		}
	}

	/**
	 * Same threshold for the search drawable: black at 2 or above, white below.
	 */
	public static int getSearchIcon(int api) {
		if (api >= 2) {
			return R.drawable.new_file_copy_search_black_32;
		} else {
			return R.drawable.new_file_copy_search_white_32;
		}
	}

	/**
	 * Values of 2 or more select the gray filter-cancel drawable, and lower values the plain one.
	 */
	public static int getFilterCancelIcon(int api) {
		if (api >= 2) {
			return R.drawable.new_file_copy_filter_cancel_gray_32;
		} else {
			return R.drawable.new_file_copy_filter_cancel_32;
		}
	}

	/**
	 * Values of 2 or more select the gray filter drawable, and lower values the plain one.
	 */
	public static int getFilterIcon(int api) {
		if (api >= 2) {
			return R.drawable.new_file_copy_filter_gray_32;
		} else {
			return R.drawable.new_file_copy_filter_32;
		}
	}

}
