/*
 * Lists the apps that hold preferred (default) activities, one row per package, each with a button
 * that opens that app's details screen. Each onResume cancels any running LoadPreferredAppsTask
 * and starts a new one. The task queries the package manager off the UI thread, groups the
 * returned filters by package name in a TreeMap so rows come out ordered by package name, and on
 * the UI thread swaps the new list into apps and refreshes AppListAdapter2. A help button shows a
 * HelpView overlay anchored to itself.
 */
package org.sellatec.appmgr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import org.sellatec.appmgr.a.AppInfo;
import org.dalvero.zippertools.R;
import org.test.flashtest.tutorial.OutsideTouchListener;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ViewUtil;

public class DefaultSetAppList extends Activity implements OnClickListener {

	private LoadPreferredAppsTask loadTask;

	/**
	 * Read by the adapter; a load replaces it with a fresh list instead of editing it, so the
	 * adapter never sees a list that is still being built.
	 */
	private ArrayList<AppInfo> apps;
	private ListView appListView;
	private AppListAdapter2 adapter;
	private AppResolver defaultAppHelper;

	private HelpView clearHelpDialog;
	private ImageButton clearHelpButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content is set; this enables the title-bar
		// spinner that the load task turns on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.defaultapp_set_list);

		defaultAppHelper = new AppResolver(this);

		initViews();

		setupList();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Cancelling the previous load keeps its results from replacing apps, so only the newest
		// load reaches the list.
		if (loadTask != null) {
			loadTask.cancelLoad();
		}
		loadTask = new LoadPreferredAppsTask();
		loadTask.startTask((Void) null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancelLoad();
		}
	}

	private void initViews() {
		appListView = (ListView) findViewById(R.id.appListView);
		clearHelpButton = (ImageButton) findViewById(R.id.clearHelpBtn);

		clearHelpButton.setOnClickListener(this);
	}

	private void setupList() {
		apps = new ArrayList<AppInfo>();
		adapter = new AppListAdapter2(this);
		appListView.setAdapter(adapter);
		appListView.setDrawSelectorOnTop(true);
		ViewUtil.setListSelector(appListView, this);
	}

	@Override
	public void onClick(View v) {
		if (clearHelpButton.equals(v)) {
			// Any overlay already shown is dismissed first, so repeated taps do not stack
			// overlays.
			if (clearHelpDialog != null) {
				clearHelpDialog.dismiss();
			}
			clearHelpDialog = new HelpView(this);
			clearHelpDialog.setBackgroundImage(R.drawable.defapp_help_clear);
			// The listener does nothing, so touches outside the overlay are ignored here.
			clearHelpDialog.setOutsideTouchListener(new OutsideTouchListener() {

				@Override
				public void onOutsideTouch() {
				}
			});
			clearHelpDialog.showOn(clearHelpButton);
		}
	}

	class AppListAdapter2 extends BaseAdapter implements OnClickListener {
		private Context context;
		private LayoutInflater inflater;

		public AppListAdapter2(Context context) {
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, which getView and onClick treat as no row.
			return (position >= 0 && position < apps.size()) ? apps.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;
			// Recycled rows keep their views in an AppViewHolder stored as the row's tag, avoiding
			// repeated findViewById calls.
			if (convertView == null) {
				holder = new AppViewHolder();
				convertView = inflater.inflate(R.layout.defaultapp_set_item, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.appIconIv);
				holder.name = (TextView) convertView.findViewById(R.id.appNameTv);
				holder.clearButton = (Button) convertView.findViewById(R.id.clearButton);
				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}

			AppInfo appInfo = (AppInfo) getItem(position);
			if (appInfo != null) {
				holder.icon.setImageBitmap(appInfo.icon);
				holder.name.setText(appInfo.label);
				holder.clearButton.setOnClickListener(this);
				// The row position travels in the button's tag; onClick reads it back to find the
				// app.
				holder.clearButton.setTag(Integer.valueOf(position));
			} else {
				// With a null tag, a later click returns early in onClick.
				holder.clearButton.setOnClickListener(null);
				holder.clearButton.setTag(null);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag == null) {
				return;
			}
			if (tag instanceof Integer) {
				Integer position = (Integer) tag;
				// The app is looked up by position at click time, so if apps was replaced after
				// the row was bound, this can be a different app or null.
				AppInfo appInfo = (AppInfo) adapter.getItem(position);
				if (appInfo != null) {
					try {
						// When createAppDetailsIntent returns null, no activity is started.
						Intent intent = defaultAppHelper.createAppDetailsIntent(appInfo.packageName);
						if (intent != null) {
							startActivity(intent);
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			}
		}
	}

	class AppViewHolder {
		public ImageView icon;
		public TextView name;
		public Button clearButton;
	}

	class LoadPreferredAppsTask extends CommonTask<Void, Void, Void> {
		/** Set when the load is stopped. */
		private boolean cancelled = false;
		/** Temporary task-local list of results. */
		private ArrayList<AppInfo> results;

		/** Create a new task to load the apps set as preferred activities. */
		public LoadPreferredAppsTask() {
		}

		/** Stops the load. */
		public void cancelLoad() {
			// Sets the task's own flag as well as cancelling it, because doInBackground checks the
			// flag before and after the query.
			cancelled = true;
			cancel(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A load stopped before it ran skips the package query entirely.
			if (cancelled) {
				cancel(true);
			} else {
				results = new ArrayList<>();
				ArrayList<IntentFilter> intents = new ArrayList<>();
				ArrayList<ComponentName> preferredActivities = new ArrayList<>();

				// Fills two parallel lists, so intents.get(i) is the filter for
				// preferredActivities.get(i); the null package name asks for entries from all
				// packages.
				getPackageManager().getPreferredActivities(intents, preferredActivities, null);

				TreeMap<String, AppInfo> omap = new TreeMap<>();

				try {
					int size = preferredActivities.size();
					int i;
					ComponentName componentName;
					IntentFilter oldIntentFilter;
					for (i = 0; i < size; i++) {
						componentName = preferredActivities.get(i);
						oldIntentFilter = intents.get(i);
						String packageName = componentName.getPackageName();
						// For example, two entries from the same package make one AppInfo that
						// holds both filters, so that package appears in one row.
						AppInfo appInfo = omap.get(packageName);
						if (appInfo == null) {
							appInfo = new AppInfo();
							appInfo.loadInfo(defaultAppHelper, DefaultSetAppList.this, packageName);
							appInfo.addIntentFilter(oldIntentFilter);
							omap.put(packageName, appInfo);
						} else {
							appInfo.addIntentFilter(oldIntentFilter);
						}
					}
				} catch (Exception e) {
					// An exception mid-loop is logged, and the entries gathered before it are
					// still shown.
					ErrorLogger.log(e);
				}

				Collection<AppInfo> values = omap.values();

				results.addAll(values);

				// Checked again after the query, so a cancel that came while it was running still
				// marks the task cancelled.
				if (cancelled) {
					cancel(true);
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoaded(result);
		}

		/**
		 * Called on the UI thread when the list of preferred apps is done loading.
		 * @param result unused.
		 */
		protected void onLoaded(Void result) {
			// Nothing is updated once the activity is finishing.
			if (isFinishing()) {
				return;
			}
			setProgressBarIndeterminateVisibility(false);
			// Both the task's own flag and the framework's cancel state must be clear before the
			// new list is shown.
			if (!cancelled && !isCancelled()) {
				apps = results;
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the helper's locale setting to this activity again after a configuration change.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}
}
