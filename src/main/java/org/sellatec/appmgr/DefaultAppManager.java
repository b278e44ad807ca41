/*
 * Shows file categories in an expandable list and, when one is picked, flips to a list of the
 * installed apps that can open it, with the current choice checked. Data is built in the
 * doInBackground of CategoryLoadTask and DetailLoadTask and applied in their onPostExecute by
 * swapping the activity's shared lists (categories, appsByCategory, userApps, detailApps) and
 * notifying the adapters. Each reload cancels the task it replaces, and a cancelled task's results
 * are dropped. The flipper child index (0 for categories, 1 for detail) decides what onResume and
 * the back key reload. A switch lets the user store a per-extension app choice through
 * UserDefineAppDao, which later loads prefer over the system's resolved app.
 */
package org.sellatec.appmgr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.sellatec.appmgr.db.AssociateDbController;
import org.sellatec.appmgr.db.UserDefineAppDao;
import org.sellatec.appmgr.db.UserDefineAppModel;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.tutorial.OutsideTouchListener;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;

/**
 * The activity is also the click listener for the two action buttons, the two help buttons and the
 * manual-assign switch; onClick tells them apart by comparing the view reference.
 */
public class DefaultAppManager extends Activity implements View.OnClickListener {

	//task
	private CategoryLoadTask categoryTask;
	/**
	 * At most one detail load is meant to run; loadDetail cancels the previous task before
	 * starting a new one.
	 */
	private DetailLoadTask detailTask;
	
	private TextView titleView;
	private ViewFlipper flipper;
	private ExpandableListView categoryListView;
	private ListView detailListView;
	private View emptyView;
	private Button setDefaultButton, clearDefaultButton;
	private ImageButton setDefaultHelpButton, clearHelpButton;
	private ViewGroup setDefaultGroup, clearGroup;
	private ViewSwitcher buttonSwitcher;
	private SwitchCompat manualAssignSwitch;
	/**
	 * Per-instance guard, so showManualAssignHint reads preferences and may show its dialog at
	 * most once per activity instance.
	 */
	private boolean manualAssignHintShown;
	private CategoryAdapter categoryAdapter;
	private DetailAdapter detailAdapter;

	private AppResolver appResolver;
	private String title;
	private String noInstalledAppText, noDefaultAppText;
	private UserDefineAppDao userAppDao;
	
	private ProgressDialog progressDialog;
	
	private HelpView helpPopup;
	
	//datasource
	private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
	/**
	 * Maps a top-level category label to its child rows. Only categories that have a sub-array get
	 * an entry, so a missing key means the group has no children and a click on it opens the
	 * detail page directly.
	 */
	private Hashtable<String, ArrayList<CategoryItem>> appsByCategory = new Hashtable<String, ArrayList<CategoryItem>>();
	/**
	 * Saved manual assignments with their resolved label and icon, replaced as a whole by each
	 * CategoryLoadTask.
	 */
	private ArrayList<UserAppItem> userApps = new ArrayList<UserAppItem>();
	/**
	 * Shared by DetailAdapter and PopupAdapter, so a position in the assignment dialog is the same
	 * index into this list. updateDetailView replaces it by reference.
	 */
	private ArrayList<ResolvedApp> detailApps = new ArrayList<ResolvedApp>();
	
	/**
	 * Null until a detail page is first opened; onResume and the buttons check it before use.
	 */
	private String currentType;
	/**
	 * Empty when a top-level category is shown, or the child label when a sub-category is shown.
	 */
	private String currentSubType = "";
	/**
	 * Extension reported by the resolver for the shown type. It stays empty until a detail load
	 * finishes, which keeps the switch from saving anything in the meantime.
	 */
	private String currentExtension = "";
	/**
	 * Saved model for the shown sub-category; unchecking the switch deletes this one.
	 */
	private UserDefineAppModel currentUserApp;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added. This one enables
		// setProgressBarIndeterminateVisibility, which both tasks call.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.defaultapp_category_list);
		
		appResolver = new AppResolver(this);
		
		this.noInstalledAppText = getString(R.string.no_installed_app);
		this.noDefaultAppText = getString(R.string.no_default_app);
		
		initViews();
		initLists();
		
		title = getString(R.string.defapp_category_list);
		setTitleText(title);
		flipper.setDisplayedChild(0);
		
