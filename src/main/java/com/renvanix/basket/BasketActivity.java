/*
 * Lets the user build a list of files grouped under image, audio, video, APK and other-file
 * headers, and saves that list to the default shared preferences. LoadTask reads five "||"-joined
 * preference strings on a background task into the shared items list, then attaches a
 * BasketAdapter over that same list. New picks come from pick activities through onActivityResult,
 * or from the file browser dialog, and both go through addFiles, which queues them until the
 * adapter exists. The OK button starts a background task that writes items back into the same five
 * keys and then finishes the activity.
 */
package com.renvanix.basket;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanix.album.CustomGalleryActivity;
import com.renvanix.apk.CustomApkActivity;
import com.renvanix.audio.CustomAudioActivity;
import com.renvanix.util.text.StringSplitter;
import com.renvanix.video.CustomVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.nornevio.model.FtpFileInfo;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.dialog.SelectFileBrowserDialog;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileIntentHelper;

public class BasketActivity extends AppCompatActivity implements View.OnClickListener {

	private Toolbar toolbar;
	private ListView listView;
	private Spinner mediaSpinner;
	private Button okButton;
	private Button closeButton;
	private View loadingBar;

	/**
	 * Background load started from onCreate; onPause cancels it only when the activity is
	 * finishing.
	 */
	private LoadTask loader;
	/**
	 * Save task created on the first OK press; a later press while it exists just finishes the
	 * activity.
	 */
	private CommonTask<Integer, Void, Void> task;
	/**
	 * Start folder for the file browser dialog, replaced by the last browsed folder after each
	 * pick that selects something.
	 */
	private String currentDir;

	/**
	 * Category codes stored in each BasketItem. The keys arrays in LoadTask and in the save task
	 * list their preference keys in this same order, so the three must stay in step.
	 */
	private final int INDEX_IMAGE = 0;
	private final int INDEX_AUDIO = 1;
	private final int INDEX_VIDEO = 2;
	private final int INDEX_APK = 3;
	private final int INDEX_FILE = 4;

	/**
	 * View types returned by getItemViewType. ListView needs them in 0 to getViewTypeCount()-1,
	 * which fits the values 0 and 1 with a count of 2.
	 */
	private final int TYPE_HEADER = 0;
	private final int TYPE_ROW = 1;

	/**
	 * One list shared by three users: LoadTask fills it in the background, the adapter shows this
	 * same instance, and the save task reads it.
	 */
	private List<BasketItem> items = null;

