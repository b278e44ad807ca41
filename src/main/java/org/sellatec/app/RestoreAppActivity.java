/*
 * Shows the APK files found in a folder given by the launching intent, and lets the user install,
 * delete, archive or look up each one, singly or as a checked selection. loadApps scans the folder
 * on a worker thread, reads each archive through PackageManager and compares it with any installed
 * version. It then hands the sorted list to the main thread through handler messages, which also
 * drive the progress dialog. Deletes and archives run on worker threads and report back the same
 * way, while a SearchTask marks matching rows for highlighting and stepping. The nested
 * RestoreAppSettings screen edits display and sort options and returns them as intent extras,
 * which onActivityResult stores as preferences.
 */
package org.sellatec.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.CommonPreferenceActivity;
import org.test.flashtest.pref.control.ColorTitlePreferenceCategory;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.KeyboardUtils;

/**
 * Lists the APK files of the restore folder and lets the user restore, delete or archive them.
 */
public final class RestoreAppActivity extends BaseApplicationActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private Toolbar toolBar;
	private ListView appListView;
	private CircleButton fab;
	/**
	 * One progress dialog is tracked at a time; each place that opens a new one dismisses the
	 * current one first, and message 2, reloadList and onDestroy clear it.
	 */
	ProgressDialog progressDialog;
	/**
	 * -1 means no row; a plain tap sets it just before opening the context menu and
	 * onContextItemSelected resets it, so onCreateContextMenu builds nothing after a long press.
	 */
	int selectedPosition = -1;
	/**
	 * Read once in onCreate and placed before the version text of each row.
	 */
	String versionLabel;

	/**
	 * These three flags are reloaded from preferences in every onResume and read by getView to
	 * show or hide the size, path and date lines.
	 */
	private boolean showSize = false;
	private boolean showPath = false;
	private boolean showDate = false;
	/**
	 * Taken from the launching intent's "restore_path" extra on each load and passed to the
	 * settings screen as the default folder.
	 */
	private String restorePath;
	private DisplayImageOptions displayOptions;
	/**
	 * onStart skips one loadApps call and clears the flag when it is true; onActivityResult is the
	 * only place that sets it.
	 */
	private boolean needsReload;

	ImageButton searchOpenButton;
	ViewGroup searchLayout;
	ImageView searchIconView;
	EditText searchWordEdit;
	ImageView filterDeleteIcon;
	ImageButton forwardButton;
	ImageButton backwardButton;
	ImageButton closeButton;

	/**
	 * The running search, if any; each new search stops the previous one before replacing it.
	 */
	private SearchTask searchTask;
	/**
	 * Set only when a search finishes without being stopped; navigateSearch steps through results
	 * only while this is true and starts a fresh search otherwise.
	 */
	private boolean searchDone = false;
	/**
	 * Position within searchResults of the current match, reset to 0 whenever a search yields
	 * results.
	 */
	private int searchIndex = 0;
	/** 기본 검색일때 item highlight 배경색상 */
	private int highlightColor = org.test.flashtest.settings.FileTypes.highlightColor;
	/** 일치단어의 글자색상 */
	private int matchTextColor = 0xff9370db;

	/** 검색 단어 */
	private String searchWord = "";

	/**
	 * Shared loader singleton that draws the row icons; onDestroy stops it.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private SwipeRefreshLayout refreshLayout;
	private Button restoreButton;
	private Button backupButton;
	private Button selectAllButton;
	private Button deselectAllButton;
	private ViewGroup abbrExpLayout;

	/**
	 * Main-thread handler through which the worker threads report: 5 shows msg.obj as a message, 2
	 * dismisses the progress dialog, 1 fills the list, 201 and 202 drive scan progress, 203
	 * removes rows. Every message is dropped once the activity is finishing.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(isFinishing()) {
				return;
			}
			switch (msg.what) {
			case 5:
				DialogHelper.showMessage(RestoreAppActivity.this,(String)msg.obj);
				break;

			case 2:// dismiss progressBar
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			case 1: // add apps to adapter
				try {
					ArrayAdapter<AppItem> adapter = selectionAdapter;
					// Change notification is switched off so that clearing and re-adding the whole
					// list triggers a single notifyDataSetChanged instead of one per item.
					adapter.setNotifyOnChange(false);
					adapter.clear();
					@SuppressWarnings("unchecked")
					ArrayList<AppItem> appItems = (ArrayList<AppItem>) msg.obj;
					// msg.obj is null when loadApps had no usable folder, so the list simply ends
					// up empty.
					if (appItems != null) {
						for (int i = 0, size = appItems.size(); i < size; i++) {
							adapter.add(appItems.get(i));
						}
					}
					adapter.notifyDataSetChanged();
					appListView.setSelection(0);
					// Dismisses the loading dialog only after the rows are in place.
					sendEmptyMessage(2);
					// An empty result, whether from a missing folder or from no readable APK,
					// shows the no-APK notice.
					if(appListView.getCount() ==0){
						DialogHelper.showMessage(RestoreAppActivity.this, R.string.no_apk_show);
					}
					// Stops the swipe-to-refresh spinner when this load came from a pull-down
					// gesture.
					if(refreshLayout.isRefreshing()){
						refreshLayout.setRefreshing(false);
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
				break;
			case 201:// app name update
				// Sent once per scanned file; with 3 files and max 3, the bar reads 1/3, 2/3, 3/3
				// while the message names each file.
				if (progressDialog != null) {
					progressDialog.setMessage(getString(R.string.scanning, msg.obj));
					progressDialog.setProgress(progressDialog.getProgress() + 1);
				}
				break;
			case 202:
				if(progressDialog !=null){
					progressDialog.dismiss();
				}
				// Replaces the indeterminate loading dialog with a horizontal bar whose maximum,
				// arg1, is the number of APK files found.
				progressDialog = ProgressDialogs.createProgressDialog(RestoreAppActivity.this);
				progressDialog.setMessage(getResources().getText(R.string.loading));
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(msg.arg1);
				progressDialog.show();
				break;
			case 203:// remove items from adapter
				try {
					ArrayAdapter<AppItem> adapter = selectionAdapter;
					// msg.obj holds only the items whose files were actually deleted or archived,
					// so rows whose operation failed stay in the list.
					ArrayList<AppItem> deleteItems = (ArrayList<AppItem>) msg.obj;
					adapter.setNotifyOnChange(false);
					for (AppItem fi : deleteItems) {
						adapter.remove(fi);
					}
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
				// The dialog is dismissed even when removing rows threw.
				sendEmptyMessage(2);
				break;
			}

		};
	};

	/**
	 * One row of the list, built by the loader thread and handed to the adapter through message 1;
	 * the same objects are also what the checked flag, search and comparators work on.
	 */
	private static final class AppItem {
		File file;
		CharSequence label;
		String packageName;
		String versionName;
		int versionCode;
		String sizeText;
		/**
		 * Byte length from File.length(); sizeText is the same value formatted for display and is
		 * what the row and the details dialog show.
		 */
		long size;
		int installState; // 1:update(installed version이 더 낮음),
							// 2:already installed (installed version과 같음),
							// 3: installed version이 더 높음
		boolean checked;
	}

	/**
	 * Caches the child views of a row so getView looks them up only when it inflates a new row;
	 * the holder is stored as the row's tag.
	 */
	class ViewHolder {
		TextView nameView;
		TextView versionView;
		TextView sizeView;
		TextView timeView;
		ImageView iconView;
		CheckBox checkBox;
		TextView pathView;
		ImageView lockView;
	}

	/**
	 * Keeps the selection mode in step with the checkboxes: the first checked row opens it,
	 * unchecking the last one closes it, and the title always shows the current count.
	 */
	CompoundButton.OnCheckedChangeListener checkedChangeListener =  new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ListView appListView = RestoreAppActivity.this.appListView;
			// The tag is the adapter position that getView stored on this checkbox when it last
			// bound the row.
			Integer position = (Integer) buttonView.getTag();
			AppItem ai = (AppItem)appListView.getItemAtPosition(position);
			ai.checked = isChecked;
			int selected = selectionAdapter.getSelectedCount();
			if(selected > 0){
				if(actionMode == null){
					showActionMode();
				}
			}else{
				if(actionMode != null){
					finishActionMode();
				}
			}
			updateActionTitle(selected);
			selectionAdapter.notifyDataSetChanged();
		};
	};

	/**
	 * Wires the toolbar, list, buttons and search bar, creates the row adapter and the search
	 * listeners, and loads ads; the APK list itself is loaded later in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// get install ver string
		versionLabel = getResources().getString(R.string.version);
		setContentView(R.layout.app_lst_view);
		
		toolBar = (Toolbar)findViewById(R.id.toolBar);
		setSupportActionBar(toolBar);
		// The toolbar is installed as the support action bar but kept hidden.
		getSupportActionBar().hide();
		initBaseViews();
		restoreButton = (Button) findViewById(R.id.btn_export);
		restoreButton.setOnClickListener(this);
		// The shared layout's export button is relabelled and used as the restore button.
		restoreButton.setText(R.string.restore);
		selectAllButton = (Button) findViewById(R.id.btn_sel_all);
		selectAllButton.setOnClickListener(this);
		deselectAllButton = (Button) findViewById(R.id.btn_desel_all);
		deselectAllButton.setOnClickListener(this);
		backupButton = (Button) findViewById(R.id.backup_install_tb);
		backupButton.setOnClickListener(this);
		
		abbrExpLayout = (ViewGroup) findViewById(R.id.abbrExpLayout);
		abbrExpLayout.setVisibility(View.GONE);
		
		searchOpenButton = (ImageButton) findViewById(R.id.searchOpenBtn);
		searchOpenButton.setOnClickListener(this);
		searchLayout = (ViewGroup) findViewById(R.id.searchLayout);
		searchIconView = (ImageView) findViewById(R.id.searchIconIv);
		searchWordEdit = (EditText) findViewById(R.id.edtSearchWord);
		filterDeleteIcon = (ImageView) findViewById(R.id.filterDelIv);
		filterDeleteIcon.setOnClickListener(this);
		forwardButton = (ImageButton) findViewById(R.id.btnForward);
		forwardButton.setOnClickListener(this);
		backwardButton = (ImageButton) findViewById(R.id.btnBackward);
		backwardButton.setOnClickListener(this);
		closeButton = (ImageButton) findViewById(R.id.btnClose);
		closeButton.setOnClickListener(this);
		
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		// ListView attatch
		appListView = (android.widget.ListView) findViewById(R.id.appListView);
		appListView.setFastScrollEnabled(true);
		appListView.setDrawSelectorOnTop(true);
		// Registered so that openContextMenu from a plain tap can show the per-item menu.
		registerForContextMenu(appListView);
		
		fab =(CircleButton) findViewById(R.id.fab);
		fab.setOnClickListener(this);

		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reset first so a tap in selection mode never leaves a stale position for the
				// context menu.
				selectedPosition = -1;
				if(actionMode != null){
					AppItem ai = (AppItem)parent.getItemAtPosition(position);
					if(ai != null){
						ai.checked = !ai.checked;
						selectionAdapter.notifyDataSetChanged();
						int checkedSize = selectionAdapter.getSelectedCount();
						updateActionTitle(checkedSize);
					}
				}else{
					selectedPosition = position;
					openContextMenu(appListView);
				}
			}
		});
		appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press checks the row and enters selection mode. selectedPosition stays
				// -1, so no context menu is built for it.
				selectedPosition = -1;
				AppItem ai = (AppItem)parent.getItemAtPosition(position);
				if(ai != null){
					ai.checked = true;
					selectionAdapter.notifyDataSetChanged();
					showActionMode();
					return true;
				}
				return false;
			}
		});

		// create Adapter
		selectionAdapter = new SelectableAdapter<AppItem>(this,
				R.layout.app_item) {
			// Binds one AppItem to a recycled or newly inflated row: name with search highlight,
			// colour by install state, optional size, path and date, icon and checkbox.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.app_item,
							parent, false);
					holder = new ViewHolder();
					holder.nameView = (TextView) convertView
							.findViewById(R.id.app_name);
					holder.versionView = (TextView) convertView
							.findViewById(R.id.app_version);
					holder.sizeView = (TextView) convertView
							.findViewById(R.id.app_size);
					holder.timeView = (TextView) convertView
							.findViewById(R.id.app_time);
					holder.iconView = (ImageView) convertView
							.findViewById(R.id.img_app_icon);
					holder.checkBox = (CheckBox) convertView
							.findViewById(R.id.ckb_app);
					holder.pathView = (TextView) convertView
							.findViewById(R.id.app_path);
					holder.lockView = (ImageView) convertView
							.findViewById(R.id.img_lock);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Guards against a position past the end when the adapter changed under the list;
				// the row is then returned unbound.
				if (position < getCount()) {
					AppItem ai = getItem(position);

					String name = (ai.label != null) ? ai.label.toString() : ai.file.getName();
					int findPos = -1;
					// A search match takes precedence over the checked colour as the row
					// background.
					if (searchResults.contains(position)) {
					    convertView.setBackgroundColor(highlightColor);
					    if(StringUtils.isNotEmpty(searchWord)){
                            findPos = name.toLowerCase().indexOf(searchWord.toLowerCase());
                        }
					} else {
						if (ai.checked){
                            convertView.setBackgroundColor(0x80cccccc);
                        }else{
                            convertView.setBackgroundColor(0x00000000);
                        }
					}
					// The span is applied only when lowercasing kept the name's length, so indexes
					// found in the lowercased name also fit the original; for "Maps" and search
					// word "ap", findPos is 1 and characters 1 to 3 are coloured.
					if(findPos >= 0 && name.toLowerCase().length() == name.length()){
					    SpannableStringBuilder style = new SpannableStringBuilder(name);
                        style.setSpan(new ForegroundColorSpan(matchTextColor), findPos, findPos+searchWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.nameView.setText(style);
					}else {
                        holder.nameView.setText(name);
                    }

					// installState is filled in by loadApps; 0, the default, means no installed
					// package of that name was found.
					switch (ai.installState) {
					case 1:// installed version is older
						holder.nameView.setTextColor(0xff2fa8ce);
						break;
					case 2:// same version installed
						holder.nameView.setTextColor(0xFF00BB00);
						break;
					case 3:// newer version installed
						holder.nameView.setTextColor(0xFFF183BD);
						break;
					default:// not installed
						holder.nameView.setTextColor(0xFF000000);
						break;
					}
					if(ai.versionName != null) {
						holder.versionView.setText(versionLabel + " " + ai.versionName);
					}else{
						holder.versionView.setText("");
					}
					if( showSize ){
						holder.sizeView.setVisibility(View.VISIBLE);
						if(ai.sizeText != null){
							holder.sizeView.setText(ai.sizeText);
						}else{
							holder.sizeView.setText(R.string.unknown);
						}
					}else{
						holder.sizeView.setVisibility(View.GONE);
					}
					if(showPath) {
						holder.pathView.setVisibility(View.VISIBLE);
						holder.pathView.setText(ai.file.getAbsolutePath());
					}else{
						holder.pathView.setVisibility(View.GONE);
					}
					if(showDate) {
						holder.timeView.setVisibility(View.VISIBLE);
						holder.timeView.setText(DateUtils.formatDateTime(RestoreAppActivity.this, ai.file.lastModified(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
					}else{
						holder.timeView.setVisibility(View.GONE);
					}
					// Clears the icon first so a recycled row never shows the previous item's icon
					// while the new one loads; the view is tagged with the position.
					holder.iconView.setImageDrawable(null);
					if(ai.file !=null) {
						imageLoader.displayImage("apk://" + ai.file.getAbsolutePath(), new TaggedImageViewAware(holder.iconView, position), displayOptions, null);
					}
					// The tag is set before setChecked, so any listener call that setChecked
					// triggers on a recycled row refers to this row's item.
					holder.checkBox.setTag(Integer.valueOf(position));
					holder.checkBox.setChecked(ai.checked);
					holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
				}

				return convertView;
			}
			
			@Override
			void clearSelection() {
				for(int i=0; i<getCount(); i++){
					getItem(i).checked = false;
				}
				this.notifyDataSetChanged();				
			}
			
			@Override
			int getSelectedCount() {
				int checkedSize = 0;
				for(int i=0; i<getCount(); i++){
					if(getItem(i).checked){
						checkedSize++;
					}
				}
				return checkedSize;					
			}
		};
		appListView.setAdapter(selectionAdapter);
		refreshLayout.setOnRefreshListener(this);

		searchWordEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search action behaves like the forward button: it starts a search or
		// moves to the next match.
		searchWordEdit.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					forwardButton.performClick();
					return true;
				}
				return false;
			}
		});
        searchWordEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String word = s.toString();
                // Only a real change of text starts a search, so resetting the field to the
                // current searchWord does not restart one.
                if(!searchWord.equals(word)){
                    startSearch(word);
                }
            }
        });
		// Ad setup is wrapped so that any Throwable from it is logged and onCreate still reaches
		// initDisplayOptions.
		try {
			loadAds();
		} catch (Throwable e) {
			ErrorLogger.logException(e);
		}
		initDisplayOptions();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The back-to-list button simply runs the back press logic.
		backupButton.setText(R.string.go_applist_page);
		// Reread on every resume so options saved by the settings screen show up without a reload.
		showSize = DialogHelper.getBooleanPref(this, "show_size");
		showPath = DialogHelper.getBooleanPref(this, "show_path");
		showDate = DialogHelper.getBooleanPref(this, "show_date");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending icon loads; the dialog and any running search are then shut down so none
		// of them outlives the activity.
		imageLoader.stop();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (searchTask != null) {
			searchTask.stopSearch();
		}
		searchResults.clear();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A pending reload flag is consumed here instead of loading again; otherwise every start
		// rescans the folder.
		if (needsReload == true) {
			needsReload = false;
		} else {
			loadApps();
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// Back closes the search bar first, then ends the selection mode, and only after that
			// leaves the screen.
			if(searchLayout.getVisibility() == View.VISIBLE){
				closeButton.performClick();
				return;
			}
			if(finishActionMode()){
				return;
			}
            closeButton.performClick();
			super.onBackPressed();
		} catch (Exception e) {
			// Errors are logged only when the AppSettings animate flag is set, and the activity
			// finishes either way.
			if(AppSettings.getInstance().animate){ErrorLogger.logException(e);}
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Request code 1 is the settings screen started from the options menu; its result intent
		// carries the edited values as extras.
		if (requestCode == 1 && data != null) {
			needsReload = true;

			// When either save call returns true, the flag is cleared and the in-place sort below
			// is skipped.
			if (DialogHelper.saveStringExtra(data, RestoreAppActivity.this, "app_restore_dir")) {
				needsReload = false;
			}

			if (DialogHelper.saveBooleanExtra(data, RestoreAppActivity.this,
					"search_sub_dir")) {
				needsReload = false;
			}

			// The defaults 0 and 1 match the ones used when these values are read back for
			// sorting.
			DialogHelper.saveIntExtra(data, this, "sort_order_type", 0);
			DialogHelper.saveIntExtra(data, this, "sort_direction", 1);
			DialogHelper.saveBooleanExtra(data, this, "show_size");
			DialogHelper.saveBooleanExtra(data, this, "show_date");
			DialogHelper.saveBooleanExtra(data, this, "show_path");
			if (needsReload) {
				needsReload = false;
				// sorting
				int sortType = DialogHelper.getIntPref(this, "sort_order_type", 0);
				int sortDirection = DialogHelper.getIntPref(this, "sort_direction", 1);

				// Re-sorts the rows already in the adapter instead of rescanning the folder; an
				// unknown sort type gives a null comparator and no sort.
				Comparator<AppItem> comparator = createComparator(sortType, sortDirection);
				if (comparator != null) {
					selectionAdapter.sort(comparator);
					return;
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the settings entry is added here; ids 1 and 9 below are reached through other menus
		// that call this method.
		menu.add(0, 110, 0, R.string.preference).setIcon(android.R.drawable.ic_menu_preferences);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		boolean handled = true;
		switch (item.getItemId()){
			case 110: {
				Intent intent = new Intent(this, RestoreAppSettings.class);
				// Every current preference is passed as an extra so the settings screen can show
				// it and hand it back edited.
				intent.putExtra("default_restore_dir", restorePath);
				intent.putExtra("app_restore_dir", DialogHelper.getStringPref(this, "app_restore_dir", null));
				intent.putExtra("search_sub_dir", DialogHelper.getBooleanPref(this,"search_sub_dir"));
				intent.putExtra("sort_order_type", DialogHelper.getIntPref(this, "sort_order_type", 0));
				intent.putExtra("sort_direction", DialogHelper.getIntPref(this, "sort_direction", 1));
				intent.putExtra("show_size", DialogHelper.getBooleanPref(this, "show_size"));
				intent.putExtra("show_date", DialogHelper.getBooleanPref(this, "show_date"));
				intent.putExtra("show_path", DialogHelper.getBooleanPref(this, "show_path"));
				startActivityForResult(intent, 1);
				break;
			}
			case 1: {
				// Multi-delete of the checked rows; handleActionItem forwards id 1 here from the
				// selection menu.
				final List<AppItem> checkList = getCheckedItems();
				if(checkList.size() == 0){
					DialogHelper.showMessage(RestoreAppActivity.this, R.string.msg_noselect_file);
				}else{
					DialogInterface.OnClickListener dialogButtonOnClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							progressDialog = ProgressDialogs.createProgressDialog(RestoreAppActivity.this);
							progressDialog.setMessage(getString(R.string.deleting));
							progressDialog.setIndeterminate(true);
							progressDialog.show();

							new Thread(new Runnable() {
								@Override
								public void run() {
									ArrayList<AppItem> deleteItems = new ArrayList<AppItem>();
									for(int i=0, size = checkList.size(); i<size; i++) {
										AppItem appItem = checkList.get(i);
										// Each file is deleted by parent folder and name through
										// FileUtils; failures are reported one message per file
										// and do not stop the loop.
										boolean deleted = FileUtils.deleteNamedFile(RestoreAppActivity.this, appItem.file.getParentFile(), appItem.file.getName());
										if (deleted) {
											deleteItems.add(appItem);
										} else {
											handler.sendMessage(handler.obtainMessage(5,
													getString(R.string.delete_file_failed, appItem.file.getAbsolutePath())));
										}
									}
									// Sent after the loop even when nothing was deleted, so
									// message 203 always dismisses the dialog.
									handler.sendMessage(handler.obtainMessage(203, deleteItems));
								}
							}, "DeleteWorker").start();
						}
					};

					// Builds a "- name" line per checked file for the confirmation text.
					StringBuilder sb = new StringBuilder();
					for (int i=0, size = checkList.size(); i<size; i++) {
						sb.append("- "+checkList.get(i).file.getName()).append('\n');
					}

					new RoundCornerAlertDialogBuilder(this)
							.setTitle(R.string.warning)
							.setMessage(getString(R.string.delete_file_warn, sb.toString()))
							.setPositiveButton(R.string.Yes, dialogButtonOnClickListener)
							.setNegativeButton(R.string.No, null)
							.create()
							.show();
				}
				break;
			}
			case 9: {
				final List<AppItem> checkList = getCheckedItems();
				if(checkList.size() == 0){
					DialogHelper.showMessage(RestoreAppActivity.this, R.string.msg_noselect_file);
				}else{
					// The archive folder comes from the launching intent; without it no archiving
					// is offered.
					final String archivePath = getIntent().getStringExtra("archive_path");
					if(archivePath == null){
						DialogHelper.showMessage(RestoreAppActivity.this, R.string.no_archive_path);
					}else{
						// Refuses the whole batch if any checked file's path already starts with
						// the archive folder path.
						if(containsArchived(checkList, archivePath)){
							DialogHelper.showMessage(this, R.string.dup_archived);
						}else{
							DialogInterface.OnClickListener dialogButtonOnClickListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
									progressDialog = ProgressDialogs.createProgressDialog(RestoreAppActivity.this);
									progressDialog.setMessage(getString(R.string.archiving));
									progressDialog.setIndeterminate(true);
									progressDialog.show();

									new Thread(new Runnable() {
										@Override
										public void run() {
											File archiveDir = new File(archivePath);
											// The archive folder is created on demand; if that
											// fails, the error is shown, the dialog dismissed and
											// no file is touched.
											if (!archiveDir.exists()) {
												if (!FileUtils.createDirectory(RestoreAppActivity.this, archiveDir.getParentFile(),
														archiveDir.getName())) {
													handler.sendMessage(handler.obtainMessage(5,
															getString(R.string.fail_create_archive_folder,
																	archiveDir.getAbsolutePath())));
													handler.sendEmptyMessage(2);
													return;
												}
											}

											ArrayList<AppItem> deleteItems = new ArrayList<AppItem>();
											for(int i=0, size = checkList.size(); i<size; i++) {
												AppItem appItem = checkList.get(i);
												// Each file gets its own interrupt flag for the move
												// or copy call.
												AtomicBoolean interrupt = new AtomicBoolean(false);
												boolean archived = false;
												try {
													archived = FileUtils.moveOrCopyFile(RestoreAppActivity.this, appItem.file,
															new File(archiveDir, appItem.file.getName()), interrupt);
												} catch (IOException e) {
													ErrorLogger.logException(e);
												}
												// An IOException leaves archived false, so that file
												// is reported and its row stays.
												if (archived) {
													deleteItems.add(appItem);
												} else {
													handler.sendMessage(handler.obtainMessage(5,
															getString(R.string.archive_fail, appItem.file.getAbsolutePath())));
												}
											}
											handler.sendMessage(handler.obtainMessage(203, deleteItems));
										}
									}, "ArchiveWorker").start();
								}
							};

							new RoundCornerAlertDialogBuilder(this)
									.setTitle(R.string.warning)
									.setMessage(getString(R.string.archive_warning, archivePath))
									.setPositiveButton(R.string.Yes, dialogButtonOnClickListener)
									.setNegativeButton(R.string.No, null)
									.create()
									.show();
						}
					}
				}
				break;
			}
			default:
				handled = false;
		}
		return handled;
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// After a long press or a selection-mode tap selectedPosition is -1, and an empty menu is
		// not shown.
		if (selectedPosition < 0) {
			return;
		}
		menu.setHeaderTitle(R.string.actions);
		// The ids match those used by the options and selection menus: 17 restore, 1 delete, 9
		// archive, 3 store search, 7 details.
		menu.add(0, 17, 0, R.string.restore);
		menu.add(0, 1, 0, R.string.delete_file);
		menu.add(0, 9, 0, R.string.archive);
		menu.add(0, 3, 0, R.string.search_market);
		menu.add(0, 7, 0, R.string.details);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is read and reset at once, so a later menu cannot act on an old tap.
		final int position = selectedPosition;
		selectedPosition = -1;
		final ListView appListView = this.appListView;
		// The list may have been reloaded since the tap, so a position past the end is ignored.
		if (position < 0 || position >= appListView.getCount()) {
			return false;
		}

		final AppItem selected = (AppItem) appListView.getItemAtPosition(position);
		switch (item.getItemId()) {
		case 17:
			// restore
			restoreApp(selected);
			return true;
		case 1: {
			DialogInterface.OnClickListener dialogButtonOnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Unlike the multi-delete, this deletes the file directly with File.delete on
					// the main thread and removes the row only when that returns true.
					if (selected.file.delete()) {
						selectionAdapter.remove(selected);
					}else{
						DialogHelper.showMessage(RestoreAppActivity.this, getString(R.string.delete_file_failed, selected.file.getAbsolutePath()));
					}
				}
			};

			new RoundCornerAlertDialogBuilder(this)
					.setTitle(R.string.warning)
					.setMessage(getString(R.string.delete_file_warn, selected.file.getName()))
					.setPositiveButton(R.string.Yes, dialogButtonOnClickListener)
					.setNegativeButton(R.string.No, null)
					.create()
					.show();
			return true;
		}
		case 9: {
			final String archivePath = getIntent().getStringExtra("archive_path");
			if(archivePath == null){
				DialogHelper.showMessage(RestoreAppActivity.this, R.string.no_archive_path);
				return true;
			}else{
				// A file already under the archive folder, judged by path prefix, is not archived
				// again.
				if(selected.file.getAbsolutePath().startsWith(archivePath)){
					DialogHelper.showMessage(this, R.string.dup_archived);
					return true;
				}
			}
			DialogInterface.OnClickListener dialogButtonOnClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The folder is created on the main thread when the dialog's Yes is pressed;
					// only the file move runs on the worker thread.
					final File archiveDir = new File(archivePath);
					if (!archiveDir.exists()) {
						if (!FileUtils.createDirectory(RestoreAppActivity.this, archiveDir.getParentFile(), archiveDir.getName())) {
							DialogHelper.showMessage(RestoreAppActivity.this, getString(R.string.fail_create_archive_folder, archiveDir.getAbsolutePath()));
							return;
						}
					}
					new Thread() {
						@Override
						public void run() {
							// Gives up silently if the activity began finishing before the worker
							// started.
							if (RestoreAppActivity.this.isFinishing()) {
								return;
							}
							AtomicBoolean interrupt = new AtomicBoolean(false);
							boolean archived = false;
							try {
								archived = FileUtils.moveOrCopyFile(RestoreAppActivity.this, selected.file,
										new File(archiveDir, selected.file.getName()), interrupt);
							} catch(IOException e){
								ErrorLogger.logException(e);
							}
							final boolean result = archived;
							// The result is applied on the main thread because it changes the
							// adapter or shows a dialog.
							RestoreAppActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try{
										if (result) {
											selectionAdapter.remove(selected);
										} else {
											DialogHelper.showMessage(RestoreAppActivity.this, getString(R.string.archive_fail, selected.file.getAbsolutePath()));
										}
									}catch(Exception e){
										ErrorLogger.logException(e);
									}
								}
							});
						};
					}.start();

				}
			};

			new RoundCornerAlertDialogBuilder(this)
					.setTitle(R.string.warning)
					.setMessage(getString(R.string.archive_warning, archivePath))
					.setPositiveButton(R.string.Yes, dialogButtonOnClickListener)
					.setNegativeButton(R.string.No, null)
					.create()
					.show();

			return true;
		}
		case 3: {
			// Looks up the package name in the app store.
			FileIntentHelper.openStoreSearchByPackage(this, selected.packageName);
			return true;
		}
		case 13: // multi select mode
			selected.checked = true;
			showActionMode();
			selectionAdapter.notifyDataSetChanged();
			return true;
		case 7: {// App detail information
			// The details are assembled as small-print HTML with one "label: value" line per field
			// and rendered through Html.fromHtml.
			StringBuilder sb = new StringBuilder();
			sb.append("<small>");
			sb.append(getString(R.string.pkg_name)).append(": ").append(selected.packageName);
			sb.append("<br>");
			sb.append(getString(R.string.version_code)).append(": ").append(selected.versionCode);
			sb.append("<br>");
			sb.append(getString(R.string.file_size)).append(": ").append(selected.sizeText != null ? selected.sizeText : getString(R.string.unknown));
			sb.append("<br>");
			sb.append(getString(R.string.file_date)).append(": ").append(DateUtils.formatDateTime(this, selected.file.lastModified(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
			sb.append("<br>");
			sb.append(getString(R.string.file_path)).append(": ").append(selected.file.getAbsolutePath());
			sb.append("</small>");

			// Without a label read from the APK the file name is used as the title.
			new RoundCornerAlertDialogBuilder(this)
					.setTitle((selected.label == null) ? selected.file.getName() : selected.label)
					.setPositiveButton(R.string.close, null)
					.setMessage(Html.fromHtml(sb.toString()))
					.create().show();
			return true;
		}
		default:
			break;
		}
		return false;
	}

	@Override
	protected void populateActionMenu(Menu menu) {
		// Selection mode offers select all, deselect all, restore and delete; restore and delete
		// reuse the context menu ids.
		menu.add(0, 14, 0, R.string.select_all);
		menu.add(0, 15, 0, R.string.deselect_all);
		menu.add(0, 17, 0, R.string.restore);
		menu.add(0, 1, 0, R.string.delete_file);
	}

	@Override
	protected boolean handleActionItem(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case 14:
				setAllChecked(true);
				break;
			case 15:
				setAllChecked(false);
				break;
			case 17:
				restoreSelectedApps();
				break;
			case 1:
				// Id 1 is passed on to onOptionsItemSelected so selection mode uses the same
				// confirmed multi-delete flow.
				onOptionsItemSelected(item);
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	/**
	 * Collects APK files under dir by using the filter as a visitor: accept adds matches to
	 * fileList and recurses into subfolders itself, and the listFiles result is ignored.
	 */
	private ArrayList<File> listApkFiles(File dir, final boolean searchSubDir) {
		final File file = dir;
		final ArrayList<File> fileList = new ArrayList<File>();
		file.listFiles(new FileFilter() {

			@Override
			public boolean accept(File item) {
				if (item.isFile()) {
					// The extension test ignores case, so both "app.apk" and "App.APK" are
					// collected.
					if (item.getName().toLowerCase().endsWith(".apk")) {
						fileList.add(item);
					}
				} else if(searchSubDir && item.isDirectory()) {
					try {
						// follow only real directories, not symbolic links
						if (item.getAbsolutePath().equals(item.getCanonicalPath())) {
							// Recursion reuses this same filter, so nested folders add to the same
							// list in the order they are visited.
							item.listFiles(this);
						}
					}catch(Exception e){
						ErrorLogger.logException(RestoreAppActivity.class.getName(), e.getLocalizedMessage(), e);
					}
				}
				// Always false, so listFiles builds no array; fileList is the only output.
				return false;
			}
		});
		return fileList;
	}

	/* loads the APK list in a background thread */
	private synchronized void loadApps() {
		// Ends selection mode and drops any search first, since the rows and their positions are
		// about to be replaced.
		finishActionMode();
		if (searchTask != null) {
			searchTask.stopSearch();
		}
		searchResults.clear();
		searchDone = false;

		// The folder is read from the launching intent on every load; a missing, empty or
		// non-folder path posts message 1 with no items, which shows the empty notice.
		restorePath = getIntent().getStringExtra("restore_path");
		if (restorePath == null || restorePath.length() == 0) {
			handler.sendEmptyMessage(1);
			return;
		}
		final File dir = new File(restorePath);
		if (!dir.exists() || !dir.isDirectory()) {
			handler.sendEmptyMessage(1);
			return;
		}
		if(progressDialog !=null){
			progressDialog.dismiss();
		}
		// Indeterminate until message 202 swaps in a bar that counts the files.
		progressDialog = ProgressDialogs.createProgressDialog(this);
		progressDialog.setMessage(getResources().getText(R.string.loading));
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				// Whether subfolders are scanned comes from the "search_sub_dir" preference.
				ArrayList<File> archiveFiles = listApkFiles(dir, DialogHelper.getBooleanPref(RestoreAppActivity.this, "search_sub_dir"));
				ArrayList<AppItem> items = new ArrayList<AppItem>();
				try {
					if (archiveFiles.size() > 0) {
						handler.sendMessage(handler.obtainMessage(202, archiveFiles.size(), 0));
						PackageManager pm = getPackageManager();
						int version;
						// The loop also stops early when the activity is finishing, leaving the
						// remaining files unread.
						for (int i=0, listSize = archiveFiles.size(); i<listSize && !isFinishing(); i++) {
							File archiveFile = archiveFiles.get(i);
							handler.sendMessage(handler.obtainMessage(201, (archiveFile.getName())));

							PackageInfo packageInfo = null;
							// A file the package manager cannot parse, including one that raises a
							// linkage error, is skipped rather than ending the scan.
							try {
								packageInfo = pm.getPackageArchiveInfo(archiveFile.getAbsolutePath(), 0);
							} catch (final Exception e) {
								if(AppSettings.getInstance().animate){ErrorLogger.logException(e);}
								continue;
							} catch (NoSuchMethodError e) {
								if(AppSettings.getInstance().animate){ErrorLogger.logException(e);}
								continue;
							} catch (NoSuchFieldError e) {
								if(AppSettings.getInstance().animate){ErrorLogger.logException(e);}
								continue;
							}
							// A null result means the file could not be read as a package, so it
							// gets no row.
							if (packageInfo == null)
								continue;

							AppItem appItem = new AppItem();
							appItem.file = archiveFile;
							appItem.packageName = packageInfo.packageName;
							appItem.size = archiveFile.length();
							appItem.sizeText = Formatter.formatFileSize(RestoreAppActivity.this, appItem.size);
							// A missing version name falls back to the version code, so an APK
							// with no name and code 42 shows "42".
							appItem.versionName = (packageInfo.versionName == null) ? String.valueOf(packageInfo.versionCode) : packageInfo.versionName;
							appItem.versionCode = packageInfo.versionCode;

							if (packageInfo.packageName != null) {
								try {
									// When this package is installed, the text shows both versions
									// and installState compares codes: installed 5 against archive
									// 7 gives 1, equal codes give 2, installed 9 against archive 7
									// gives 3.
									PackageInfo info = pm.getPackageInfo(packageInfo.packageName, 0);
									appItem.versionName = getString(R.string.installed_ver, (packageInfo.versionName == null) ? String.valueOf(packageInfo.versionCode) : packageInfo.versionName
											, (info.versionName == null) ? String.valueOf(info.versionCode) : info.versionName);
									// compare version
									version = info.versionCode;
									if (version < packageInfo.versionCode) {
										appItem.installState = 1;
									} else if (version == packageInfo.versionCode) {
										appItem.installState = 2;
									} else {
										appItem.installState = 3;
									}
								} catch (PackageManager.NameNotFoundException e) {
								}
							}

							// set label
							if (packageInfo.applicationInfo != null) {
								// Points publicSourceDir at the archive when it is missing, so the
								// label lookup has the file to read from.
								if(packageInfo.applicationInfo.publicSourceDir == null){
									packageInfo.applicationInfo.publicSourceDir = archiveFile.getAbsolutePath();
								}
								appItem.label = pm.getApplicationLabel(packageInfo.applicationInfo);
							}
							items.add(appItem);
						}
						// sorting
						int sortType = DialogHelper.getIntPref(RestoreAppActivity.this, "sort_order_type", 0);
						int sortDirection = DialogHelper.getIntPref(RestoreAppActivity.this, "sort_direction", 1);
						Comparator<AppItem> c = createComparator(sortType, sortDirection);
						if(c != null){
							Collections.sort(items, c);
						}
					}
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
				// No message is posted once the activity is finishing, so the adapter is never
				// filled after it closes.
				if (isFinishing()) {
					return;
				}
				handler.sendMessage(handler.obtainMessage(1, items));
			}
		}).start();
	}

	@Override
	public void onClick(View view) {
		// Dispatches clicks for every button registered in onCreate by comparing the view with
		// each field.
		if (restoreButton == view) {
			restoreSelectedApps();
		} else if (selectAllButton == view) {
			setAllChecked(true);
		} else if (deselectAllButton == view) {
			setAllChecked(false);
		}else if(backupButton == view){
			onBackPressed();
		} else if (searchOpenButton == view) {
			searchLayout.setVisibility(View.VISIBLE);
			KeyboardUtils.showKeyboard(this, searchWordEdit, true);
		} else if (closeButton == view) {
			// Closing the search hides the bar and keyboard, stops the task and clears the results
			// and highlighting.
			searchLayout.setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(this, searchWordEdit);
			searchDone = false;
			if (searchTask != null) {
				searchTask.stopSearch();
			}
			searchResults.clear();
			// searchWord is cleared before the text, so the text watcher sees equal values and
			// starts no new search.
			searchWord = "";
			searchWordEdit.setText("");
			selectionAdapter.notifyDataSetChanged();
		} else if (forwardButton == view) {
			String keyword = searchWordEdit.getEditableText().toString();
			navigateSearch(keyword, true);
		} else if (backwardButton == view) {
			String keyword = searchWordEdit.getEditableText().toString();
			navigateSearch(keyword, false);
		} else if (filterDeleteIcon == view) {
			// Clearing the text fires the text watcher, which runs startSearch with an empty word
			// and drops the highlights.
			searchDone = false;
			if (searchTask != null) {
				searchTask.stopSearch();
			}
			searchWordEdit.setText("");
		} else if(fab == view) {
			// The floating button only calls ViewUtil.overrideScreenLayout for this activity.
			ViewUtil.overrideScreenLayout(this);
		}
	}

	@Override
	public void onRefresh() {
		// A pull-down gesture clears the list and rescans the folder.
		reloadList();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Applies the locale override again after a configuration change.
		FileIntentHelper.applyLocaleOverride(this);
	}

	/**
	 * Restarts the search for each new word: it stops the old task and clears the highlights, and
	 * starts a task only when the word is not empty.
	 */
	private void startSearch(String word){
	    try {
    		if (searchTask != null) {
    			searchTask.stopSearch();
    		}
    		searchDone = false;
    
    		searchWord = word;
    		searchResults.clear();
    		selectionAdapter.notifyDataSetChanged();
    		if (word.length() > 0) {
    			searchTask = new SearchTask(word);
    			searchTask.startTask();
    		}
	    } catch (Exception e) {
	        ErrorLogger.logException(e);
	    }
	} 
	
	/**
	 * Steps through matches when a finished search for the same word exists; otherwise it starts a
	 * new search and returns, leaving the first jump to onSearchDone.
	 */
	private void navigateSearch(String word, boolean next) {
		try {
			// A changed word forces a new search; stopSearch also blanks the task's keyword, so a
			// stopped task never matches.
			if (searchTask != null && !searchTask.getKeyword().equals(word)) {
				searchDone = false;
			}
			if (searchDone == false) {
				if (searchTask != null) {
					searchTask.stopSearch();
				}
				searchWord = word;
				if (word.length() > 0) {
					searchResults.clear();
					selectionAdapter.notifyDataSetChanged();
					searchTask = new SearchTask(word);
					searchTask.startTask();
				}
				return;
			}
			if (next) {
				// Moves around the results in a circle: with 3 results, next from index 2 goes to
				// 0 and back from 0 goes to 2.
				if (searchIndex + 1 >= searchResults.size()) {
					searchIndex = 0;
				} else {
					searchIndex += 1;
				}
			} else {
				if (searchIndex - 1 < 0) {
					searchIndex = searchResults.size() - 1;
				} else {
					searchIndex -= 1;
				}
			}

			// With no results the back step leaves searchIndex at -1, and this check keeps it from
			// being used.
			if (searchResults.size() > 0 && searchResults.size() > searchIndex) {
				selectionAdapter.notifyDataSetChanged();
				appListView.setSelection(searchResults.get(searchIndex));
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
			// Any error clears searchDone, so the next forward or back click starts a new search.
			searchDone = false;
			return;
		}
	}

	/**
	 * Clears the rows and any open dialog before rescanning, so the list is empty while loading.
	 */
	private void reloadList() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (selectionAdapter != null) {
			selectionAdapter.clear();
			selectionAdapter.notifyDataSetChanged();
		}
		loadApps();
	}
	
	/**
	 * Shows a banner ad only when getNetworkType returns neither 0 nor -1 and
	 * FileIntentHelper.isGingerbreadOrLater is true; otherwise the ad area is hidden.
	 */
	private void loadAds() {
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		NetworkState networkState = NetworkState.getInstance();
		int networkType = networkState.getNetworkType(this);
		if (networkType != 0 && networkType != -1) {
			if (FileIntentHelper.isGingerbreadOrLater() == true) {
				adLayout.setVisibility(View.VISIBLE);
				ImageView selfAdIv = (ImageView) findViewById(R.id.selfAdIv);
				// The app's own image is shown first and stays visible if the banner fails; it is
				// hidden once a banner loads.
				selfAdIv.setVisibility(View.VISIBLE);

				try {
					AdView adView = new AdView(this);
					adView.setAdSize(AdSize.SMART_BANNER);
					adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
					adView.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							super.onAdClosed();
						}

						@Override
						public void onAdFailedToLoad(int errorCode) {
							super.onAdFailedToLoad(errorCode);
							try {
								ImageView selfAdIv = (ImageView) findViewById(R.id.selfAdIv);
								selfAdIv.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								ErrorLogger.logException(e);
							}
						}

						@Override
						public void onAdLeftApplication() {
							super.onAdLeftApplication();
						}

						@Override
						public void onAdOpened() {
							super.onAdOpened();
						}

						@Override
						public void onAdLoaded() {
							super.onAdLoaded();
							try {
								ImageView selfAdIv = (ImageView) findViewById(R.id.selfAdIv);
								selfAdIv.setVisibility(View.INVISIBLE);
							} catch (Exception e) {
								ErrorLogger.logException(e);
							}
						}
					});

					adLayout.addView(adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			}else{
				adLayout.setVisibility(View.GONE);
			}
		}else{
			adLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Adapter positions of rows whose name matched the last finished search, in list order;
	 * getView reads it for highlighting and loadApps clears it because reloading invalidates the
	 * positions.
	 */
	private Vector<Integer> searchResults = new Vector<Integer>();
	/**
	 * Finds the rows whose shown name contains the keyword, ignoring case, while a cancellable
	 * spinner is shown; results are copied into searchResults only when the run ends unstopped.
	 */
	class SearchTask extends CommonTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;
		private boolean stopped = false;
		private String keyword = "";
		/**
		 * Private to this task; collected matches stay here until onSearchDone copies or discards
		 * them.
		 */
		private Vector<Integer> matchIndexes = new Vector<Integer>();

		public SearchTask(String keyword) {
			this.keyword = keyword;
		}

		@Override
		protected void onPreExecute() {
			stopped = false;
			progressDialog = ProgressDialogs.createProgressDialog(RestoreAppActivity.this);
			progressDialog.setMessage(getString(R.string.searching));
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			// Cancelling the spinner marks the task stopped and cancels it without interrupting
			// the running scan.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					stopped = true;
					SearchTask.this.cancel(false);
				}});
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (this.isCancelled()) {
				return true;
			}
			try {
				// Both sides are lowercased and the name is trimmed, so " Maps " matches the word
				// "AP".
				String pattern = keyword.toLowerCase();
				if (pattern.length() > 0) {
					ArrayAdapter<AppItem> adapter = selectionAdapter;
					if (adapter != null) {
						for (int i = 0; i < adapter.getCount(); i++) {
							AppItem item = adapter.getItem(i);
							String name = (item.label != null) ? item.label.toString() : item.file.getName();
							if (name.trim().toLowerCase().contains(pattern)) {
								matchIndexes.add(i);
							}

							// The stop flag is checked after each row, so a stopped search ends
							// within one more row.
							if (isStopped()) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}

			return true;
		}

		/**
		 * Marks the task stopped, blanks its keyword and cancels it if that has not already
		 * happened.
		 */
		public void stopSearch() {
			stopped = true;
			keyword = "";
			if (!this.isCancelled()) {
				this.cancel(false);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled run ends through the same path with result false, so its spinner is
			// still dismissed.
			onSearchDone(false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onSearchDone(result);
		}

		/**
		 * Dismisses this task's spinner, then publishes matches unless the task was stopped or the
		 * activity is finishing.
		 */
		protected void onSearchDone(Boolean result) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
				if (isStopped()) {
					return;
				}
				if (isFinishing()) {
					return;
				}

				// With no matches searchResults is left as it was, and startSearch or
				// navigateSearch already emptied it before the task began.
				if (matchIndexes.size() > 0) {
					searchResults.clear();
					searchResults.addAll(matchIndexes);
					searchIndex = 0;
					selectionAdapter.notifyDataSetChanged();
					appListView.setSelection(searchResults.get(searchIndex));
				}
			} finally {
				// The collected matches are discarded in every case, including the early returns.
				matchIndexes.clear();
			}
			// Only a run that was neither stopped nor finishing gets here, so only such a run
			// enables stepping through results.
			searchDone = true;
		}
		
		public String getKeyword(){
			return keyword;
		}

		private boolean isStopped() {
			return stopped || isCancelled();
		}
	}

	/**
	 * Built once: the APK icon is the fallback for an empty URI and for a failed load, and icons
	 * are cached in memory and on disk.
	 */
	private void initDisplayOptions() {
		if (displayOptions == null) {
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
			displayOptions = builder.showImageForEmptyUri(R.drawable.file_apk_icon)
					.showImageOnFail(R.drawable.file_apk_icon)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.build();
		}
	}
	
	/**
	 * Walks every list position in order and returns the checked items; an empty list means
	 * nothing is selected.
	 */
	private List<AppItem> getCheckedItems(){
		final ListView appListView = this.appListView;
		int count = appListView.getCount();
		ArrayList<AppItem> map = new ArrayList<AppItem>();
		for(int i=0; i<count; i++){
			AppItem ai = (AppItem)appListView.getItemAtPosition(i);
			if(ai.checked){
				map.add(ai);
			}
		}
		return map;
	}

	/**
	 * Plain string prefix test of each absolute path against archivePath; true as soon as one item
	 * matches.
	 */
	private static boolean containsArchived(List<AppItem> items, String archivePath) {
		for (AppItem ai : items) {
			if (ai.file.getAbsolutePath().startsWith(archivePath)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts one install request per checked item, in list order, without waiting for any to
	 * finish.
	 */
	void restoreSelectedApps() {
		List<AppItem> map = getCheckedItems();
		if (map == null || map.size() == 0) {
			DialogHelper.showMessage(RestoreAppActivity.this, R.string.msg_noselect_file);
			return;
		}
		List<AppItem> checkedList = map;
		int listSize = checkedList.size();
		// restore install 1by1
		for (int i = 0; i < listSize; i++) {
			AppItem ai = checkedList.get(i);
			restoreApp(ai);
		}
	}

	/**
	 * Builds an install intent for the APK and starts it only when some activity can handle it;
	 * otherwise the install failure notice is shown and a warning logged.
	 */
	private void restoreApp(final RestoreAppActivity.AppItem selected) {
		Intent intent = FileIntentHelper.createApkIntent(this, selected.file);
		final boolean hasResult;
		if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
			hasResult = true;
		} else {
			hasResult = false;
		}
		if (hasResult) {
			try {
				startActivity(intent);
			} catch (Exception e) {
				ErrorLogger.logException(e);
				// A launch error shows its message as a toast only when the message is not empty.
				if(StringUtils.isNotEmpty(e.getMessage())){
					ToastUtil.showToastWithDuration(RestoreAppActivity.this, e.getMessage(),Toast.LENGTH_SHORT);
				}
			}
		} else if(!hasResult){
			DialogHelper.showMessage(RestoreAppActivity.this, R.string.install_fail);
			ErrorLogger.logWarning(RestoreAppActivity.class.getName(), "No activity found to handle the install request.");
		}
	}
	
	/**
	 * Checks or unchecks every row, then opens selection mode when checking and closes it when
	 * unchecking, with the title set to the new count.
	 */
	void setAllChecked(boolean checked){
		final ListView appListView = this.appListView;
		int count = appListView.getCount();
		for(int i=0; i<count; i++){
			AppItem ai = (AppItem)appListView.getItemAtPosition(i);
			ai.checked = checked;
		}
		selectionAdapter.notifyDataSetChanged();
		int selected = selectionAdapter.getSelectedCount();
		if(checked){
			showActionMode();
		}else{
			finishActionMode();
		}
		updateActionTitle(selected);
	}
	
	/**
	 * Builds the comparator for a sort type: 0 name, 1 size, 2 install state, 3 date, 4 path.
	 * direction is 1 for ascending and -1 for descending, and multiplying by it reverses the
	 * order.
	 */
	Comparator<AppItem> createComparator(int type, final int direction) {
		Comparator<AppItem> c = null;
		switch (type) {
		case 0:
			c = new Comparator<AppItem>() {
				Collator sCollator = Collator.getInstance();

				@Override
				public int compare(AppItem object1, AppItem object2) {
					String l1 = (object1.label == null) ? object1.file.getName() : object1.label.toString();
					String l2 = (object2.label == null) ? object2.file.getName() : object2.label.toString();
					// Names are compared with the default locale's Collator, with the file name
					// standing in when there is no label.
					return sCollator.compare(l1, l2) * direction;
				}
			};
			break;
		case 1:
			c = new Comparator<AppItem>() {
				@Override
				public int compare(AppItem object1, AppItem object2) {
					long s1 = object1.size;
					long s2 = object2.size;
					// Sizes are compared without subtraction so long values cannot overflow; 100
					// against 200 gives -1, and with direction -1 that becomes 1, putting the
					// larger file first.
					int result = (s1 == s2) ? 0 : ((s1 < s2) ? -1 : 1);
					return result * direction;
				}
			};
			break;
		case 2:
			c = new Comparator<AppItem>() {
				@Override
				public int compare(AppItem object1, AppItem object2) {
					// installState values are 0 to 3, so the difference stays small; state 1
					// against state 3 gives -2, which sorts state 1 first when ascending.
					return (object1.installState - object2.installState) * direction;
				}
			};
			break;
		case 3:
			c = new Comparator<AppItem>() {
				@Override
				public int compare(AppItem object1, AppItem object2) {
					long t1 = object1.file.lastModified();
					long t2 = object2.file.lastModified();
					int result = (t1 == t2) ? 0 : ((t1 < t2) ? -1 : 1);
					return result * direction;
				}
			};
			break;
		case 4:
			c = new Comparator<AppItem>() {
				@Override
				public int compare(AppItem object1, AppItem object2) {
					// Compares the File objects by path.
					return object1.file.compareTo(object2.file) * direction;
				}
			};
			break;
		}

		// Any other type returns null, and callers then leave the order unchanged.
		return c;
	}

	/**
	 * Settings screen built in code; it reads its starting values from the extras the caller
	 * passed and writes each change back into the same intent that becomes its result.
	 */
	public static final class RestoreAppSettings extends CommonPreferenceActivity {
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
            ColorTitlePreferenceCategory optionCategory = new ColorTitlePreferenceCategory(this);
            optionCategory.setTitle(R.string.preference);
            getPreferenceScreen().addPreference(optionCategory);
            
            Preference restorePathPref = new Preference(this);
            restorePathPref.setKey("app_restore_dir");
            restorePathPref.setTitle(R.string.scan_dir);
            optionCategory.addPreference(restorePathPref);
            
            CheckBoxPreference showSizeChk = new CheckBoxPreference(this);
            showSizeChk.setKey("show_size");
            showSizeChk.setTitle(R.string.show_file_size);
            showSizeChk.setSummary(R.string.show_file_size_sum);
            optionCategory.addPreference(showSizeChk);

            CheckBoxPreference showDateChk = new CheckBoxPreference(this);
            showDateChk.setKey("show_date");
            showDateChk.setTitle(R.string.show_file_date);
            showDateChk.setSummary(R.string.show_file_date_sum);
            optionCategory.addPreference(showDateChk);

            CheckBoxPreference showPathChk = new CheckBoxPreference(this);
            showPathChk.setKey("show_path");
            showPathChk.setTitle(R.string.show_file_path);
            showPathChk.setSummary(R.string.show_file_path_sum);
            optionCategory.addPreference(showPathChk);
            
            ColorTitlePreferenceCategory sortCategory = new ColorTitlePreferenceCategory(this);
            sortCategory.setTitle(R.string.sort);
            getPreferenceScreen().addPreference(sortCategory);
            
            Preference typePref = new Preference(this);
            typePref.setKey("sort_order_type");
            typePref.setTitle(R.string.sort_type);
            sortCategory.addPreference(typePref);

            Preference directionPref = new Preference(this);
            directionPref.setKey("sort_direction");
            directionPref.setTitle(R.string.sort_direction);
            sortCategory.addPreference(directionPref);
            
            setRestoreDirSummary();
            setSortOrderSummary();
            setSortDirectionSummary();

	        initCheckBox("show_size");
	        initCheckBox("show_date");
	        initCheckBox("show_path");
            
	        // The result is this screen's own intent object, and the click handlers below later
	        // write into that same object.
	        setResult(RESULT_OK, getIntent());
	    }
	    
	    void setRestoreDirSummary(){
	    	// use the configured restore folder, otherwise the default one
	        String backupDir = getIntent().getStringExtra("app_restore_dir");
	        if (backupDir == null) {
	        	backupDir = getIntent().getStringExtra("default_restore_dir");
	        }

	        Preference restorePref = findPreference("app_restore_dir");
	        restorePref.setSummary(backupDir);
	    }
	    
	    void initCheckBox(String key){
            // A missing extra counts as checked.
            boolean value = getIntent().getBooleanExtra(key, true);
            CheckBoxPreference showSizeChk = (CheckBoxPreference) findPreference(key);
            showSizeChk.setChecked(value);
	    }
	    
	    /**
	     * The summary cases match the sort types of createComparator and the order of the choice
	     * list below.
	     */
	    void setSortOrderSummary(){
            String summary = null;
            int type = getIntent().getIntExtra("sort_order_type", 0);
	        switch (type) {
	        case 0:
	            summary = getString(R.string.name);
	            break;
	        case 1:
	            summary = getString(R.string.file_size);
	            break;
	        case 2:
	            summary = getString(R.string.installation);
	            break;
	        case 3:
	            summary = getString(R.string.file_date);
	            break;
            case 4:
                summary = getString(R.string.file_path);
                break;
	        }
	        Preference typePref = findPreference("sort_order_type");
	        typePref.setSummary(summary);
	    }
	    
	    void setSortDirectionSummary(){
            int direction = getIntent().getIntExtra("sort_direction", 1);
            // Only 1 reads as ascending; any other value, such as -1, reads as descending.
            String summary = (direction == 1) ? getString(R.string.ascending) : getString(R.string.descending);
            
            Preference directionPref = findPreference("sort_direction");
            directionPref.setSummary(summary);
	    }
	    
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	        // Changes are stored as extras on this intent, which is the result delivered to
	        // onActivityResult.
	        final Intent intent = getIntent();

	        if ("app_restore_dir".equals(preference.getKey())) {
	        	// Tapping the folder entry only shows a warning; the folder is not changed here.
	        	new RoundCornerAlertDialogBuilder(this)
	        			.setTitle(R.string.warning)
	        			.setMessage(R.string.warning_restorelocation_change)
	        			.setPositiveButton(R.string.ok, null)
	        			.show();
			} else if ("search_sub_dir".equals(preference.getKey())) {
				CheckBoxPreference subDirChk = (CheckBoxPreference) findPreference("search_sub_dir");
				intent.putExtra("search_sub_dir", subDirChk.isChecked());
			} else if ("show_size".equals(preference.getKey())) {
	            CheckBoxPreference showSizeChk = (CheckBoxPreference) findPreference("show_size");
		        intent.putExtra("show_size", showSizeChk.isChecked());
	        } else if ("show_date".equals(preference.getKey())) {
	            CheckBoxPreference showDateChk = (CheckBoxPreference) findPreference("show_date");
		        intent.putExtra("show_date", showDateChk.isChecked());
	        } else if ("show_path".equals(preference.getKey())) {
	            CheckBoxPreference showPathChk = (CheckBoxPreference) findPreference("show_path");
		        intent.putExtra("show_path", showPathChk.isChecked());
	        } else if ("sort_order_type".equals(preference.getKey())) {
	        	DialogInterface.OnClickListener singleChoiceListener = new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // The chosen index is stored directly as the sort type, 0 to 4.
	                    intent.putExtra("sort_order_type", which);
	                	dialog.dismiss();
	                	setSortOrderSummary();
	                }
	            };

	        	new RoundCornerAlertDialogBuilder(this)
	        			.setTitle(R.string.sort_type)
	        			.setPositiveButton(R.string.close, null)
	        			.setSingleChoiceItems(new String[] {getString(R.string.name), getString(R.string.file_size)
	        					, getString(R.string.installation), getString(R.string.file_date), getString(R.string.file_path) }, intent.getIntExtra("sort_order_type", 0), singleChoiceListener)
	        			.create()
	        			.show();
			} else if ("sort_direction".equals(preference.getKey())) {
				DialogInterface.OnClickListener singleChoiceListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The first choice maps to 1, ascending, and the second to -1, descending,
						// the multiplier createComparator expects.
						intent.putExtra("sort_direction", (which == 0) ? 1 : -1);
						dialog.dismiss();
						setSortDirectionSummary();
					}
				};

                new RoundCornerAlertDialogBuilder(this)
                        .setTitle(R.string.sort_direction)
                        .setPositiveButton(R.string.close, null)
                        .setSingleChoiceItems(new String[] { getString(R.string.ascending), getString(R.string.descending) },
                                (intent.getIntExtra("sort_direction", 1) == 1) ? 0 : 1,
                                singleChoiceListener)
                        .create()
                        .show();

			} else {
				// Any other preference is left to default handling.
				return false;
			}
        	return true;
	    }
	}
}