		// The database controller lives in a static field on the application object. It is created
		// and opened only the first time, then reused by later activity instances.
		if(ImageViewerApp.appManagerDatabase == null) {
			ImageViewerApp.appManagerDatabase = new AssociateDbController(ImageViewerApp.getInstance());
			ImageViewerApp.appManagerDatabase.OpenDB();
		}
		userAppDao = new UserDefineAppDao(ImageViewerApp.appManagerDatabase);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Returning from a system screen started by the buttons may have changed defaults. The
		// category page reloads with a progress dialog, and the detail page reloads for the
		// remembered type and subtype.
		if(flipper.getDisplayedChild() == 0)
			reloadCategories(true);
		else if(currentType != null && currentType.length() > 0)
			loadDetail(currentType, currentSubType);
	}
	
	private void initViews() {
		titleView = (TextView)findViewById(R.id.titleTv);
		flipper = (ViewFlipper)findViewById(R.id.flipper);
		categoryListView = (ExpandableListView)findViewById(R.id.categoryListView);
		
		detailListView = (ListView)findViewById(R.id.detListView);
		emptyView = findViewById(R.id.detEmptyView);
		setDefaultButton = (Button)findViewById(R.id.defSetButton);
		setDefaultButton.setOnClickListener(this);
		clearDefaultButton = (Button)findViewById(R.id.clearSetButton);
		clearDefaultButton.setOnClickListener(this);
		setDefaultHelpButton = (ImageButton)findViewById(R.id.defSetHelpBtn);
		setDefaultHelpButton.setOnClickListener(this);
		clearHelpButton = (ImageButton)findViewById(R.id.clearHelpBtn);
		clearHelpButton.setOnClickListener(this);
		setDefaultGroup = (ViewGroup)findViewById(R.id.defSetViewGrp);
		clearGroup = (ViewGroup)findViewById(R.id.clearSetViewGrp);
		buttonSwitcher = (ViewSwitcher)findViewById(R.id.buttonViewSwitch);
		manualAssignSwitch = (SwitchCompat)findViewById(R.id.manualAssignSwitch);
		manualAssignSwitch.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// On the detail page, back returns to the category page and reloads it without a dialog
		// instead of closing the activity.
		if(flipper.getDisplayedChild() != 0) {
			setTitleText(title);
			flipper.setDisplayedChild(0);
			
			reloadCategories(false);
		}else {
			super.onBackPressed();
		}
	}
	
	private void initLists() {
		categoryAdapter = new CategoryAdapter(this);
		categoryListView.setDrawSelectorOnTop(true);
		categoryListView.setAdapter(categoryAdapter);
		categoryListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
				// Only groups with no children navigate. Returning true consumes the click so the
				// list does not try to expand. Groups with children return false, and the list
				// expands or collapses them.
				if(categoryAdapter.getChildrenCount(groupPosition) == 0) {
					final CategoryItem item = (CategoryItem)categoryAdapter.getGroup(groupPosition);
					if(item != null) {
						// The page switch runs 400 ms later, and the isFinishing check skips it if
						// the activity closes in between. The buttons and switch stay hidden until
						// DetailLoadTask decides whether to fade them in.
						categoryListView.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(isFinishing() == false) {
									buttonSwitcher.setVisibility(View.GONE);
									manualAssignSwitch.setVisibility(View.GONE);
									flipper.setDisplayedChild(1);
									loadDetail(item.label, "");
								}
							}
						}, 400);
					}
					return true;
				}
				return false;
			}
		});
		categoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
				// A child click passes the parent label as type and the child label as subtype,
				// e.g. "Audio" plus one entry of the audio sub-array.
				final CategoryItem app = (CategoryItem)categoryAdapter.getGroup(groupPosition);
				final CategoryItem subApp = (CategoryItem)categoryAdapter.getChild(groupPosition, childPosition);
				if(app != null && subApp != null) {
					categoryListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(isFinishing() == false) {
								buttonSwitcher.setVisibility(View.GONE);
								manualAssignSwitch.setVisibility(View.GONE);
								flipper.setDisplayedChild(1);
								loadDetail(app.label, subApp.label);
							}
						}
					}, 400);
					return true;
				}
				return false;
			}
		});
		
		detailAdapter = new DetailAdapter(this);
		detailListView.setAdapter(detailAdapter);
		detailListView.setDrawSelectorOnTop(true);
		detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			}
		});
		
	}
	
	/**
	 * Cancelling the running task before replacing it means a slower earlier load cannot overwrite
	 * newer data, because updateCategoryView returns early for a cancelled task.
	 */
	private synchronized void reloadCategories(boolean progressVisible) {
		if(categoryTask != null)
			categoryTask.cancelTask();
		categoryTask = new CategoryLoadTask(progressVisible);
		categoryTask.startTask(new Void[]{null});
	}
	
	/**
	 * Resetting currentUserApp and currentExtension before the task runs keeps switch taps during
	 * loading from acting on the previous page's assignment.
	 */
	private synchronized void loadDetail(final String type, final String subtype) {
		this.currentType = type;
		this.currentSubType = subtype;
		this.currentUserApp = null;
		currentExtension = "";
		if(detailTask != null)
			detailTask.cancelTask();
		detailTask = new DetailLoadTask();
		detailTask.startTask(new String[]{type, subtype});
	}
	
	/**
	 * Resolves a saved assignment's label and icon from the package manager in the constructor.
	 * Any failure is logged and leaves label and icon null, so callers must cope with both.
	 */
	class UserAppItem {
		UserDefineAppModel model;
		String label;
		Bitmap icon;
		
		public UserAppItem(UserDefineAppModel userModel) {
			this.model = userModel;
			
			// retrieve app label and icon
			ComponentName componentName = new ComponentName(model.packageName, model.className);
			try {
				final ActivityInfo info = getPackageManager()
						.getActivityInfo(componentName, 0);
				this.label = info.applicationInfo.loadLabel(getPackageManager())
						.toString();
				Drawable icon = info.loadIcon(getPackageManager());
				BitmapDrawable bmpDraw = null;
				// Drawables that are not bitmaps are drawn onto an ARGB_8888 bitmap of their
				// intrinsic size. If that size is not positive, createBitmap throws and the catch
				// leaves the icon null.
				if(icon instanceof BitmapDrawable) {
					bmpDraw = (BitmapDrawable)icon;
				}
				if(bmpDraw == null) {
					Bitmap drawable2Bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(drawable2Bitmap);
					icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					icon.draw(canvas);
					bmpDraw = new BitmapDrawable(drawable2Bitmap);
				}
				if(bmpDraw != null) {
					this.icon = bmpDraw.getBitmap();
					if(this.icon != null) {
						this.icon = BitmapUtils.scaleToFit(this.icon, 70);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} catch (OutOfMemoryError e) {
				ErrorLogger.log(e);
			}
		}
	}
	
	/**
	 * One row of the category list, used for both groups and children. label is the category name,
	 * and appLabel and appIcon describe the app that would open it.
	 */
	class CategoryItem {
		public Bitmap typeIcon = null;
		public String label = "";
		public String appLabel = "";
		public Bitmap appIcon = null;
		public boolean isDefault = false;
	}
	
	/**
	 * Tasks are cancelled before the lists are cleared, so a finishing load does not refill them.
	 * Errors are logged so super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			if(categoryTask != null) 
				categoryTask.cancelTask();
			if(detailTask != null)
				detailTask.cancelTask();
			
			//recycle bitmaps
			for(int i=0; i<categories.size(); i++) {
				final CategoryItem item = categories.get(i);
				if(item.typeIcon != null) {
					// Bitmaps are recycled explicitly only below Honeycomb, where pixel memory
					// sits outside the Java heap. On newer releases the references are just
					// dropped.
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
						if(item.typeIcon.isRecycled() == false) {
							item.typeIcon.recycle();
						}
					}
					item.typeIcon = null;
				}
				if(item.appIcon != null) {
					if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
						if(item.appIcon.isRecycled() == false) {
							item.appIcon.recycle();
						}
					}
					item.appIcon = null;
				}
			}
			categories.clear();
			appsByCategory.clear();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		super.onDestroy();
	}
	
	/**
	 * Groups and children share one row layout, so one holder type serves both.
	 */
	class GroupViewHolder {
		public ImageView typeIcon, appIcon, groupIndicator;
		public TextView typeName;
		public TextView appName;
	}
	
	class DetailViewHolder {
		public ImageView icon, checkIcon;
		public TextView name;
		public TextView defaultLabel;
	}
	
	class PopupViewHolder {
		public ImageView icon;
		public TextView name;
	}
	
	/**
	 * selected marks the entry shown as the current choice in the detail list.
	 */
	class ResolvedApp {
		public String label, packageName, activityName;
		public Bitmap icon;
		public boolean selected;
	}
	
	/**
	 * Reads the activity's categories and appsByCategory fields on every call. Replacing those
	 * fields and calling notifyDataSetChanged is therefore all a refresh needs.
	 */
	class CategoryAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener {
		
		private Context context;
		private LayoutInflater inflater;
		/**
		 * Groups with children start at 10 dp to leave room for the arrow, childless groups at 40
		 * dp so their text lines up, and children at 50 dp to indent under their group.
		 */
		private final int smallPadding;
		private final int groupPadding;
		private final int childPadding;
		
		public CategoryAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			smallPadding = (int)DisplayUtil.dpToPx(DefaultAppManager.this, 10f);
			groupPadding = (int)DisplayUtil.dpToPx(DefaultAppManager.this, 40f);
			childPadding = (int)DisplayUtil.dpToPx(DefaultAppManager.this, 50f);
		}
		
		@Override
		public int getGroupCount() {
			return categories.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if(groupPosition >= 0 && groupPosition < categories.size()) {
				return categories.get(groupPosition);
			}
			return null;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if(groupPosition >= 0 && groupPosition < categories.size()) {
				final CategoryItem group = categories.get(groupPosition);
				ArrayList<CategoryItem> list = appsByCategory.get(group.label);
				if(list != null)
					return list.size();
			}
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(groupPosition >= 0 && groupPosition < categories.size()) {
				final CategoryItem group = categories.get(groupPosition);
				// Children are found by the group's label, so two categories with the same label
				// would share one child list.
				ArrayList<CategoryItem> list = appsByCategory.get(group.label);
				if(list != null) {
					if(childPosition < list.size()) {
						return list.get(childPosition);
					}else {
						return null;
					}
				}
			}
			return null;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,ViewGroup parent) {
			GroupViewHolder holder;
			if(convertView == null) {
				holder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.defaultapp_category_item, null);
				holder.typeIcon = (ImageView)convertView.findViewById(R.id.fileTypeIconIv);
				holder.typeName = (TextView)convertView.findViewById(R.id.fileTypeTv);
				holder.appIcon = (ImageView)convertView.findViewById(R.id.appIconIv);
				holder.appName = (TextView)convertView.findViewById(R.id.appName);
				holder.groupIndicator = (ImageView)convertView.findViewById(R.id.groupIndicatorIv);
				convertView.setTag(holder);
			}else {
				holder = (GroupViewHolder)convertView.getTag();
			}
			
			CategoryItem item = (CategoryItem)getGroup(groupPosition);
			if(item != null) {
				holder.typeIcon.setImageBitmap(item.typeIcon);
				holder.typeName.setText(item.label);
				holder.appIcon.setImageBitmap(item.appIcon);
				holder.appName.setText(item.appLabel);
				
				if(getChildrenCount(groupPosition) > 0) {
					if(isExpanded) {
						holder.groupIndicator.setImageResource(R.drawable.group_arrow_down);
					}else {
						holder.groupIndicator.setImageResource(R.drawable.group_arrow_right);
					}
					holder.groupIndicator.setVisibility(View.VISIBLE);
					
					// Padding and the indicator are set on every bind because one recycled view
					// may serve a group with children and then one without.
					convertView.setPadding(smallPadding, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
				}else {
					holder.groupIndicator.setVisibility(View.GONE);
					
					convertView.setPadding(groupPadding, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
				}
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if(convertView == null) {
				holder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.defaultapp_category_item,null);
				holder.typeIcon = (ImageView)convertView.findViewById(R.id.fileTypeIconIv);
				holder.typeName = (TextView)convertView.findViewById(R.id.fileTypeTv);
				holder.appIcon = (ImageView)convertView.findViewById(R.id.appIconIv);
				holder.appName = (TextView)convertView.findViewById(R.id.appName);
				holder.groupIndicator = (ImageView)convertView.findViewById(R.id.groupIndicatorIv);
				// The hidden indicator and child padding are set only when the view is inflated.
				// This holds as long as child rows are recycled only as child rows.
				holder.groupIndicator.setVisibility(View.GONE);
				
				convertView.setPadding(childPadding, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
				
				convertView.setTag(holder);
			}else {
				holder = (GroupViewHolder)convertView.getTag();
			}
			
			CategoryItem item = (CategoryItem)getChild(groupPosition, childPosition);
			if(item != null) {
				holder.typeIcon.setImageBitmap(item.typeIcon);
				holder.typeName.setText(item.label);
				holder.appIcon.setImageBitmap(item.appIcon);
				holder.appName.setText(item.appLabel);
			}
			
			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			
		}
	}
	
	/**
	 * Lists the same detailApps with a simpler row for the assignment dialog. The dialog's click
	 * handler relies on row position equalling the index into detailApps.
	 */
	class PopupAdapter extends BaseAdapter {
		
		private Context context;
		private LayoutInflater inflater;
		
		public PopupAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return detailApps.size();
		}

		@Override
		public Object getItem(int position) {
			if(position >= 0 && position < detailApps.size()) {
				return detailApps.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PopupViewHolder holder;
			if(convertView == null) {
				holder = new PopupViewHolder();
				convertView = inflater.inflate(R.layout.defaultapp_category_detail_popup, null);
				holder.icon = (ImageView)convertView.findViewById(R.id.appIconIv);
				holder.name = (TextView)convertView.findViewById(R.id.appNameTv);

				convertView.setTag(holder);
			}else {
				holder = (PopupViewHolder)convertView.getTag();
			}
			
			ResolvedApp item = (ResolvedApp)getItem(position);
			if(item != null) {
				holder.icon.setImageBitmap(item.icon);
				holder.name.setText(item.label);
			}
			
			return convertView;
		}
	}
		
	class DetailAdapter extends BaseAdapter {
		
		private Context context;
		private LayoutInflater inflater;
		
		public DetailAdapter(Context c) {
			context = c;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return detailApps.size();
		}

		@Override
		public Object getItem(int position) {
			if(position >= 0 && position < detailApps.size()) {
				return detailApps.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DetailViewHolder holder;
			if(convertView == null) {
				holder = new DetailViewHolder();
				convertView = inflater.inflate(R.layout.defaultapp_category_detail, null);
				holder.icon = (ImageView)convertView.findViewById(R.id.appIconIv);
				holder.name = (TextView)convertView.findViewById(R.id.appNameTv);
				holder.checkIcon = (ImageView)convertView.findViewById(R.id.checkIconIv);
				holder.defaultLabel = (TextView)convertView.findViewById(R.id.defaultTv);
				convertView.setTag(holder);
			}else {
				holder = (DetailViewHolder)convertView.getTag();
			}
			
			ResolvedApp item = (ResolvedApp)getItem(position);
			if(item != null) {
				holder.icon.setImageBitmap(item.icon);
				holder.name.setText(item.label);
				// Unselected rows keep the check's space (INVISIBLE) so names stay aligned, but
				// drop the default label entirely (GONE).
				if(item.selected) {
					holder.checkIcon.setVisibility(View.VISIBLE);
					holder.defaultLabel.setVisibility(View.VISIBLE);
				}else {
					holder.checkIcon.setVisibility(View.INVISIBLE);
					holder.defaultLabel.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		if(setDefaultButton == v) {
			if(currentType != null && currentType.length() > 0) {
				// Builds an intent from the resolver for the shown type and subtype and starts it.
				// Nothing happens before a type has been chosen.
				Intent intent = appResolver.createIntent(this, currentType, currentSubType);
				startActivity(intent);
			}
		}else if(clearDefaultButton == v) {
			if(currentType != null && currentType.length() > 0) {
				// Opens the intent from createAppDetailsIntent for the package of the activity
				// that findActivity returns. Nothing happens if no activity or package is found,
				// and a failing start is only logged.
				ResolveInfo info = appResolver.findActivity(this, currentType, currentSubType);
				if(info != null) {
					String packageName = info.activityInfo.applicationInfo.packageName;
					if(packageName != null && packageName.length() > 0) {
						try {
							Intent intent = appResolver.createAppDetailsIntent(packageName);
							startActivity(intent);
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				}
			}
		}else if(setDefaultHelpButton == v) {
			// Only one help popup is kept; the previous one is dismissed before a new one is shown
			// over its button.
			if(helpPopup != null)
				helpPopup.dismiss();
			helpPopup = new HelpView(this);
			helpPopup.setBackgroundImage(R.drawable.defapp_help_setdefault);
			helpPopup.setOutsideTouchListener(new OutsideTouchListener() {
				@Override
				public void onOutsideTouch() {
					
				}
			});
			helpPopup.showOn(setDefaultHelpButton);
		}else if(clearHelpButton == v) {
			if(helpPopup != null)
				helpPopup.dismiss();
			helpPopup = new HelpView(this);
			helpPopup.setBackgroundImage(R.drawable.defapp_help_clear);
			helpPopup.setOutsideTouchListener(new OutsideTouchListener() {
				@Override
				public void onOutsideTouch() {
					
				}
			});
			helpPopup.showOn(clearHelpButton);
		}else if(manualAssignSwitch == v) {
			// The dialog needs an extension from the last detail load and at least one listed app;
			// otherwise the tap does nothing. The title is the sub-category if set, otherwise the
			// category.
			if(manualAssignSwitch.isChecked()) {
				if(StringUtils.isNotEmpty(currentExtension) && detailApps != null && detailApps.size() > 0) {
					final String type = currentType;
					String message = StringUtils.isNotEmpty(currentSubType) ? currentSubType : type;
					PopupAdapter adapter = new PopupAdapter(this);
					new RoundCornerAlertDialogBuilder(this)
						.setTitle(message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						})
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Saves an enabled assignment of the tapped app's package and
								// activity to the current extension with the current time, then
								// reloads the page. The reload reads the record back and checks
								// that package.
								if(which >= 0 && which < detailApps.size()) {
									ResolvedApp item = detailApps.get(which);
									UserDefineAppModel defModel = new UserDefineAppModel(true, item.packageName, item.activityName, currentExtension, "", System.currentTimeMillis());
									userAppDao.Insert(defModel);
									
									loadDetail(currentType, currentSubType);
								}
							}
						})
						.show();
				}
			}else {
				// Unchecking deletes the shown sub-category's saved record and reloads. Nothing
				// happens when none was saved.
				if(currentUserApp != null) {
					userAppDao.Delete(currentUserApp);
					currentUserApp = null;
					if(currentType != null && currentType.length() > 0)
						loadDetail(currentType, currentSubType);
				}
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		FileIntentHelper.applyLocaleOverride(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTitleText(String title) {
		titleView.setText(title);
	}
	
	/**
	 * Cancelling the dialog with back cancels both tasks. Touches outside it are ignored so the
	 * dialog cannot vanish by accident.
	 */
	private void createProgressDialog() {
		progressDialog = ProgressDialogs.showProgressDialog(this, "", getString(R.string.msg_wait_a_moment));
		progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(isFinishing() == false) {
					if(categoryTask != null)
						categoryTask.cancelTask();
					if(detailTask != null)
						detailTask.cancelTask();
				}
			}
		});
	}
	
	private void dismissProgressDialog() {
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void fadeOut(final View v) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				v.setAlpha(1f);
				v.animate().alpha(0f).setDuration(1000).withEndAction(new Runnable() {
					@Override
					public void run() {
						v.setVisibility(View.GONE);
						v.setAlpha(1f);
					}
				});
			}else {
				v.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			v.setVisibility(View.GONE);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void fadeIn(final View v) {
		if(v.getVisibility() != View.VISIBLE)
			v.setVisibility(View.VISIBLE);
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				v.setAlpha(0f);
				v.animate().alpha(1f).setDuration(1000).withEndAction(new Runnable() {
					@Override
					public void run() {
						v.setVisibility(View.VISIBLE);
						v.setAlpha(1f);
					}
				});
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Two guards apply: the per-instance flag, and a stored preference. The preference is written
	 * only when the user ticks the checkbox and presses OK, so without the tick the hint comes
	 * back in the next activity instance.
	 */
	private void showManualAssignHint() {
		if(manualAssignHintShown == false) {
			manualAssignHintShown = true;
			SharedPreferences pref = getSharedPreferences("defaultapp_pref", MODE_PRIVATE);
			boolean didShow = pref.getBoolean("did_show_manual_assign", false);
			if(didShow == false) {
				String caption = getString(R.string.notice_caption);
				String msg = getString(R.string.defapp_manual_assign_explain);
				LayoutInflater factory = LayoutInflater.from(this);
				View alertDialogView = factory.inflate(R.layout.defaultapp_category_switch_explain, null, false);
				TextView tv = (TextView)alertDialogView.findViewById(R.id.manualAssignExplainTv);
				final CheckBox checkBox = (CheckBox)alertDialogView.findViewById(R.id.noMoreSeeCB);
				tv.setText(msg);
				
				new RoundCornerAlertDialogBuilder(this)
					.setTitle(caption)
					.setView(alertDialogView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(checkBox.isChecked()) {
								SharedPreferences sp = getSharedPreferences("defaultapp_pref", MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean("did_show_manual_assign", true);
								editor.apply();
							}
						}
					})
					.show();
			}
		}
	}

	/**
	 * Builds new category rows, sub-category lists and saved-assignment items in its own fields.
	 * updateCategoryView swaps them into the activity only if the task was not cancelled.
	 */
	class CategoryLoadTask extends CommonTask {
		private ArrayList<CategoryItem> categoryItems;
		private boolean cancelled = false;
		private Hashtable<String, ArrayList<CategoryItem>> subCategories = new Hashtable<String, ArrayList<CategoryItem>>();
		/**
		 * Shadows the activity field of the same name, which is why updateCategoryView must
		 * qualify the outer one.
		 */
		private ArrayList<UserAppItem> userApps = new ArrayList<UserAppItem>();
		private boolean showProgress;
		private ProgressDialog taskDialog;

		public CategoryLoadTask(boolean progressVisible) {
			showProgress = progressVisible;
		}

		/**
		 * Sets the flag that doInBackground and updateCategoryView check, and dismisses this
		 * task's own dialog.
		 */
		public void cancelTask() {
			cancelled = true;
			if (taskDialog != null)
				taskDialog.dismiss();
			this.cancel(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
			if (showProgress) {
				createProgressDialog();
				// Keeping this task's dialog lets cancelTask and onCancelled dismiss the right
				// one, even after a newer task has replaced progressDialog.
				taskDialog = progressDialog;
			}
		}
		
		@Override
		protected Object doInBackground(Object... args) {
			if (cancelled) {
				cancel(true);
			} else {
				// Saved assignments are loaded first so that fillCategoryItem can prefer them over
				// the system's choice.
				List<UserDefineAppModel> list = userAppDao.GetList();
				if (list != null) {
					for (UserDefineAppModel m : list) {
						UserAppItem item = new UserAppItem(m);
						userApps.add(item);
					}
				}

				categoryItems = new ArrayList<DefaultAppManager.CategoryItem>();
				subCategories = new Hashtable<String, ArrayList<CategoryItem>>();
				String[] categoryNames = getResources().getStringArray(R.array.categories);
				for (int i = 0; i < categoryNames.length; i++) {
					CategoryItem item = new CategoryItem();
					item.label = categoryNames[i];
					fillCategoryItem(item, item.label, "", userApps);
					String[] subCats = null;
					// Only "Audio" and "Video" (any case) get children, from their own string
					// arrays. Every other category gets no map entry.
					if (item.label.equalsIgnoreCase("Audio")) {
						subCats = getResources().getStringArray(R.array.audio_categories);
					} else if (item.label.equalsIgnoreCase("Video")) {
						subCats = getResources().getStringArray(R.array.video_categories);
					}

					if (subCats != null && subCats.length > 0) {
						ArrayList<CategoryItem> subItemList = new ArrayList<DefaultAppManager.CategoryItem>();
						for (int j = 0; j < subCats.length; j++) {
							CategoryItem subItem = new CategoryItem();
							subItem.label = subCats[j];
							fillCategoryItem(subItem, item.label,
									subItem.label, userApps);
							subItemList.add(subItem);
						}
						subCategories.put(item.label, subItemList);
					}
					categoryItems.add(item);
				}

				if (cancelled) {
					cancel(true);
				}
			}

			return null;
		}
		
		/**
		 * The resolver returns the activity for the category and subcategory and appends its file
		 * extension to exts. With no activity, the row says nothing is installed. An activity in
		 * the platform's "android" package with no saved match says there is no default. Otherwise
		 * the row shows the saved app if one matches, else the resolved app.
		 */
		private void fillCategoryItem(CategoryItem result,String category, String subCategory, ArrayList<UserAppItem> userApps) {
			StringBuilder exts = new StringBuilder();
			ResolveInfo activity = appResolver.resolveActivity2(DefaultAppManager.this, category, subCategory, exts);
			String fileExt = exts.toString();
			if(activity == null) {
				result.appLabel = noInstalledAppText;
			}else {
				UserAppItem checkItem = null;
				if(fileExt.length() > 0) {
					// The first saved item whose extension equals the resolved one wins, whatever
					// its enable flag. An empty extension skips matching entirely.
					for(UserAppItem userItem: userApps) {
						if(userItem.model != null) {
							if(fileExt.equals(userItem.model.fileExtension)) {
								checkItem = userItem;
								break;
							}
						}
					}
				}
				
				String defaultPackage = appResolver.getLabel(activity);
				if("android".equals(activity.activityInfo.packageName) && checkItem == null) {
					result.appLabel = noDefaultAppText;
				}else {
					if(checkItem != null) {
						result.appLabel = checkItem.label;
						result.appIcon = checkItem.icon;
					}else {
						result.appLabel = defaultPackage;
						BitmapDrawable d = (BitmapDrawable)appResolver.getIcon(activity);
						if(d != null) {
							result.appIcon = d.getBitmap();
							try {
								result.appIcon = BitmapUtils.scaleToFit(result.appIcon, 70);
							} catch (Exception e) {
								ErrorLogger.log(e);
							}  catch (OutOfMemoryError e) {
								ErrorLogger.log(e);
							}
						}else {
							result.appIcon = null;
						}
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			setProgressBarIndeterminateVisibility(false);
			if (taskDialog != null)
				taskDialog.dismiss();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			updateCategoryView((Void) result);
		}
		
		/**
		 * The dialog is dismissed before the cancellation check so it is never left showing. Old
		 * lists are cleared before the fields take the new ones.
		 */
		protected void updateCategoryView(Void result) {
			if(isFinishing() == false) {
				setProgressBarIndeterminateVisibility(false);
				if(showProgress)
					dismissProgressDialog();
				if(cancelled || isCancelled())
					return;
				
				if(categories != null)
					categories.clear();
				categories = categoryItems;
				
				if(appsByCategory != null)
					appsByCategory.clear();
				appsByCategory = subCategories;
				
				if(DefaultAppManager.this.userApps != null)
					DefaultAppManager.this.userApps.clear();
				DefaultAppManager.this.userApps = userApps;
				
				categoryAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Given {type, subtype}, it lists the activities that can open the type and marks the current
	 * choice. It also records the extension, the saved model and whether the system default is
	 * among the results, which updateDetailView then uses.
	 */
	class DetailLoadTask extends CommonTask {
		private ArrayList<ResolvedApp> resolvedApps;
		private boolean cancelled = false, defaultFound = false;
		private String type, subType, extension;
		private UserDefineAppModel savedModel;
				
		public void cancelTask() {
			cancelled = true;
			this.cancel(true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}
		
		@Override
		protected Object doInBackground(Object... args) {
			String[] array = (String[])args;
			return loadDetailData(array);
		}
		
		protected Void loadDetailData(String... args) {
			if(cancelled) {
				this.cancel(true);
			}else if(args == null || args[0] == null || args[0].length() == 0) {
				this.cancel(true);
			}else {
				this.type = args[0];
				this.subType = args[1];
				this.resolvedApps = new ArrayList<ResolvedApp>();
				// Apps are gathered only while the detail page is shown; otherwise resolvedApps
				// stays empty.
				if(flipper.getDisplayedChild() == 1) {
					if(StringUtils.isNotEmpty(type)) {
						List<ResolveInfo> list = appResolver.queryActivities(DefaultAppManager.this, type, subType);
						
						String defaultPackage = "";
						StringBuilder extensionBuilder = new StringBuilder();
						try {
							// Any failure here, including a null resolved activity, is logged and
							// leaves defaultPackage empty, so no entry is marked by default.
							defaultPackage = appResolver.resolveActivity2(DefaultAppManager.this, type, subType, extensionBuilder).activityInfo.applicationInfo.packageName;
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
						
						this.extension = extensionBuilder.toString();
						String manualPackage = "";
						boolean manualSet = false;
						// Only an enabled saved record contributes a manual package.
						if(StringUtils.isNotEmpty(extension)) {
							savedModel = userAppDao.Get(extension);
							if(savedModel != null && savedModel.enable) {
								manualPackage = savedModel.packageName;
							}
						}
					
						try {
							if(StringUtils.isNotEmpty(manualPackage)) {
								// The manual choice counts only if its package is still among the
								// queried activities. If that app was removed, manualSet stays
								// false and the system default is marked instead.
								for(ResolveInfo info: list) {
									String infoPackage = info.activityInfo.applicationInfo.packageName;
									if(StringUtils.isNotEmpty(manualPackage) && manualPackage.equals(infoPackage)) {
										manualSet = true;
										break;
									}
								}
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
							
						String checkType = type.toLowerCase();
						for(int i=0; i<list.size(); i++) {
							ResolveInfo info = list.get(i);
							if(info != null) {
								ResolvedApp app = new ResolvedApp();
								String packageName = info.activityInfo.applicationInfo.packageName;
								String activityName = info.activityInfo.name;
								String label = appResolver.getLabel(info);
								// type is lowercased first, so "Text File" also matches the check.
								if(!checkType.contains("text file") && packageName.startsWith("org.dalvero.zipperplus")) {
									continue;	//this app is only listed for text files
								}
								
								// With a manual choice, every entry from that package is checked,
								// and defaultFound is still tracked for the button choice. Without
								// one, only the first entry from the default package is checked:
								// for entries A, B, B2 with default package B, only B is.
								if(manualSet) {
									if(manualPackage.equals(packageName)) {
										app.selected = true;
									}else {
										app.selected = false;
									}
									
									if(defaultFound == false) {
										if(StringUtils.isNotEmpty(defaultPackage)) {
											if(defaultPackage.equals(packageName)) {
												defaultFound = true;
											}
										}
									}
								}else if(defaultFound == false && StringUtils.isNotEmpty(defaultPackage)) {
									if(defaultPackage.equals(packageName)) {
										app.selected = true;
										defaultFound = true;
									}else {
										app.selected = false;
									}
								}
								
								
								app.packageName = packageName;
								app.label = label;
								app.activityName = activityName;
								// Icons are scaled the same way as in fillCategoryItem; a null
								// drawable leaves the row without an icon.
								BitmapDrawable d = (BitmapDrawable)appResolver.getIcon(info);
								if(d != null) {
									app.icon = d.getBitmap();
									try {
										app.icon = BitmapUtils.scaleToFit(app.icon, 70);
									} catch (Exception e) {
										ErrorLogger.log(e);
									}  catch (OutOfMemoryError e) {
										ErrorLogger.log(e);
									}
								}else {
									app.icon = null;
								}
								resolvedApps.add(app);
							}
						}
					}
				}
				if(cancelled)
					this.cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			setProgressBarIndeterminateVisibility(false);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			updateDetailView((Void) result);
		}
		
		/**
		 * The title becomes the sub-category if set, otherwise the category. The new list and
		 * extension become the activity's current state.
		 */
		protected void updateDetailView(Void result) {
			if(isFinishing() == false) {
				setProgressBarIndeterminateVisibility(false);
				if(cancelled || isCancelled())
					return;
				
				if(StringUtils.isNotEmpty(subType))
					setTitleText(subType);
				else
					setTitleText(type);
				detailApps = resolvedApps;
				detailAdapter.notifyDataSetChanged();
				currentExtension = extension;
				
				// With zero or one app there is nothing to choose, so buttons and switch fade out.
				// Otherwise the switcher shows child 1 when the system default is among the
				// entries, else child 0.
				if(detailApps.size() <= 1) {
					fadeOut(buttonSwitcher);
					fadeOut(manualAssignSwitch);
				}else {
					fadeIn(buttonSwitcher);
					if(defaultFound)
						buttonSwitcher.setDisplayedChild(1);
					else
						buttonSwitcher.setDisplayedChild(0);
					
					// The switch appears only for sub-categories. It is checked when an enabled
					// saved record exists, and currentUserApp is set so unchecking can delete it.
					if(StringUtils.isNotEmpty(subType)) {
						fadeIn(manualAssignSwitch);
						if(savedModel != null && savedModel.enable)
							manualAssignSwitch.setChecked(true);
						else
							manualAssignSwitch.setChecked(false);
						currentUserApp = savedModel;
						
						showManualAssignHint();
					}else {
						fadeOut(manualAssignSwitch);
						currentUserApp = null;
					}
				}
				
				// An empty result swaps the list for the empty view.
				if(detailApps.size() > 0) {
					detailListView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}else {
					detailListView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