	// Files picked before LoadTask has set the adapter, added once it has.
	private final List<Integer> pendingCodes = new ArrayList<Integer>();
	private final List<String[]> pendingFiles = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_basketlist);

		initViews();

		startLoading();

		// Initial start folder for the file browser dialog.
		currentDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	private void initViews() {

		toolbar = (Toolbar) findViewById(R.id.toolBar);

		toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.listView);
		okButton = (Button) findViewById(R.id.btnOK);
		closeButton = (Button) findViewById(R.id.btnClose);
		mediaSpinner = (Spinner) findViewById(R.id.selectMediaSpinner);

		loadingBar = findViewById(R.id.loadingBar);

		closeButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		mediaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 matches no case, so it acts as a resting entry. Each case sets the
				// spinner back to 0 so that picking the same entry again fires this listener
				// again.
				if (position >= 0) {
					switch (position) {
					case 1: {
						// Request codes 1 to 4 come back in onActivityResult, and addFiles maps
						// them to the image, audio, video and APK categories.
						Intent intent = new Intent(BasketActivity.this, CustomGalleryActivity.class);
						startActivityForResult(intent, 1);
						mediaSpinner.setSelection(0);
						break;
					}
					case 2: {
						Intent intent = new Intent(BasketActivity.this, CustomAudioActivity.class);
						startActivityForResult(intent, 2);
						mediaSpinner.setSelection(0);
						break;
					}
					case 3: {
						Intent intent = new Intent(BasketActivity.this, CustomVideoActivity.class);
						startActivityForResult(intent, 3);
						mediaSpinner.setSelection(0);
						break;
					}
					case 4: {
						Intent intent = new Intent(BasketActivity.this, CustomApkActivity.class);
						startActivityForResult(intent, 4);
						mediaSpinner.setSelection(0);
						break;
					}
					case 5: {
						SelectFileBrowserDialog.showWithOptions(BasketActivity.this, getString(R.string.msg_select_file), currentDir,
								14,
								new File("/"), false, new Callback2<FtpFileInfo[], String>() {
							@Override
							public void accept(final FtpFileInfo[] choises, String nowpath) {
								if (choises != null) {
									if (ActivityUtils.isInvalid(BasketActivity.this))
										return;
									if (choises.length < 1) {
										ToastUtil.showToastWithDuration(BasketActivity.this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
									} else {
										if (StringUtils.isNotEmpty(nowpath))
											currentDir = nowpath;
										ArrayList<String> als = new ArrayList<String>();
										for (int i = 0; i < choises.length; i++) {
											File f = new File(choises[i].getPath());
											// Only existing regular files are kept. Folders in the
											// choice are skipped, and if nothing is left no rows
											// are added.
											if (f.isFile() && f.exists()) {
												als.add(f.getAbsolutePath());
											}
										}

										if (als.size() > 0) {
											String[] files = als.toArray(new String[0]);
											// Code 5 maps to the other-files category in addFiles,
											// the same as a pick result with request code 5.
											addFiles(5, files);
										}
									}
								}
							}
						});
						mediaSpinner.setSelection(0);
						break;
					}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private void startLoading() {
		loadingBar.setVisibility(View.VISIBLE);
		TextView tvLoading = (TextView) loadingBar.findViewById(R.id.common_loadingbar_txt_loading);
		tvLoading.setText(R.string.loading);

		// A fresh list for each load; LoadTask appends the headers and rows to it.
		items = new ArrayList<BasketItem>();

		loader = new LoadTask();
		loader.startTask((Void) null);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancelling only when leaving for good means a pause for a pick activity does not stop
		// the load.
		if (isFinishing()) {
			loadingBar.setVisibility(View.GONE);
			if (loader != null)
				loader.cancelLoad();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The save loops check isCancelled between keys and skip apply once cancelled, so backing
		// out during a save stores nothing.
		if (task != null)
			task.cancel(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wt_file_selector_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.menu_delete);
		if (mi != null)
			mi.setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_select_all:
			// All three menu actions are ignored until LoadTask has attached the adapter.
			if (getListAdapter() != null)
				((BasketAdapter) getListAdapter()).selectAll();
			break;
		case R.id.menu_deselect_all:
			if (getListAdapter() != null)
				((BasketAdapter) getListAdapter()).deselectAll();
			break;
		case R.id.menu_delete:
			if (getListAdapter() != null)
				((BasketAdapter) getListAdapter()).deleteSelected();
			break;
		// The toolbar up arrow closes the activity like the Close button.
		case android.R.id.home:
			finish();
			break;
		default: {
			break;
		}
		}
		return true;
	}

	protected ListAdapter getListAdapter() {
		return listView.getAdapter();
	}

	@Override
	public void onClick(View view) {
		if (closeButton == view) {
			finish();
		} else if (okButton == view) {
			// Disabled at once so repeated taps cannot start a second save.
			okButton.setClickable(false);
			if (task != null) {
				finish();
			} else {
				task = new CommonTask<Integer, Void, Void>() {

					@Override
					protected void onPreExecute() {
						loadingBar.setVisibility(View.VISIBLE);
					}

					@Override
					protected Void doInBackground(Integer... params) {
						if (!isCancelled()) {
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BasketActivity.this);
							SharedPreferences.Editor ed = pref.edit();
							String[] keys = { "pref_img_files_key", "pref_audio_files_key", "pref_video_files_key", "pref_apk_files_key",
									"pref_inner_files_key" };
							int[] indexes = { INDEX_IMAGE, INDEX_AUDIO, INDEX_VIDEO, INDEX_APK, INDEX_FILE };
							for (int i = 0; i < keys.length && !isCancelled(); i++) {
								String pathVal = "";
								for (int j = 0; j < items.size() && !isCancelled(); j++) {
									BasketItem it = items.get(j);
									// Only rows of category i are joined, each followed by "||".
									// For example, two image rows /a.jpg and /b.jpg give
									// "/a.jpg||/b.jpg||". A category with no rows writes "", which
									// LoadTask skips.
									pathVal = it.category == indexes[i] && it.viewType == TYPE_ROW ? pathVal + it.path + "||" : pathVal;
								}

								ed.putString(keys[i], pathVal);
							}
							// A cancelled save writes nothing, because apply is the only commit.
							if (!isCancelled())
								ed.apply();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (!isCancelled()) {
							loadingBar.setVisibility(View.GONE);
							finish();
						}
					}

					@Override
					protected void onCancelled() {

					}
				};

				task.startTask((Integer[]) null);
			}
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only successful results are handled, so a cancelled pick adds nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				try {
					// Any exception here, such as a null intent, is logged, and its message, if
					// any, is shown as a toast instead of ending the activity.
					String[] files = intent.getStringArrayExtra("extra_select_files");
					if (files != null) {
						addFiles(requestCode, files);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
					if (e.getMessage() != null) {
						ToastUtil.showToastWithDuration(BasketActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
					}
				}
				break;
			}
			}
		}
	}

	/**
	 * Maps the request code to a category and inserts the paths as rows; unknown codes are
	 * dropped. Until LoadTask attaches the adapter, items is still being filled, so calls are
	 * queued in pendingCodes and pendingFiles and replayed in order by onPostExecute.
	 */
	private void addFiles(int requestCode, String[] files) {
		if (getListAdapter() == null) {
			pendingCodes.add(requestCode);
			pendingFiles.add(files);
			return;
		}
		int type = INDEX_FILE;
		if (requestCode == 1)
			type = INDEX_IMAGE;
		else if (requestCode == 2)
			type = INDEX_AUDIO;
		else if (requestCode == 3)
			type = INDEX_VIDEO;
		else if (requestCode == 4)
			type = INDEX_APK;
		else if (requestCode == 5)
			type = INDEX_FILE;
		else
			return;

		// Insert right after the last entry of the matching group, or at the end
		int index = 0;
		boolean found = false;
		// Worked example: with [image header, image row, audio header, audio row] and type image,
		// index reaches 2 and the loop breaks at the audio header, so rows go after the image row.
		// For type audio, index ends at 4, the end of the list.
		for (int i = 0; i < items.size(); i++) {
			BasketItem it = items.get(i);
			if (it.category == type)
				found = true;
			else if (found)
				break;
			index = i + 1;
		}

		if (index == 0)
			index = items.size();

		// index advances with i so the new files keep their order; two files inserted at index 2
		// land at 2 and 3.
		for (int i = 0; i < files.length; i++, index++) {
			String displayName = files[i];
			// Long paths are shown by their last 30 characters, so a 45-character path keeps
			// characters 15 to 44. The full path stays in the path field for saving.
			if (displayName.length() > 30)
				displayName = displayName.substring(displayName.length() - 30);

			items.add(index, new BasketItem(displayName, type, TYPE_ROW, files[i]));
		}

		((BasketAdapter) getListAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	/**
	 * Builds items from the saved preference strings off the main thread, then attaches the
	 * adapter and replays queued picks on completion.
	 */
	class LoadTask extends CommonTask<Void, Void, Void> {

		public LoadTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BasketActivity.this);
				int[] types = { INDEX_IMAGE, INDEX_AUDIO, INDEX_VIDEO, INDEX_APK, INDEX_FILE };
				String[] keys = { "pref_img_files_key", "pref_audio_files_key", "pref_video_files_key", "pref_apk_files_key",
						"pref_inner_files_key" };

				String[] typeStrings = { getString(R.string.image), getString(R.string.music), getString(R.string.video),
						getString(R.string.application), getString(R.string.file) };

				for (int i = 0; i < types.length && !isCancelled(); i++) {

					// Each category gets its header even with no saved paths, which gives addFiles
					// a group to insert after.
					items.add(new BasketItem(typeStrings[i], types[i], TYPE_HEADER));

					String pathVal = pref.getString(keys[i], "");
					if (pathVal.length() > 0) {
						// Splits on the same "||" separator the save task writes; blank parts are
						// skipped below.
						StringSplitter vals = new StringSplitter(pathVal, "||");

						for (int j = 0; j < vals.count() && !isCancelled(); j++) {
							String item = vals.partAt(j).trim();
							if (item.length() == 0)
								continue;
							String displayName = item;
							if (displayName.length() > 30)
								displayName = displayName.substring(displayName.length() - 30);

							items.add(new BasketItem(displayName, types[i], TYPE_ROW, item));
						}
					}
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The bar is hidden even when the load was cancelled, but the adapter is attached only
			// if the load completed.
			loadingBar.setVisibility(View.GONE);
			if (!isCancelled()) {

				listView.setAdapter(new BasketAdapter(items));
				// Queued picks are replayed only after setAdapter, so addFiles sees an adapter and
				// inserts them instead of queuing them again.
				for (int i = 0; i < pendingCodes.size(); i++)
					addFiles(pendingCodes.get(i), pendingFiles.get(i));
				pendingCodes.clear();
				pendingFiles.clear();
			}
		}

		public void cancelLoad() {
			// The load loops check isCancelled between categories and between paths, and
			// onPostExecute then skips attaching the adapter.
			this.cancel(true);
		}
	}

	/**
	 * One list entry: either a header with no path, or a row holding a full path and its shortened
	 * title. category ties both kinds to a group. selected marks rows for deletion, and
	 * allSelected on a header records what its last click set.
	 */
	class BasketItem {
		public String title;
		public boolean selected;
		public boolean allSelected;
		public int category;
		public int viewType;
		public String path;

		public BasketItem(String displayName, int type, int where, String itemVal) {
			title = displayName;
			selected = false;
			path = itemVal;
			category = type;
			viewType = where;
		}

		public BasketItem(String displayName, int type, int where) {
			title = displayName;
			category = type;
			viewType = where;
		}
	}

	/**
	 * Shows the list it was given without copying it, so changes made by addFiles and
	 * deleteSelected appear after notifyDataSetChanged. Also acts as the click listener for row
	 * checkboxes and header views.
	 */
	class BasketAdapter extends BaseAdapter implements View.OnClickListener {
		public BasketAdapter(List<BasketItem> data) {
			this.data = data;
		}

		@Override
		public int getCount() {

			return data.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < data.size())
				return data.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public int getItemViewType(int position) {

			// Positions out of range fall back to TYPE_ROW.
			BasketItem bt = (BasketItem) getItem(position);
			if (bt != null) {
				return bt.viewType;
			}
			return TYPE_ROW;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;

			int type = getItemViewType(position);

			// A recycled view keeps its holder in the default tag. ListView reuses views only
			// within the same view type, so a header view is never rebound as a row.
			if (convertView == null) {
				holder = new ItemViewHolder();

				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (type) {
				case TYPE_HEADER:
					convertView = (ViewGroup) inflater.inflate(R.layout.wifi_basket_bar, parent, false);
					break;
				case TYPE_ROW:
					convertView = (ViewGroup) inflater.inflate(R.layout.wifi_basket_row, parent, false);
					break;

				default: {
					break;
				}
				}

				holder.titleView = (TextView) convertView.findViewById(R.id.txtTv);
				holder.checkBox = (AppCompatCheckBox) convertView.findViewById(R.id.selChk);

				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			final BasketItem bt = (BasketItem) getItem(position);

			if (bt != null) {

				if (type == TYPE_ROW) {
					holder.titleView.setText(bt.title);
					// The position in the tag lets onClick find the item. The checked state is set
					// on every bind because the view may be reused from another row.
					holder.checkBox.setTag(position);
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setOnClickListener(this);

					if (bt.selected)
						holder.checkBox.setChecked(true);
					else
						holder.checkBox.setChecked(false);
				} else if (type == TYPE_HEADER) {
					holder.titleView.setText(bt.title);
					// A header stores its position under the txtTv id key, because the default tag
					// already holds the view holder.
					convertView.setTag(R.id.txtTv, position);
					convertView.setOnClickListener(this);
				}
			}

			return convertView;
		}

		private List<BasketItem> data = null;

		@Override
		public void onClick(View v) {

			// A checkbox click only flips the flag; the box already shows its new state, so no
			// refresh is needed.
			if (v instanceof CheckBox) {
				Object o = v.getTag();
				if (o != null && o instanceof Integer) {
					BasketItem it = (BasketItem) getItem((Integer) o);
					if (it != null) {
						it.selected = !it.selected;
					}
				}
			} else if (v instanceof LinearLayout) {
				// Header click toggles selection of every row in its group
				Object o = v.getTag(R.id.txtTv);
				// Header clicks are recognised by the view being a LinearLayout, so the root of
				// wifi_basket_bar must stay one.
				if (o != null && o instanceof Integer) {
					BasketItem it = (BasketItem) getItem((Integer) o);
					if (it != null && it.viewType == TYPE_HEADER) {
						// The toggle follows the header's own flag, not the rows' states. After
						// rows are checked one by one, the first header click still sets all of
						// them to selected.
						boolean check = !it.allSelected;
						for (BasketItem i : data) {
							if (i.category == it.category && i.viewType == TYPE_ROW)
								i.selected = check;
						}
						it.allSelected = check;
						notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Only rows are counted and marked; headers and their allSelected flags are left as they
		 * are.
		 */
		public void selectAll() {
			int selecedCount = 0;
			for (BasketItem i : data) {
				if (i.viewType == TYPE_ROW) {
					i.selected = true;
					selecedCount++;
				}
			}

			String msg = String.format("%d items is selected", selecedCount);
			ToastUtil.showToastWithDuration(BasketActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		public void deselectAll() {
			int deselectedCount = 0;
			for (BasketItem i : data) {
				if (i.viewType == TYPE_ROW) {
					i.selected = false;
					deselectedCount++;
				}
			}
			String msg = String.format("%d items is unselected", deselectedCount);
			ToastUtil.showToastWithDuration(BasketActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}

		public void deleteSelected() {
			int deletedCount = 0;
			// The i-- after a removal rechecks the slot the next item shifted into. With selected
			// items at 3 and 4, removing 3 moves the other one to 3, and it is checked next.
			// Headers stay, because only rows are ever marked selected.
			for (int i = 0; i < data.size(); i++) {
				BasketItem bi = data.get(i);
				if (bi.selected) {
					data.remove(i);
					deletedCount++;
					i--;
				}
			}

			String msg = String.format("%d items is deleted", deletedCount);
			ToastUtil.showToastWithDuration(BasketActivity.this, msg, Toast.LENGTH_SHORT);
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches the title and checkbox views of a list item so getView need not look them up on every
	 * rebind.
	 */
	class ItemViewHolder {
		AppCompatCheckBox checkBox;
		TextView titleView;
	}

}
