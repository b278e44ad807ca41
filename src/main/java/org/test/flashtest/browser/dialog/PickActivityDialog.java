/*
 * Lists the activities that can handle a given intent, each with its icon and label, in a dialog
 * with a search box that filters the list. `show()` queries the package manager, builds
 * `ActivityItem` entries, shows the dialog and then calls `setupListeners()` to connect the list
 * and search box to the adapter. Tapping a row passes [package name, class name] to the callback,
 * while cancelling passes nothing. `reset()` drops the callback and adapter afterwards. If the
 * query fails or yields no usable entry, no dialog appears and the callback is never called.
 */
package org.test.flashtest.browser.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class PickActivityDialog {
	private static final String TAG = PickActivityDialog.class.getSimpleName();

	private TaskWithExtras<String[]> resultCallback;//result string array is consisted of [package name, class name]
	private SearchView searchView;
	private ListView listView;
	private PickActivityForIntentAdapter adapter;

	public void show(final Context context, Intent i, TaskWithExtras<String[]> callback)
	{
		resultCallback = callback;
		
		ArrayList<ActivityItem> tempItemList = new ArrayList<PickActivityDialog.ActivityItem>();

		//get available activities
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> availables = null;
		try
		{
			// `MATCH_DEFAULT_ONLY` keeps only activities that accept `CATEGORY_DEFAULT`, the ones
			// a plain `startActivity` could launch.
			availables = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
			// The error message is toasted only when it is non-empty and the code runs on the main
			// looper, since a toast needs a UI thread.
			if (StringUtils.isNotEmpty(e.getMessage()) && Looper.myLooper() == Looper.getMainLooper())
			{
				ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
			}
			availables = null;
		}

		if (availables != null)
		{
			ApplicationInfo appInfo;
			String appLabel;
			BitmapDrawable appIcon;

			// Each entry has its own try block, so one bad entry is skipped without losing the
			// rest.
			for (int p = 0; p < availables.size(); p++)
			{
				try
				{
					ResolveInfo ri = availables.get(p);

					appInfo = ri.activityInfo.applicationInfo;
					appLabel = ri.loadLabel(pm).toString();
					appIcon = null;
					try
					{
						Drawable draw = ri.loadIcon(pm);
						if (draw instanceof BitmapDrawable)
						{
							appIcon = (BitmapDrawable)draw;
						}
						// Non-bitmap drawables are rasterized at their intrinsic size into an
						// ARGB_8888 bitmap; a drawable without an intrinsic size makes
						// `createBitmap` throw, and the outer catch skips that entry.
						if (appIcon == null)
						{
							Bitmap bm = Bitmap.createBitmap(draw.getIntrinsicWidth(), draw.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bm);
							draw.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							draw.draw(canvas);
							appIcon = new BitmapDrawable(bm);
						}
						// Entries with an empty label are left out of the list.
						if (StringUtils.isNotEmpty(appLabel) && appIcon != null)
						{
							tempItemList.add(new ActivityItem(appIcon, appLabel, ri.activityInfo.packageName, ri.activityInfo.name));
						}
					}
					catch (OutOfMemoryError e)
					{
						ErrorLogger.log(e);
					}
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
			}

			if (tempItemList.size() > 0)
			{
				View chooserView = LayoutInflater.from(context).inflate(R.layout.pick_activities_dialog_title, null);
				View pickActivityView = LayoutInflater.from(context).inflate(R.layout.pick_activities_dialog, null);
				((TextView)chooserView.findViewById(R.id.titleTv)).setText(R.string.select_app);

				searchView = (SearchView)chooserView.findViewById(R.id.searchView);

				RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(context);
				builder.setCustomTitle(chooserView);
				builder.setView(pickActivityView);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						reset();
					}
				});
				builder.setCancelable(true);
				// back key first collapses an expanded search box, then cancels the dialog
				builder.setOnKeyListener(new AlertDialog.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
					{
						// Only a completed, uncanceled key-up is handled, and it is consumed, so a
						// single back press does exactly one thing.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
						{
							if (!searchView.isIconified())
							{
								searchView.setIconified(true);
							}
							else
							{
								dialog.cancel();
							}
							return true;
						}
						return false;
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();

				listView = (ListView)pickActivityView.findViewById(R.id.listview);

				adapter = new PickActivityForIntentAdapter(context, listView, tempItemList);

				// This must run after `listView`, `adapter` and `searchView` are assigned above,
				// because the listeners read those fields.
				setupListeners(context, dialog);
			}
		}
	}

	private void setupListeners(final Context context, final AlertDialog dialog)
	{
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (adapter != null)
				{
					ActivityItem item = (ActivityItem)adapter.getItem(position);
					if (item != null && resultCallback != null)
					{
						// The array order is package name first, then class name, as the
						// callback's users expect.
						resultCallback.run(new String[]{item.packageName, item.className});
					}
				}
				// A dismiss does not trigger the cancel listener, so the reset has to happen here
				// as well.
				reset();
				dialog.dismiss();
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose()
			{
				// Closing the search box clears the filter with an empty string.
				adapter.setFilter("");
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false leaves submit handling to the SearchView; filtering already
				// happens as the text changes.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// The query is lowercased before it is handed to the adapter's filter.
				newText = newText.toLowerCase();
				adapter.setFilter(newText);
				return true;
			}
		});
	}

	/**
	 * After this, item clicks no longer report anything, because the click handler checks
	 * `adapter` and `resultCallback` for null.
	 */
	private void reset()
	{
		resultCallback = null;
		adapter = null;
	}

	/**
	 * Holds one row: the rasterized icon, the label and the component names returned on selection.
	 */
	class ActivityItem {
		BitmapDrawable icon;
		String label;
		String packageName;
		String className;

		public ActivityItem(BitmapDrawable i, String l, String p, String s) {
			icon = i;
			label = l;
			packageName = p;
			className = s;
		}
	}
}
