/*
 * Shows the items found in the recycle bin on external storage as a selectable list and lets the
 * user open, delete or restore them. A background ScanTask fills the shared items list, which
 * RecycleBinAdapter renders. Row clicks, long clicks and row checkboxes toggle each item's
 * selected flag, and a selection starts a support action mode whose menu drives restore. Deleting
 * goes through confirmation dialogs and a command progress dialog, after which a DeleteTask passes
 * each item's original file to TrashFiles.deleteEmptyDirectory; restoring goes through
 * RestoreFileProgressDialog2 and can be retried with overwrite. Both tasks share one progress
 * dialog whose cancel stops them, and refreshList drops entries whose files have disappeared.
 */
package trashcan.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.ListPopup;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

import trashcan.model.RecycleBinItem;
import trashcan.dialog.RecycleBinConfirmDialog;
import trashcan.dialog.RecycleBinFileDetailDialog;
import trashcan.dialog.RestoreFileProgressDialog2;
import trashcan.exception.TrashOperationException;
import trashcan.storage.TrashFiles;
import trashcan.storage.TrashManager;

/**
 * Serves as its own swipe-refresh listener and as the click listener for the refresh, delete and
 * select buttons and the floating action button.
 */
public class RecycleBinActivity extends GalaxyMenuAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private RecycleBinAdapter adapter;
	private ProgressDialog progressDialog;
	private ImageButton refreshButton, deleteButton, selectButton;
	private FloatingActionButton fab;
	private ViewGroup emptyLayout;
	private ListPopup selectPopup;

	/**
	 * The default options cache in memory and on disk and honour EXIF orientation, while the movie
	 * and audio options show their type icon while loading and cache only in memory.
	 */
	private DisplayImageOptions defaultImageOptions;
	private DisplayImageOptions movieImageOptions;
	private DisplayImageOptions audioImageOptions;

	private FileIcons iconResources;

	protected ActionMode actionMode;

	/**
	 * Single list read by the adapter and changed by the scan, refreshList and the selection
	 * helpers; selection lives in each item's selected flag rather than in the adapter.
	 */
	private ArrayList<RecycleBinItem> items = new ArrayList<>();

	private com.nostra13.universalimageloader.core.ImageLoader imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	/**
	 * Library listener whose callbacks do nothing, passed to every displayImage call.
	 */
	private final ImageLoadingListener imageLoadListener = new SimpleImageLoadingListener();

	/**
	 * Kept in fields so onDestroy and the progress dialog's cancel handler can stop whichever task
	 * was started last.
	 */
	private ScanTask scanTask;
	private DeleteTask deleteTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recyclebin_activity);
		// bindViews must run first because initImageOptions attaches a scroll listener to
		// listView, and loadFiles needs refreshLayout, the adapter and emptyLayout already bound
		// when the scan starts and finishes.
		bindViews();
		initImageOptions();
		loadFiles();
	}

	private void initImageOptions() {
		iconResources = FileIcons.create(this);

		defaultImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.file_default_icon)
				.showImageOnFail(R.drawable.file_default_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		DisplayImageOptions.Builder movieImgOpBuilder = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.file_movie_icon)
				.showImageForEmptyUri(R.drawable.file_movie_icon)
				.showImageOnFail(R.drawable.file_movie_icon)
				.cacheInMemory(true);
		movieImageOptions = movieImgOpBuilder.build();

		DisplayImageOptions.Builder audioImgOpBuilder = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.file_audio_icon)
				.showImageForEmptyUri(R.drawable.file_audio_icon)
				.showImageOnFail(R.drawable.file_audio_icon)
				.cacheInMemory(true);
		audioImageOptions = audioImgOpBuilder.build();

		// The loader pauses image loading while the list scrolls or flings and resumes afterwards,
		// which keeps fast scrolling from queueing thumbnail work.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
	}

	@Override
	public void onBackPressed() {
		// When an action mode is active, the first back press only ends it and clears the
		// selection; a second press leaves the activity.
		if (finishActionMode() == false) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the tasks stops their result callbacks from updating views of a destroyed
		// activity.
		if (scanTask != null) {
			scanTask.cancelTask();
		}
		if (deleteTask != null) {
			deleteTask.cancelTask();
		}
		dismissProgressDialog();
	}

	private void bindViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new RecycleBinAdapter();
		listView.setAdapter(adapter);

		refreshButton = (ImageButton) findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton) findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton) findViewById(R.id.selectListBtn);
		fab = (FloatingActionButton) findViewById(R.id.fab);
		emptyLayout = (ViewGroup) findViewById(R.id.emptyLayout);
		// Stays hidden until a scan or refresh shows that the list is empty.
		emptyLayout.setVisibility(View.GONE);

		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);
		fab.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final RecycleBinItem item = (RecycleBinItem) adapter.getItem(position);
				// Rows whose file has vanished since the last scan ignore taps entirely.
				if (item != null && item.getFile() != null && item.getFile().exists()) {
					// While selecting, a tap toggles the row instead of opening the detail dialog,
					// and the title shows the new count.
					if (actionMode != null) {
						item.selected = !item.selected;
						adapter.notifyDataSetChanged();
						int selCnt = adapter.countSelected();
						updateActionTitle(selCnt);
					} else {
						RecycleBinFileDetailDialog recycleBinFileDetailDialog = new RecycleBinFileDetailDialog(RecycleBinActivity.this);
						recycleBinFileDetailDialog.setFileName(item.getName());
						recycleBinFileDetailDialog.setFilePath(item.getDisplayPath());
						recycleBinFileDetailDialog.setFileSize(Formatter.formatFileSize(RecycleBinActivity.this, item.getSize()));
						recycleBinFileDetailDialog.setListener(new RecycleBinFileDetailDialog.OnActionListener() {
							@Override
							public void onAction(int action) {
								// The detail dialog reports 1 to open the file, 2 to delete only
								// this item and 3 to restore only this item without overwriting.
								if (1 == action) {
									openFile(item);
								} else if (2 == action) {
									ArrayList<RecycleBinItem> tmpItems = new ArrayList<>();
									tmpItems.add(item);
									deleteFiles(tmpItems);
								} else if (3 == action) {
									ArrayList<RecycleBinItem> tmpItems = new ArrayList<>();
									tmpItems.add(item);
									restoreFiles(tmpItems, false);
								}
							}
						});
						// Directories get no open action, because openFile picks a viewer from a
						// file type.
						if (item.isDirectory()) {
							recycleBinFileDetailDialog.hideOpenButton();
						}
						recycleBinFileDetailDialog.show();
					}
				}
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				RecycleBinItem item = (RecycleBinItem) adapter.getItem(position);
				if (item != null) {
					// A long press toggles the row and enters selection mode if needed; returning
					// true consumes the event so no ordinary click follows.
					item.selected = !item.selected;
					if (actionMode == null) {
						startActionMode();
					}
					adapter.notifyDataSetChanged();
					if (adapter != null) {
						int selCnt = adapter.countSelected();
						updateActionTitle(selCnt);
					}
				}
				return true;
			}
		});

		refreshLayout.setOnRefreshListener(this);
	}

	private void loadFiles() {
		// Ending selection mode clears every selected flag, so the rescanned list starts with
		// nothing selected.
		finishActionMode();
		scanTask = new ScanTask();
		scanTask.startTask(new Void[] { null });
	}

	private void showSelectPopup() {
		if (selectPopup != null) {
			selectPopup.dismiss();
		}

		getString(R.string.select);
		// The callback's index follows this array order: 0 selects all and 1 deselects all.
		String[] items = new String[] { getString(R.string.menu_item_selectall), getString(R.string.menu_item_deselectall) };
		int[] imageRessources = new int[] { R.drawable.ic_select_all_black_36, R.drawable.ic_deselect_black_36 };

		selectPopup = new ListPopup(this, R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(items, imageRessources, new ResultCallback<Integer>() {
			@Override
			public void accept(Integer which) {
				selectPopup.dismiss();
				selectPopup = null;
				switch (which) {
					case 0: { // select all
						adapter.selectAll();
						int selCnt = adapter.countSelected();
						// startActionMode only creates a mode when none exists, but it always
						// refreshes the title.
						startActionMode();
						updateActionTitle(selCnt);
						break;
					}
					case 1: { // deselect all
						for (final RecycleBinItem val : RecycleBinActivity.this.items) {
							val.selected = false;
						}
						adapter.setNeedsRefresh(true);
						adapter.notifyDataSetChanged();
						finishActionMode();
						updateActionTitle(0);
						break;
					}
				}
			}
		});
		selectPopup.showAt(selectButton, 0, 20);
	}

	/**
	 * Drops items whose backing file no longer exists and counts the selected survivors. After a
	 * removal, ii and sz are both decremented so the element that shifted into slot ii is checked
	 * next; for items A (gone), B, C, A is removed at ii 0, ii becomes -1 and sz 2, and the loop
	 * resumes at ii 0 with B.
	 */
	private void refreshList() {
		int selectCnt = 0;
		for (int ii = 0, sz = items.size(); ii < sz; ii ++) {
			RecycleBinItem item = items.get(ii);
			if (item.getFile().exists() == false) {
				items.remove(ii);
				--ii;
				--sz;
			} else if (item.selected) {
				++selectCnt;
			}
		}

		adapter.setNeedsRefresh(true);
		adapter.notifyDataSetChanged();
		// The empty placeholder mirrors whether any items survived the pruning.
		if (items.size() > 0) {
			emptyLayout.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
		}
		updateActionTitle(selectCnt);
	}

	@Override
	public void onClick(View view) {
		if (refreshButton == view) {
			loadFiles();
		} else if (deleteButton == view) {
			deleteSelected();
		} else if (selectButton == view) {
			showSelectPopup();
		} else if (fab == view) {
			// The floating button simulates a menu key press so the options menu opens; any
			// failure is logged instead of crashing the activity.
			try {
				ViewUtil.sendMenuKeyEvent(this);
			} catch (Throwable th) {
				ErrorLogger.log(th);
			}
		}
	}

	@Override
	public void onRefresh() {
		loadFiles();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recyclebin_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (handleMenuItem(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles only the restore entry, for both the options menu and the action mode, which inflate
	 * the same menu resource; returning false lets other items fall through to the default
	 * handling.
	 */
	private boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.restore:{
				restoreSelected();
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks a viewer from item.type, which getView fills in before a row is tapped. Exact codes
	 * are tested alongside groups taken from the high four bits (type & 0xf0), so the order of the
	 * branches matters: for 97, 97 & 0xf0 is 96, the earlier group tests fail and the exact 96/97
	 * test sends it to the text viewer, while 98 (also group 96) falls to the office-document
	 * branch with its full type. Anything unmatched is checked with isCodeFile on the stored
	 * extension and otherwise offered to any app.
	 */
	private void openFile(RecycleBinItem item) {
		if (item.type == 32) {
			FileIntentHelper.openFlash(this, item.getFile(), true);
		} else if ((item.type & 0xf0) == 16) {
			FileIntentHelper.openImageViewer(this, item.getFile(), true);
		} else if ((item.type & 0xf0) == 48) {
			FileIntentHelper.openAudio(this, item.getFile(), true);
		} else if ((item.type & 0xf0) == 64) {
			FileIntentHelper.openVideo(this, item.getFile(), true);
		} else if ((item.type & 0xf0) == 80) {
			// this file type is not opened from the recycle bin
		} else if (item.type == 96 || item.type == 97) {
			FileIntentHelper.openTextDirect(this, item.getFile(), true);
		} else if ((item.type & 0xf0) == 96) {
			FileIntentHelper.openOfficeDocument(this, item.getFile(), item.type, true);
		} else if (item.type == 33) {
			FileIntentHelper.openPdf(this, item.getFile(), true);
		} else if (item.type == 35) {
			FileIntentHelper.openApk(this, item.getFile(), false);
		} else if (item.type == 36) {
			FileIntentHelper.openWithChooser(this, item.getFile(), false);
		} else if (FileIntentHelper.isCodeFile(item.mimeType)) {
			FileIntentHelper.openTextDirect(this, item.getFile(), true);
		} else {
			FileIntentHelper.openWithAnyApp(this, item.getFile(), false);
		}
	}

	/**
	 * Collects the selected items and a newline-joined list of their names for the confirmation
	 * text; with nothing selected only a toast appears.
	 */
	private void deleteSelected() {
		StringBuilder sb = new StringBuilder();
		final ArrayList<RecycleBinItem> selectedFiles = new ArrayList<RecycleBinItem>();
		for (RecycleBinItem item : items) {
			if (item.selected) {
				selectedFiles.add(item);
				sb.append(item.getName() + "\n");
			}
		}
		if (selectedFiles.size() == 0) {
			ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), android.widget.Toast.LENGTH_SHORT);
		} else {
			FileDeleteConfirmDialog confirmDialog = new FileDeleteConfirmDialog(this);
			confirmDialog.setTitleText(getString(R.string.popup_menitem_delete));
			confirmDialog.setMessage(getString(R.string.explorer_confirm_delete_msg));
			confirmDialog.setContentMessage(sb.toString());
			confirmDialog.setSubMessage(getString(R.string.total_cnt) + ": " + selectedFiles.size());
			confirmDialog.setOkAction(new Runnable() {
				@Override
				public void run() {
					// The confirmation can fire while the activity is finishing, and in that case
					// no further dialogs or jobs are started.
					if (!isFinishing()) {
						deleteFiles(selectedFiles);
					}
				}
			});
			confirmDialog.show();
		}
	}

	/**
	 * Deletes in two stages. CmdProgressDialog2 first runs the delete job on the items' absolute
	 * paths, and only if it reports true does a DeleteTask pass each item's original file to
	 * TrashFiles.deleteEmptyDirectory. refreshList runs after the job whatever its result, so rows
	 * whose files are gone disappear. Items reaching here from deleteSelected have already passed
	 * one confirmation and are asked again by DeleteConfirmDialog.
	 */
	private void deleteFiles(final ArrayList<RecycleBinItem> targets) {
		if (targets.size() > 0) {
			final ArrayList<String> paths = new ArrayList<>();
			for (RecycleBinItem item : targets) {
				paths.add(item.getFile().getAbsolutePath());
			}

			final DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(this, false, new Callback2<Boolean, Boolean>() {
				@Override
				public void accept(Boolean val1, Boolean val2) {
					// A null answer is treated like a refusal and nothing is deleted.
					if (val1 == null) {
						return;
					}
					boolean deleteOK = val1.booleanValue();
					if (deleteOK && paths.size() != 0) {
						CmdProgressDialog2.open(RecycleBinActivity.this, 3, RecycleBinActivity.this.getString(R.string.delete_job), "", paths, new TaskWithExtras() {
							@Override
							public void run(Object o1) {
								onResult((Boolean) o1);
							}

							public void onResult(Boolean ret) {
								// Only a true result starts the follow-up DeleteTask; a null or
								// false result skips it.
								if (ret != null && ret) {
									ArrayList<File> delDirs = new ArrayList<File>();
									for (RecycleBinItem item : targets) {
										delDirs.add(item.getOriginalFile());
									}
									if (delDirs.size() > 0) {
										File[] delDirsArray = new File[delDirs.size()];
										delDirs.toArray(delDirsArray);
										deleteTask = new DeleteTask();
										deleteTask.startTask(delDirsArray);
									}
								}
								refreshList();
							}
						});
					}
				}
			});
			confirmDialog.setPaths(paths);
			confirmDialog.show();

		} else {
			ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), android.widget.Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Mirrors deleteSelected: it gathers the selected items and their names, confirms, and then
	 * restores them without overwriting.
	 */
	private void restoreSelected() {
		StringBuilder sb = new StringBuilder();
		final ArrayList<RecycleBinItem> selectedFiles = new ArrayList<RecycleBinItem>();
		for (RecycleBinItem item : items) {
			if (item.selected) {
				selectedFiles.add(item);
				sb.append(item.getName() + "\n");
			}
		}
		if (selectedFiles.size() == 0) {
			ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), android.widget.Toast.LENGTH_SHORT);
		} else {
			RecycleBinConfirmDialog recycleBinConfirmDialog = new RecycleBinConfirmDialog(this);
			recycleBinConfirmDialog.setTitleText(getString(R.string.restore_file));
			recycleBinConfirmDialog.setMessageText(getString(R.string.confirm_restore_files_msg));
			recycleBinConfirmDialog.setContentMessageText(sb.toString());
			recycleBinConfirmDialog.setSubMessageText(getString(R.string.total_cnt) + ": " + selectedFiles.size());
			recycleBinConfirmDialog.setOnOkClickListener(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						restoreFiles(selectedFiles, false);
					}
				}
			});
			recycleBinConfirmDialog.show();
		}
	}

	/**
	 * Restores targets through RestoreFileProgressDialog2 with two callbacks. Completion always
	 * refreshes the list, whatever ret holds. The error callback reacts only to a
	 * TrashOperationException of type ALREADY_EXIST by asking whether to overwrite. A yes calls
	 * this method again with overwrite true and the whole target list. Other errors are ignored,
	 * and exceptions inside the handler are logged.
	 */
	private void restoreFiles(final ArrayList<RecycleBinItem> targets, final boolean overwrite) {
		RestoreFileProgressDialog2.showRestoreDialog(this,
				getString(R.string.msg_wait_a_moment), "", targets, overwrite, new TaskWithExtras() {
					@Override
					public void run(Object o1) {
						onComplete((Boolean) o1);
					}

					public void onComplete(Boolean ret) {
						refreshList();
					}
		}, new TaskWithExtras() {
					@Override
					public void run(Object o1) {
						onError((Exception) o1);
					}

					public void onError(Exception ex) {
						try {
							if (!isFinishing() && ex != null && ex instanceof TrashOperationException) {
								TrashOperationException trashException = (TrashOperationException) ex;
								if (trashException.getType() == TrashOperationException.ErrorType.ALREADY_EXIST) {
									final String msg = getString(R.string.recyclebin_move_type_when_exist);
									DialogHelper.showYesNoDialogSimple(RecycleBinActivity.this, "", msg,
											new TaskWithExtras() {
												@Override
												public void run(Object o1) {
													onResult((Boolean) o1);
												}

												public void onResult(Boolean val1) {
													if (val1 != null && val1) {
														restoreFiles(targets, true);
													}
												}
											});
								}
							}
						} catch (Exception e) {
						ErrorLogger.log(e);
					}
		}
		});
	}

	/**
	 * Both tasks open their dialog through this method and share the one field. The back key can
	 * cancel the dialog, but touches outside it cannot. Cancelling it stops both the scan and the
	 * delete task when they exist.
	 */
	private void showProgressDialog() {
		progressDialog = ProgressDialogs.showProgressDialog(RecycleBinActivity.this, "", getString(R.string.msg_wait_a_moment));
		progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (!isFinishing()) {
					if (scanTask != null) {
						scanTask.cancelTask();
					}
					if (deleteTask != null) {
						deleteTask.cancelTask();
					}
				}
			}
		});
	}

	private void dismissProgressDialog() {
		// The field is not cleared after dismissing, so a later call dismisses the same dialog
		// object again.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	// Starts the selection action mode if needed and shows the selection count in its title
	protected void startActionMode() {
		// onDestroyActionMode also runs when the user closes the bar, so clearing actionMode and
		// every selection there keeps the list in step with what is shown.
		if (actionMode == null) {
			actionMode = startSupportActionMode(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					mode.getMenuInflater().inflate(R.menu.recyclebin_menu, menu);
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returning false tells the framework the menu was not changed.
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return handleMenuItem(item);
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					actionMode = null;
					if (adapter != null) {
						adapter.deselectAll();
					}
				}
			});
		}
		if (adapter != null) {
			updateActionTitle(adapter.countSelected());
		}
	}

	/**
	 * Returns whether a mode was active, which onBackPressed uses to decide whether the press was
	 * consumed. actionMode is cleared and selections are dropped right here, so callers see the
	 * finished state at once.
	 */
	private boolean finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			actionMode = null;
			if (adapter != null) {
				adapter.deselectAll();
			}
			return true;
		}
		return false;
	}

	private void updateActionTitle(int selectedCount) {
		if (actionMode != null) {
			if (adapter != null) {
				// The title reads selected/total, for example "2/10" when 2 of 10 rows are
				// selected; with no active mode nothing changes.
				actionMode.setTitle("" + (selectedCount) + "/" + adapter.getCount());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		CheckBox checkBox;
		ImageView icon;
		TextView nameText;
		TextView pathText;
		TextView sizeText;
		TextView dateText;
	}

	class RecycleBinAdapter extends BaseAdapter implements View.OnClickListener {
		/**
		 * Set by every bulk change; the next getCount call clears it and raises one more change
		 * notification.
		 */
		private AtomicBoolean needsRefresh = new AtomicBoolean(false);

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null, which every caller checks before using the item.
			return position >= 0 && position < items.size() ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids are not stable when the list changes.
			return position;
		}

		@Override
		public int getCount() {
			if (needsRefresh.get()) {
				needsRefresh.set(false);
				notifyDataSetChanged();
			}
			return items.size();
		}

		public void setNeedsRefresh(boolean needsRefresh) {
			this.needsRefresh.set(needsRefresh);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View retView = null;
			final ViewGroup rootView;
			final ViewHolder holder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				rootView = (ViewGroup) inflater.inflate(R.layout.sdopt_find_large_file_list, parent, false);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) rootView.findViewById(R.id.fileSelChk);
				holder.icon = (ImageView) rootView.findViewById(R.id.fileIconIv);
				holder.nameText = (TextView) rootView.findViewById(R.id.fileNameTv);
				holder.pathText = (TextView) rootView.findViewById(R.id.filePathTv);
				holder.sizeText = (TextView) rootView.findViewById(R.id.fileSizeTv);
				holder.dateText = (TextView) rootView.findViewById(R.id.fileDateTv);
				rootView.setTag(holder);
			} else {
				rootView = (ViewGroup) convertView;
				holder = (ViewHolder) rootView.getTag();
			}
			retView = rootView;

			final RecycleBinItem item = (RecycleBinItem) getItem(position);
			if (item != null) {
				// Recycled rows show different items, so the checkbox's position tag is rewritten
				// on every bind for onClick to find the right item.
				holder.checkBox.setTag(Integer.valueOf(position));
				holder.checkBox.setOnClickListener(this);

				holder.nameText.setText(item.getName());
				holder.pathText.setText(item.getDisplayPath());
				holder.sizeText.setText(Formatter.formatFileSize(RecycleBinActivity.this, item.getSize()));
				holder.checkBox.setChecked(item.selected);
				// The position tag pairs with TaggedImageViewAware below, which is given the same
				// position.
				holder.icon.setTag(R.id.thumbImageUniversalLoader, position);
				if (item.selected) {
					rootView.setBackgroundColor(0x80CCCCCC);
				} else {
					rootView.setBackgroundColor(Color.TRANSPARENT);
				}

				// The formatted date is cached on the item, so formatting happens once per item; a
				// failure is logged and leaves the date text empty.
				if (TextUtils.isEmpty(item.date)) {
					try {
						item.date = AppSettings.dateFormat.format(new Date(item.getDateMillis()));
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
				holder.dateText.setText(item.date);

				if (!item.isDirectory()) {
					// -1 means the type has not been computed yet. It is set to 0 first, so files
					// without an extension keep 0 and are not examined again. mimeType receives
					// the extension, which openFile later passes to isCodeFile.
					if (item.type == -1) {
						item.type = 0;
						String extension = FileUtils2.getFileExtension(item.getFile());
						if (StringUtils.isNotEmpty(extension)) {
							item.type = FileUtils2.getFileTypeCodeByExtension(extension, item.getName());
							item.mimeType = extension;
						}
					}
					// The type icon is set immediately as a placeholder, and the loader then
					// replaces it with a thumbnail loaded from the file URI using the options for
					// that group.
					if ((item.type & 0xf0) == 16) {
						holder.icon.setImageDrawable(iconResources.imageIcon);
						Uri imgUri = Uri.fromFile(item.getFile());
						imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position), defaultImageOptions, imageLoadListener);
					} else if ((item.type & 0xf0) == 48) {
						holder.icon.setImageDrawable(iconResources.audioIcon);
						Uri imgUri = Uri.fromFile(item.getFile());
						imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position), audioImageOptions, imageLoadListener);
					} else if ((item.type & 0xf0) == 64) {
						holder.icon.setImageDrawable(iconResources.movieIcon);
						Uri imgUri = Uri.fromFile(item.getFile());
						imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(holder.icon, position), movieImageOptions, imageLoadListener);
					} else if (item.type == 35) {
						holder.icon.setImageDrawable(iconResources.apkIcon);
						imageLoader.displayImage("apk://" + item.getFile().getAbsolutePath(), new TaggedImageViewAware(holder.icon, position), defaultImageOptions, imageLoadListener);
					} else {
						// Types without thumbnails get a static icon chosen by FileIcons from the
						// type code.
						iconResources.showIcon(holder.icon, item.type);
					}
				} else {
					holder.icon.setImageDrawable(iconResources.folderIcon);
				}
			}

			return retView;
		}

		@Override
		public void onClick(View v) {
			int vId = v.getId();
			if (vId == R.id.fileSelChk) {
				Object tag = v.getTag();
				if (tag != null && tag instanceof Integer) {
					RecycleBinItem item = (RecycleBinItem) getItem(((Integer)tag).intValue());
					if (item != null) {
						item.selected = ((CheckBox)v).isChecked();
						int selCnt = adapter.countSelected();
						if (selCnt > 0) {
							if (actionMode == null) {
								startActionMode();
							}
						} else {
							if (actionMode != null) {
								finishActionMode();
							}
						}
						updateActionTitle(selCnt);
						notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Both bulk helpers set every flag, mark the adapter for refresh and redraw; callers
		 * handle the action mode themselves.
		 */
		public void selectAll() {
			for (final RecycleBinItem val : items) {
				val.selected = true;
			}
			setNeedsRefresh(true);
			notifyDataSetChanged();
		}

		public void deselectAll() {
			for (final RecycleBinItem val : items) {
				val.selected = false;
			}
			setNeedsRefresh(true);
			notifyDataSetChanged();
		}

		/**
		 * Walks the whole list on each call, so it costs time linear in the item count.
		 */
		public int countSelected() {
			int cnt = 0;
			for (final RecycleBinItem val : items) {
				cnt = val.selected ? cnt + 1 : cnt;
			}
			return cnt;
		}
	}

	/**
	 * Lists the recycle bin items under the external storage root in the background and, once
	 * done, replaces the shared items list on the main thread. isStopped combines the local
	 * cancelled flag with the task's own cancellation, and the scan and result steps each check
	 * it.
	 */
	class ScanTask extends CommonTask {
		private TrashManager trashScanner;
		private List<RecycleBinItem> resultItems;
		protected boolean cancelled = false;

		@Override
		protected Object doInBackground(Object[] params) {
			return scanFiles((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onScanDone((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
			// The progress dialog replaces the swipe spinner, so the spinner is stopped here.
			if (refreshLayout.isRefreshing()) {
				refreshLayout.setRefreshing(false);
			}
		}

		protected Void scanFiles(Void... params) {
			if (!isStopped()) {
				trashScanner = new TrashManager();
				File rootFile = Environment.getExternalStorageDirectory();
				resultItems = trashScanner.getLister().listAllItems(rootFile, null);
			}
			return null;
		}

		protected void onScanDone(Void result) {
			dismissProgressDialog();
			// A cancelled scan leaves the current list and the placeholder unchanged.
			if (isStopped()) {
				cancelled = true;
				return;
			}

			// The flag is also set after a successful scan, so a later cancelTask on this finished
			// task does nothing.
			cancelled = true;

			items.clear();
			// The contents are replaced in place, so the adapter keeps reading the same list
			// object.
			items.addAll(resultItems);
			adapter.setNeedsRefresh(true);
			adapter.notifyDataSetChanged();
			if (resultItems.size() > 0) {
				emptyLayout.setVisibility(View.GONE);
			} else {
				emptyLayout.setVisibility(View.VISIBLE);
			}
		}

		private boolean isStopped() {
			return cancelled || isCancelled() ;
		}

		/**
		 * Only the first call has an effect: it marks the task stopped and asks it to cancel.
		 */
		public void cancelTask() {
			if (!cancelled) {
				cancelled = true;
				this.cancel(false);
			}
		}
	}

	/**
	 * Passes each given file to TrashFiles.deleteEmptyDirectory in the background behind the
	 * shared progress dialog and dismisses the dialog when done; it does not change the item list.
	 */
	class DeleteTask extends CommonTask {
		protected boolean cancelled = false;

		@Override
		protected Object doInBackground(Object[] params) {
			return deleteInBackground((File[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDeleteDone((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		protected Void deleteInBackground(File... params) {
			try {
				if (params != null && params.length > 0) {
					// Cancellation is checked after each file, so it takes effect between files
					// and not during one. An exception ends the loop and is logged, so the
					// remaining files are skipped.
					for (File file : params) {
						TrashFiles.deleteEmptyDirectory(file);
						if (isStopped()) {
							return null;
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			return null;
		}

		/**
		 * Called from onPostExecute, so the progress dialog closes whether the loop finished,
		 * stopped early or failed.
		 */
		protected void onDeleteDone(Void result) {
			super.onPostExecute(result);
			dismissProgressDialog();
		}

		private boolean isStopped() {
			return cancelled || isCancelled() ;
		}

		/**
		 * As in ScanTask, only the first call marks the task stopped and asks it to cancel.
		 */
		public void cancelTask() {
			if (!cancelled) {
				cancelled = true;
				this.cancel(false);
			}
		}
	}
}
