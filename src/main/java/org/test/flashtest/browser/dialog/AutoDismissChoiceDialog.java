/*
 * Shows a single-choice list dialog whose progress bar advances once a second, and reports the
 * preselected index to the callback if the user does nothing before it fills. A tap reports the
 * chosen index, cancelling reports null, and the timer reports `selectedIndex` once `progress`
 * exceeds `maxProgress`. `release()` then clears the shared fields and sets `cancelled`, which
 * also stops the timer tick. Callers go through `create()`, which fills the fields before calling
 * `show()`.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.d.DrawableImageSpan;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class AutoDismissChoiceDialog {
	public String title;
	public String[] items;
	public int[] badgeResIds;
	public int selectedIndex = -1;

	private AlertDialog dialog;
	private ProgressBar progressBar;
	/**
	 * With the timer's one-second period, progress reaches 1 at about one second, 2 at two seconds
	 * and 3 at three seconds; 3 > 2 triggers the automatic choice, so the dialog lives about three
	 * seconds.
	 */
	private final int maxProgress = 2;
	private int progress = 0;
	private Timer timer;
	private boolean cancelled = false;
	private Activity activity;
	private TaskWithExtras<Integer> callback;

	public AutoDismissChoiceDialog(Activity activity) {
		this.activity = activity;
	}

	public void show()
	{
		// Nothing is built or shown for a missing or finishing activity, so no callback ever runs
		// in that case.
		if (activity != null && !activity.isFinishing())
		{
			RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(activity);
			if (StringUtils.isNotEmpty(title))
			{
				builder.setTitle(title);
			}
			CharSequence[] dialogItems = items;
			try
			{
				// Badges are used only when there is exactly one resource id per item; otherwise
				// the plain strings are listed.
				if (badgeResIds != null && badgeResIds.length == items.length)
				{
					dialogItems = new CharSequence[badgeResIds.length];
					for (int i = 0; i < badgeResIds.length; i++)
					{
						// The two leading spaces give the icon a character to replace and leave
						// one space between icon and text.
						SpannableString span = new SpannableString("  "+items[i]);
						AbsoluteSizeSpan labelSizeSpan = new AbsoluteSizeSpan((int)DisplayUtil.dipToPx(15.0F));
						span.setSpan(labelSizeSpan, 0, span.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
						int resId = badgeResIds[i];
						if (resId > 0)
						{
							// The image covers only index 0 to 1, the first space; ids of zero or
							// below leave that item without an icon.
							span.setSpan(new DrawableImageSpan(activity, resId), 0, ("  ".length() - 1), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						}
						dialogItems[i] = span;
					}
				}
			}
			catch (OutOfMemoryError e)
			{
				ErrorLogger.log(e);
				// Any failure while building spans, including running out of memory, falls back to
				// the unstyled item strings.
				dialogItems = items;
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
				dialogItems = items;
			}
			builder.setSingleChoiceItems(dialogItems, selectedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						callback.run(which);
						dialog.dismiss();
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
					// `release()` guards itself with `cancelled`, so running it here and again
					// from the dismiss listener is harmless.
					release();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					try
					{
						// Cancelling reports null, so callbacks must accept a null index.
						callback.run(null);
						dialog.dismiss();
					}
					catch (Exception e)
					{
						ErrorLogger.log(e);
					}
					release();
				}
			});

			progress = 0;
			progressBar = (ProgressBar)LayoutInflater.from(activity).inflate(R.layout.select_auto_alertdialog, null);
			progressBar.setMax(maxProgress);
			progressBar.setProgress(progress);
			builder.setView(progressBar);

			dialog = builder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					release();
				}
			});
			dialog.show();

			// advance the progress every second; when it runs out, the preselected item is chosen
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run()
				{
					// The tick is posted to the UI handler so that `progress` and the views are
					// touched only on the main thread.
					ImageViewerApp.instance.uiHandler.post(new Runnable() {
						@Override
						public void run()
						{
							progress++;
							if (progressBar != null)
							{
								progressBar.setProgress(progress);
							}
							// The timer stops once `release()` has run (`cancelled` true,
							// `progressBar` null) or the count has run out; only the run-out case
							// picks the preselected item.
							if (cancelled || progressBar == null || progress > maxProgress)
							{
								timer.cancel();
								try
								{
									if (progress > maxProgress && dialog != null)
									{
										dialog.dismiss();
										if (callback != null)
										{
											callback.run(selectedIndex);
										}
									}
								}
								catch (Exception e)
								{
									ErrorLogger.log(e);
								}
							}
						}
					});
				}
			}, 1000, 1000);
		}
	}

	/**
	 * Idempotent cleanup: the first call cancels the timer and drops every reference, and later
	 * calls do nothing.
	 */
	private void release()
	{
		if (!cancelled)
		{
			if (timer != null)
			{
				timer.cancel();
			}
			progressBar = null;
			cancelled = true;
			title = null;
			items = null;
			badgeResIds = null;
			callback = null;
			dialog = null;
		}
	}

	public static AutoDismissChoiceDialog create(Activity activity, String title, String[] items, int[] badgeResIds
				, int selectedIndex, TaskWithExtras<Integer> callback)
	{
		AutoDismissChoiceDialog alertDialog = new AutoDismissChoiceDialog(activity);
		alertDialog.callback = callback;
		alertDialog.title = title;
		alertDialog.items = items;
		alertDialog.badgeResIds = badgeResIds;
		alertDialog.selectedIndex = selectedIndex;
		try
		{
			alertDialog.show();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			// A null return tells the caller the dialog could not be shown.
			alertDialog = null;
		}
		return alertDialog;
	}
}
