/*
 * Lists Minecraft worlds found under the external storage worlds folder in an expandable list,
 * with one group per world folder, its level.dat fields as child lines and a trailing send row.
 * LoadMapsTask scans in the background and hands sorted FileItems and their info lines to
 * MapAdapter through setData. Checkbox, long-click and group-click selection drive a support
 * action mode whose title shows selected over total, and deletes go through two confirmation
 * dialogs before onFilesDeleted drops groups whose folders are gone. The send row zips a world
 * with ZipTask and passes the archive to sendFile. SearchTask matches folder names against the
 * search text, and the shared searchResults, searchIndex and searchDone fields let the forward and
 * backward buttons step through the highlighted matches.
 */
package org.test.flashtest.minecraft.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog;
import org.test.flashtest.browser.dialog.SendConfirmDialog;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.minecraft.archive.LevelDatReader;
import org.test.flashtest.minecraft.browse.FileItem;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.sdcardcleaner.dialog.FileDeleteConfirmDialog;
import org.test.flashtest.sdcardcleaner.dialog.ListPopup;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Serves as the click listener for the progress cancel, refresh, delete, select and search bar
 * buttons; onClick tells them apart by comparing the clicked view with each stored field.
 */
public class MapListFragment extends MenuFragment implements View.OnClickListener {

	private ExpandableListView mapList;

	private TextView emptyView;

	/**
	 * Created in onCreateView; most handlers null-check it before touching the list data.
	 */
	private MapAdapter adapter;

	private ViewGroup progressLayout;

	private ImageView progressCancel;

	private TextView progressStatus;

	private ImageButton refreshButton;

	private ImageButton deleteButton;

	private ImageButton selectButton;

	// for search
	private ViewGroup searchLayout;

	private ImageView searchIcon;

	private EditText searchWord;

	private ImageView filterDelete;

	private ImageButton forwardButton;

	private ImageButton backwardButton;

	private ImageButton closeButton;

	/**
	 * Current scan; refresh stops the previous scan before starting a new one, and onDestroyView
	 * stops it.
	 */
	private LoadMapsTask loadTask;

	/**
	 * Only the latest archive job is tracked; starting a new send cancels the one before it.
	 */
	private ZipTask zipTask;
	/**
	 * Latest search; onSearchFinished compares itself with this field, so a cancelled search
	 * clears the results only while it is still the current one.
	 */
	private SearchTask searchTask;

	private ListPopup selectPopup;

	/**
	 * Set while the selection action mode is shown; group clicks toggle selection only while it is
	 * non-null, and both finishActionMode and onDestroyActionMode reset it.
	 */
	protected ActionMode actionMode;

	/**
	 * A folder counts as a world during the scan only if it directly contains a regular file with
	 * this name.
	 */
	private final String levelFileName = "level.dat";
	/**
	 * Appended as the last child line of each world; getChildView shows the send button instead of
	 * text for a child equal to this string.
	 */
	private final String showSendButtonMarker = "Show_Send_Button";

	/**
	 * True once the latest search has delivered its matches; while false, forward and backward
	 * start a new search instead of stepping.
	 */
	private boolean searchDone = false;
	/**
	 * Index into searchResults of the selected match; it wraps around at both ends.
	 */
	private int searchIndex = 0;
	/**
	 * Group positions whose folder name matches the query; getGroupView highlights every group
	 * whose position is in here.
	 */
	private Vector<Integer> searchResults = new Vector<Integer>();
	/**
	 * The text watcher starts a search only when the edited text differs from this value.
	 */
	private String lastSearch = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so onCreateOptionsMenu runs and installs the search toggle in the action bar.
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.mine_craft_util_map_frag, container, false);

		mapList = (ExpandableListView) v.findViewById(R.id.mapFileList);
		emptyView = (TextView) v.findViewById(R.id.emptyTv);
		// The empty view takes the list's place whenever the adapter has no groups.
		mapList.setEmptyView(emptyView);

		progressLayout = (ViewGroup) v.findViewById(R.id.progressStatusLayout);
		progressStatus = (TextView) v.findViewById(R.id.progressStatusTv);
		progressCancel = (ImageView) v.findViewById(R.id.progressStatusCancelIv);
		progressCancel.setOnClickListener(this);

		refreshButton = (ImageButton) v.findViewById(R.id.refreshListBtn);
		deleteButton = (ImageButton) v.findViewById(R.id.deleteListBtn);
		selectButton = (ImageButton) v.findViewById(R.id.selectListBtn);
		refreshButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		selectButton.setOnClickListener(this);

		// search
		searchLayout = (ViewGroup) v.findViewById(R.id.searchLayout);
		searchIcon = (ImageView) v.findViewById(R.id.searchIconIv);
		searchWord = (EditText) v.findViewById(R.id.edtSearchWord);
		filterDelete = (ImageView) v.findViewById(R.id.filterDelIv);
		filterDelete.setOnClickListener(this);
		forwardButton = (ImageButton) v.findViewById(R.id.btnForward);
		forwardButton.setOnClickListener(this);
		backwardButton = (ImageButton) v.findViewById(R.id.btnBackward);
		backwardButton.setOnClickListener(this);
		closeButton = (ImageButton) v.findViewById(R.id.btnClose);
		closeButton.setOnClickListener(this);

		adapter = new MapAdapter(getActivity());
		mapList.setAdapter(adapter);
		// A footer holding a blank view 60 dp high adds that much scrollable space below the last
		// world.
		LinearLayout bottomLayout = new LinearLayout(mapList.getContext());
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.addView(new View(mapList.getContext()), -1, (int) DisplayUtil.dpToPx(mapList.getContext(), 60.0F));
		mapList.addFooterView(bottomLayout);

		// Child clicks are consumed and do nothing, so tapping an info line neither selects nor
		// collapses anything.
		mapList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPos, int childPos, long id) {
				return true;
			}
		});
		// Only in action mode does a tap toggle selection and return true; returning false
		// otherwise lets the list expand or collapse the group as usual.
		mapList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandView, View view, int position, long id) {
				if (adapter != null && position >= 0 && position < adapter.getGroupCount()) {
					FileItem item = adapter.groupAt(position);
					if (item != null && actionMode != null) {
						item.setSelected(item.getSelected() ? false : true);
						adapter.notifyDataSetChanged();
						int cnt = adapter.countSelected();
						updateActionTitle(cnt);
						return true;
					}
				}
				return false;
			}
		});

		mapList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				// The packed id tells group rows from child rows; long-pressing a child row is
				// left to the list.
				if (ExpandableListView.getPackedPositionType(id) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					return false;
				}
				// a group row has been long-clicked
				int pos2 = ExpandableListView.getPackedPositionGroup(id);
				if (adapter != null && pos2 >= 0 && pos2 < adapter.getGroupCount()) {
					FileItem item = adapter.groupAt(pos2);
					if (item != null) {
						// Selection is toggled before startActionMode, so the title set inside it
						// already counts this item, e.g. the first long-press on an unselected
						// world in a list of 5 shows 1/5.
						item.setSelected(item.getSelected() ? false : true);
						if (actionMode == null) {
							startActionMode();
						}
						adapter.notifyDataSetChanged();
						int cnt = adapter.countSelected();
						updateActionTitle(cnt);
						return true;
					}
				}
				return false;
			}
		});

		mapList.setGroupIndicator(null);

		// The keyboard's search key goes through the forward button, so it either starts a search
		// or steps to the next match.
		searchWord.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchWord.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean retValue = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					forwardButton.performClick();
					retValue = true;
				}
				return retValue;
			}
		});
		searchWord.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit other than one restoring lastSearch restarts the search; typing "ab"
				// searches "a" and then "ab", and startSearch stops the first.
				String word = s.toString();
				if (!lastSearch.equals(word)) {
					startSearch(word);
				}
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first scan starts here, once getActivity is available for the progress indicator the
		// task toggles.
		loadTask = new LoadMapsTask();
		loadTask.startTask(new Void[] { (Void) null });

		((MineCraftUtilMainActivity) getActivity()).setInstalledFragment(this);
	}

	@Override
	public void onDestroyView() {
		// All three background jobs are stopped before the views they update are torn down.
		if (loadTask != null) {
			loadTask.stopScan();
		}
		if (zipTask != null) {
			zipTask.cancelZip();
		}
		if (searchTask != null) {
			searchTask.stopSearch();
		}
		super.onDestroyView();
	}

	@Override
	public boolean isSupported() {
		// Returns true only when an action mode was open and has now been closed with its
		// selection cleared; with no action mode it changes nothing and returns false.
		return finishActionMode(true);
	}

	@Override
	public void onPageSelected(int index) {
		// Any page change closes an open selection mode and clears the selection.
		finishActionMode(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// menu
		inflater.inflate(R.menu.menu_for_actionbar_minecraftmap, menu);
		// Stored in the inherited menu field.
		this.menu = menu;

		// The action bar slot gets a custom view whose search button toggles the search bar,
		// unless isUnavailable reports that the fragment cannot act.
		MenuItem menuItem = menu.findItem(R.id.action_layout);
		final View actionBarView = LayoutInflater.from(getContext()).inflate(R.layout.mine_craft_util_actionbar, null);
		menuItem.setActionView(actionBarView);

		final View btnSearch = actionBarView.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isUnavailable()) {
					return;
				}
				if (!isSearchBarVisible()) {
					showSearchBar();
				} else {
					hideSearchBar();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (closeButton == v) {
			hideSearchBar();
		} else if (forwardButton == v) {
			String word = searchWord.getEditableText().toString();
			navigateSearch(word, true);
		} else if (backwardButton == v) {
			String word = searchWord.getEditableText().toString();
			navigateSearch(word, false);
		} else if (filterDelete == v) {
			// Marks the search as not done and stops any running one before clearing the text; the
			// watcher then runs startSearch with an empty word, which removes the highlights,
			// unless lastSearch was already empty.
			this.searchDone = false;
			if (searchTask != null) {
				searchTask.stopSearch();
			}
			searchWord.setText("");
		} else if (refreshButton == v) {
			// Refresh closes any selection mode and clears the selection, stops the old scan and
			// starts a new one.
			finishActionMode(true);
			if (loadTask != null) {
				loadTask.stopScan();
			}
			loadTask = new LoadMapsTask();
			loadTask.startTask(new Void[] { (Void) null });
		} else if (deleteButton == v) {
			deleteSelected();
		} else if (selectButton == v) {
			showSelectMenu();
		} else if (progressCancel == v) {
			// Cancelling the progress only stops the scan; the list keeps whatever data it already
			// showed.
			if (loadTask != null) {
				loadTask.stopScan();
			}
		}
	}

	public void showSearchBar() {
		// The adapter check serves as a guard that onCreateView has run.
		if (adapter != null) {
			searchLayout.setVisibility(View.VISIBLE);
			KeyboardUtils.showKeyboard(getActivity(), searchWord, true);
		}
	}

	public void hideSearchBar() {
		if (adapter != null) {
			searchLayout.setVisibility(View.GONE);
			KeyboardUtils.hideKeyboard(getActivity(), searchWord);
			searchDone = false;
			if (searchTask != null) {
				searchTask.stopSearch();
			}
			// Clearing results and notifying redraws the rows without the highlight.
			searchResults.clear();
			adapter.notifyDataSetChanged();
			// lastSearch is reset before the text is cleared, so the watcher sees equal strings
			// and starts no new search.
			lastSearch = "";
			searchWord.setText("");
			KeyboardUtils.hideKeyboard(getActivity(), searchWord);
		}
	}

	public boolean isSearchBarVisible() {
		if (searchLayout.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	private void startSearch(String word) {
		try {
			// The previous search is stopped first; since searchTask then points to the new task,
			// the old task's cancellation leaves searchResults alone.
			if (searchTask != null) {
				searchTask.stopSearch();
			}
			searchDone = false;
			lastSearch = word;
			// An empty word starts no task and only clears the highlights.
			if (word.length() > 0) {
				searchResults.clear();
				searchTask = new SearchTask();
				searchTask.startTask(new String[] { word });
			} else {
				searchResults.clear();
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void navigateSearch(String word, boolean forward) {
		try {
			// stopSearch sets the query to empty and searchInBackground sets it only when it runs,
			// so a stopped, not yet started or outdated search all differ from the current text
			// and force a new search.
			if (searchTask != null && !searchTask.getQuery().equals(word)) {
				searchDone = false;
			}

			// The first press after typing runs the search; onSearchFinished selects the first
			// match itself, so stepping starts with the next press.
			if (!searchDone) {
				if (searchTask != null) {
					searchTask.stopSearch();
				}
				lastSearch = word;
				if (word.length() > 0) {
					searchResults.clear();
					searchTask = new SearchTask();
					searchTask.startTask(new String[] { word });
				}
			} else {
				// With 3 results, forward from index 2 wraps to 0, and backward from 0 wraps to 2.
				if (forward) {
					if (searchIndex + 1 >= searchResults.size()) {
						searchIndex = 0;
					} else {
						searchIndex++;
					}
				} else {
					// With no results, backward sets the index to -1; the size check below then
					// skips selecting.
					if (searchIndex - 1 < 0) {
						searchIndex = searchResults.size() - 1;
					} else {
						searchIndex--;
					}
				}

				if (searchResults.size() > 0 && searchResults.size() > searchIndex) {
					adapter.notifyDataSetChanged();
					// Scrolls the list so the matched group is selected.
					mapList.setSelectedGroup(searchResults.get(searchIndex));
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			// After any failure the next press starts a fresh search.
			searchDone = false;
		}
	}

	private void deleteSelected() {
		final ArrayList<String> paths = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			FileItem item = adapter.groupAt(i);
			// Locked items are skipped even when selected; each chosen name goes on its own line
			// of the dialog text.
			if (item != null && !item.getLocked() && item.getSelected()) {
				paths.add(item.getFile().getAbsolutePath());
				sb.append(item.getFile().getName() + "\n");
			}
		}
		if (paths.size() == 0) {
			ToastUtil.showToastWithDuration(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		} else {
			FileDeleteConfirmDialog dlg = new FileDeleteConfirmDialog(getActivity());
			dlg.setTitleText(getString(R.string.popup_menitem_delete));
			dlg.setMessage(getString(R.string.explorer_confirm_delete_msg));
			dlg.setContentMessage(sb.toString());
			dlg.setSubMessage(getString(R.string.total_cnt) + ": " + paths.size());
			// The first dialog only asks whether to delete; its OK action opens the second dialog,
			// which offers the trash can, after checking that the fragment can still act.
			dlg.setOkAction(new Runnable() {
				@Override
				public void run() {
					if (isUnavailable()) {
						return;
					}
					confirmDeleteFiles(paths);
				}
			});
			dlg.show();
		}
	}

	private void confirmDeleteFiles(final ArrayList<String> paths) {
		if (paths.size() > 0) {
			// The callback receives the confirmation and the trash choice; a null for either
			// counts as no, and so as cancel or permanent delete.
			DeleteConfirmDialog dlg = new DeleteConfirmDialog(getActivity(), new Callback2<Boolean, Boolean>() {
				@Override
				public void accept(Boolean ok, Boolean useTrashCan) {
					if (ok == null || !ok || isUnavailable()) {
						return;
					}
					if (paths.size() != 0) {
						if (useTrashCan == null || !useTrashCan) {
							// Permanent delete runs in a command progress dialog over the paths,
							// and its Boolean result goes to onFilesDeleted whatever its value, so
							// the list is reconciled with the disk even after a partial failure.
							CmdProgressDialog.show(getActivity(), 3, getString(R.string.delete_job), "", paths,
									new TaskWithExtras() {
										@Override
										public void run(Object extras) {
											onResult((Boolean) extras);
										}

										public void onResult(Boolean success) {
											onFilesDeleted(success);
										}
									});
						} else {
							// 휴지통에 보내기
							File[] srcs = new File[paths.size()];
							for (int i = 0; i < paths.size(); i++) {
								srcs[i] = new File(paths.get(i));
							}
							// The trash path converts the paths to Files, and only a true result
							// leads to reconciling the list.
							MoveTrashCanProgressDialog.showMoveDialog(getActivity(), getString(R.string.to_trash_job), srcs, new TaskWithExtras() {
								@Override
								public void run(Object extras) {
									onResult((Boolean) extras);
								}

								public void onResult(Boolean result) {
									if (result == null || !result) {
										return;
									}
									onFilesDeleted(result);
								}
							});
						}
					}
				}
			});
			// Also reached from the per-row delete button with a single path.
			dlg.setPaths(paths);
			dlg.show();
		} else {
			ToastUtil.showToastWithDuration(getActivity(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		}
	}

	private void onFilesDeleted(Boolean success) {
		int cnt = 0;
		// Groups whose folder no longer exists are dropped; i is decremented so the group shifted
		// into slot i is not skipped, e.g. removing group 2 of 5 moves old group 3 into slot 2,
		// which the next pass checks.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			FileItem item = adapter.groupAt(i);
			if (item != null && !item.getLocked()) {
				if (!item.getFile().exists()) {
					adapter.removeGroup(i);
					i--;
				} else if (item.getSelected()) {
					// Counts the unlocked items still selected after removal for the title.
					cnt++;
				}
			}
		}
		try {
			// The pending flag makes the next getGroupCount notify once more, giving a second
			// redraw.
			adapter.setRefreshPending(true);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		updateActionTitle(cnt);
	}

	private void showSelectMenu() {
		// Any open popup is dismissed so only one is shown.
		if (selectPopup != null) {
			selectPopup.dismiss();
		}
		String title = getString(R.string.select);
		String[] message = new String[] { getString(R.string.menu_item_selectall), getString(R.string.menu_item_deselectall) };
		int[] images = new int[] { R.drawable.ic_select_all_black_36, R.drawable.ic_deselect_black_36 };

		selectPopup = new ListPopup(getActivity(), R.layout.sdopt_find_large_file_select_popup, R.layout.sdopt_find_large_file_select_popup_item);
		selectPopup.setItems(message, images, new ResultCallback<Integer>() {
			@Override
			public void accept(Integer which) {
				selectPopup.dismiss();
				selectPopup = null;
				// Choice 0 selects all unlocked items and opens the action mode; choice 1
				// deselects all and closes the mode without a second deselect.
				switch (which) {
				case 0:
					adapter.selectAll();
					startActionMode();
					break;
				case 1:
					adapter.deselectAll();
					finishActionMode(false);
					break;
				}
			}
		});
		selectPopup.showAt(selectButton, 0, (int) 20f);
	}

	protected void startActionMode() {
		if (actionMode == null) {
			// The callback adds no menu items, so the mode only carries the selection count title;
			// when the user closes it, onDestroyActionMode clears the field and deselects
			// everything.
			actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return true;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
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
		// The title is refreshed whether the mode was just created or already open.
		if (adapter != null) {
			updateActionTitle(adapter.countSelected());
		}
	}

	private boolean finishActionMode(boolean deselect) {
		boolean retValue = false;
		if (actionMode != null) {
			// The field is nulled here as well, so checks right after this call see no action
			// mode.
			actionMode.finish();
			actionMode = null;
			if (deselect && adapter != null) {
				adapter.deselectAll();
			}
			retValue = true;
		}
		return retValue;
	}

	private void updateActionTitle(int cnt) {
		if (actionMode != null) {
			if (adapter != null) {
				// Shown as selected over total, e.g. "2/7" for 2 of 7 worlds; the total includes
				// locked items while the selected count leaves them out.
				actionMode.setTitle(cnt + "/" + adapter.countGroups());
			} else {
				actionMode.setTitle("");
			}
		}
	}

	private void sendFile(File zipFile, boolean isCreateZipFile) {
		String noSelectFileMsg = getString(R.string.msg_noselect_file);
		// The "send all" title is used when the file is an archive created from a world.
		String title = isCreateZipFile ? getString(R.string.popup_menitem_sendto_all) : getString(R.string.popup_menitem_sendto);
		StringBuilder sb = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");

		ArrayList<File> fileList = new ArrayList<File>();
		// Only an existing regular file is offered; otherwise a toast reports that nothing is
		// selected.
		if (zipFile != null && zipFile.isFile()) {
			sb.append(zipFile.getName() + "\n");
			fileList.add(zipFile);
		}
		if (fileList.size() == 0) {
			ToastUtil.showToastWithDuration(getActivity(), noSelectFileMsg, Toast.LENGTH_SHORT);
		} else {
			SendConfirmDialog sendDlg = new SendConfirmDialog(getActivity(), fileList, isCreateZipFile);
			sendDlg.show(title, sb.toString());
		}
	}

	/**
	 * groups and childNames are parallel lists in which index i of one belongs to index i of the
	 * other; setData and removeGroup change both together to keep them aligned.
	 */
	class MapAdapter extends CustomBaseExpandableListAdapter implements View.OnClickListener {
		private ArrayList<FileItem> groups = null;
		private ArrayList<ArrayList<String>> childNames = null;
		private LayoutInflater inflater = null;
		private int highlightColor = FileTypes.highlightColor;

		/**
		 * When set, the next getGroupCount clears it and notifies again; an AtomicBoolean because
		 * SearchTask calls getGroupCount from its background thread.
		 */
		private AtomicBoolean refreshPending = new AtomicBoolean(false);

		public MapAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			groups = new ArrayList<FileItem>();
			childNames = new ArrayList<ArrayList<String>>();
		}

		/**
		 * Elements are copied into the adapter's own lists, so the caller may clear its lists
		 * afterwards.
		 */
		public void setData(ArrayList<FileItem> groups, ArrayList<ArrayList<String>> triggers) {
			this.groups.clear();
			this.childNames.clear();
			this.groups.addAll(groups);
			this.childNames.addAll(triggers);
			notifyDataSetChanged();
		}

		public void setRefreshPending(boolean pending) {
			refreshPending.set(pending);
		}

		public FileItem removeGroup(int position) {
			childNames.remove(position);
			return groups.remove(position);
		}

		public FileItem groupAt(int position) {
			if (position >= 0 && position < groups.size()) {
				return groups.get(position);
			} else {
				return null;
			}
		}

		@Override
		public int getGroupCount() {
			// A one-shot redraw requested by setRefreshPending; clearing the flag first keeps the
			// nested notify from repeating it.
			if (refreshPending.get()) {
				refreshPending.set(false);
				notifyDataSetChanged();
			}
			return groups.size();
		}

		public int countGroups() {
			return getGroupCount();
		}

		@Override
		public long getGroupId(int position) {
			// Ids are positions, so a group's id changes when an earlier group is removed.
			return position;
		}

		@Override
		public Object getGroup(int position) {
			return groupAt(position);
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder;
			// Recycled rows reuse their holder from the tag instead of looking up the views again.
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.mine_craft_util_map_installfrag_group_listrow, parent, false);
				holder.name = (TextView) convertView.findViewById(R.id.nameTv);
				holder.delete = (Button) convertView.findViewById(R.id.deleteBtn);
				holder.check = (CheckBox) convertView.findViewById(R.id.fileSelChk);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			FileItem item = groupAt(groupPosition);
			if (item != null) {
				// Items whose getFolder is true get a localized suffix after the folder name.
				holder.name.setText(item.getFile().getName() + (item.getFolder() ? "( " + getString(R.string.minecraft_primary) + " )" : ""));
				holder.check.setChecked(item.getSelected());
				// The tags carry the group position, so the shared onClick knows which row was
				// clicked.
				holder.check.setOnClickListener(this);
				holder.check.setTag(groupPosition);
				holder.delete.setTag(groupPosition);
				holder.delete.setOnClickListener(this);
			}
			if (searchResults.contains(groupPosition)) {
				convertView.setBackgroundColor(highlightColor);
			} else {
				// A recycled row may still carry a highlight from its earlier position, so the
				// background is removed when set.
				if (convertView.getBackground() != null) {
					convertView.setBackgroundDrawable(null);
				}
			}
			return convertView;
		}

		public String childAt(int groupPosition, int childPosition) {
			if (groupPosition >= 0 && groupPosition < childNames.size() && (childPosition >= 0 && childPosition < childNames.get(groupPosition).size())) {
				return childNames.get(groupPosition).get(childPosition);
			} else {
				return null;
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition < 0 || groupPosition >= childNames.size()) {
				return 0;
			} else {
				return childNames.get(groupPosition).size();
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childAt(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final ChildHolder holder;
			if (convertView == null) {
				holder = new ChildHolder();
				convertView = inflater.inflate(R.layout.mine_craft_util_map_installfrag_child_listrow, null);
				holder.info = (TextView) convertView.findViewById(R.id.infoTv);
				holder.send = (Button) convertView.findViewById(R.id.sendBtn);
				holder.send.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ChildHolder) convertView.getTag();
			}
			// The send button's tag is the group position, so the click handler knows which world
			// to zip.
			holder.send.setTag(groupPosition);

			String info = childAt(groupPosition, childPosition);
			// The marker child shows only the send button; every other child shows its info text.
			if (showSendButtonMarker.equals(info)) {
				holder.info.setVisibility(View.GONE);
				holder.send.setVisibility(View.VISIBLE);
			} else {
				holder.send.setVisibility(View.GONE);
				holder.info.setVisibility(View.VISIBLE);
				holder.info.setText(info);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public void selectAll() {
			for (FileItem item : groups) {
				// Locked items are never changed by select all or deselect all.
				if (!item.getLocked()) {
					item.setSelected(true);
				}
			}
			setRefreshPending(true);
			notifyDataSetChanged();
		}

		public void deselectAll() {
			for (FileItem item : groups) {
				if (!item.getLocked()) {
					item.setSelected(false);
				}
			}
			setRefreshPending(true);
			notifyDataSetChanged();
		}

		public int countSelected() {
			int cnt = 0;
			for (FileItem item : groups) {
				if (!item.getLocked()) {
					if (item.getSelected()) {
						cnt++;
					}
				}
			}
			return cnt;
		}

		@Override
		public void onClick(View v) {
			// The per-row delete asks a yes/no question, looks the item up by position when
			// answered and, if its folder still exists, sends that one path through
			// confirmDeleteFiles.
			if (v.getId() == R.id.deleteBtn) {
				Object tag = v.getTag();
				if (tag == null || !(tag instanceof Integer)) {
					return;
				}
				final int position = (Integer) tag;
				String msg = getString(R.string.msg_delete_qustion);
				DialogHelper.showYesNoDialogSimple(getActivity(), getString(R.string.notice_caption), msg, new TaskWithExtras() {
					@Override
					public void run(Object extras) {
						onResult((Boolean) extras);
					}

					public void onResult(Boolean ok) {
						if (isUnavailable()) {
							return;
						}
						if (ok != null && ok) {
							FileItem item = groupAt(position);
							if (item != null && item.getFile().exists()) {
								ArrayList<String> paths = new ArrayList<String>();
								paths.add(item.getFile().getAbsolutePath());
								confirmDeleteFiles(paths);
							}
						}
					}
				});
			} else if (v.getId() == R.id.fileSelChk) {
				Object tag = v.getTag();
				if (tag == null || !(tag instanceof Integer)) {
					return;
				}
				// Keeps the item in step with its checkbox; the first check opens the action mode
				// and unchecking the last selected item closes it.
				FileItem item = groupAt(((Integer) tag).intValue());
				if (item != null) {
					CheckBox cb = (CheckBox) v;
					item.setSelected(cb.isChecked());
					int cnt = adapter.countSelected();
					if (cnt > 0) {
						startActionMode();
					} else {
						finishActionMode(true);
					}
					updateActionTitle(cnt);
				}
			} else if (v.getId() == R.id.sendBtn) {
				Object tag = v.getTag();
				if (tag == null || !(tag instanceof Integer)) {
					return;
				}
				// After a yes, a still existing world folder is zipped, and any archive job
				// already running is cancelled first.
				final int groupPosition = (Integer) tag;
				String msg = getString(R.string.minecraft_msg_question_send_other_mapwitharchive);
				DialogHelper.showYesNoDialogSimple(getActivity(), getString(R.string.notice_caption), msg, new TaskWithExtras() {
					@Override
					public void run(Object extras) {
						onResult((Boolean) extras);
					}

					public void onResult(Boolean ok) {
						if (isUnavailable()) {
							return;
						}
						if (ok != null && ok) {
							FileItem item = groupAt(groupPosition);
							if (item != null && item.getFile().exists() && item.getFile().isDirectory()) {
								if (zipTask != null) {
									zipTask.cancelZip();
								}
								zipTask = new ZipTask(item.getFile());
								zipTask.startTask(new Void[] { (Void) null });
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Caches a group row's views in the row's tag.
	 */
	class GroupHolder {
		TextView name;
		Button delete;
		CheckBox check;
	}

	/**
	 * Caches a child row's views in the row's tag.
	 */
	class ChildHolder {
		TextView info;
		Button send;
	}

	/**
	 * Runs scanMaps on CommonTask's background thread and onScanFinished afterwards; results are
	 * collected in maps and mapNames and handed to the adapter only when the scan finishes, and
	 * the stop flags are checked between folders so a stop ends the loop soon.
	 */
	class LoadMapsTask extends CommonTask {
		private String errorMessage;

		private boolean stopped = false;

		private ArrayList<FileItem> maps = new ArrayList<FileItem>();
		private ArrayList<ArrayList<String>> mapNames = new ArrayList<ArrayList<String>>();

		private final boolean scanSubfolders = false;

		protected Void scanMaps(Void... params) {
			if (isStopped() || isUnavailable()) {
				return null;
			}
			try {
				// One map is reused for every level.dat read during the scan.
				final HashMap<String, String> levelInfo = new HashMap<String, String>();
				StringBuilder message = new StringBuilder();
				String dataPath = getMapsPath(message);
				// An empty path means storage is not mounted; the text in message is then shown by
				// onScanFinished.
				if (TextUtils.isEmpty(dataPath)) {
					errorMessage = message.toString();
					return null;
				}
				File dataDir = new File(dataPath);
				if (!(dataDir.isDirectory() && dataDir.exists())) {
					return null;
				}

				File[] dirs = dataDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						return file.isDirectory();
					}
				});
				if (isStopped()) {
					return null;
				}
				if (dirs == null || dirs.length == 0) {
					return null;
				}
				// Each top-level folder is a world if it holds level.dat directly; otherwise each
				// of its subfolders is checked, so worlds at most two levels deep are found.
				for (int i = 0; i < dirs.length; i++) {
					if (isStopped()) {
						return null;
					}
					if (dirs[i].isDirectory()) {
						File levelFile = new File(dirs[i], levelFileName);
						if (levelFile.exists() && levelFile.isFile()) {
							try {
								LevelDatReader.readLevelInfo(levelFile, levelInfo);
								if (levelInfo.get("LevelName") != null) {
									boolean isDefaultName = false;
									// At the top level, the default flag needs both the level name
									// and the folder name (ignoring case) to be My World; the
									// deeper check only looks at the level name.
									if ("My World".equals(levelInfo.get("LevelName")) && dirs[i].getName().equalsIgnoreCase("My World")) {
										isDefaultName = true;
									}
									ArrayList<String> data = buildInfoLines(levelInfo);
									// add info and 'Send' button
									data.add(showSendButtonMarker);
									FileItem item = new FileItem(dirs[i], isDefaultName);
									item.setNames(data);
									data.clear();
									maps.add(item);
								}
							} catch (Exception e) {
								// A level.dat that fails to read is logged and that folder is
								// skipped.
								ErrorLogger.log(e);
								continue;
							}
						} else {
							if (isStopped()) {
								return null;
							}
							// no level file here, look one folder deeper
							File[] subDirs = dirs[i].listFiles(new FileFilter() {
								@Override
								public boolean accept(File file) {
									return file.isDirectory();
								}
							});
							if (subDirs != null && subDirs.length > 0) {
								for (int j = 0; j < subDirs.length; j++) {
									levelFile = new File(subDirs[j], levelFileName);
									if (levelFile.exists() && levelFile.isFile()) {
										try {
											LevelDatReader.readLevelInfo(levelFile, levelInfo);
											if (levelInfo.get("LevelName") != null) {
												boolean isDefaultName = false;
												if ("My World".equals(levelInfo.get("LevelName"))) {
													isDefaultName = true;
												}
												ArrayList<String> triggers = buildInfoLines(levelInfo);
												// add info and 'Send' button
												triggers.add(showSendButtonMarker);
												FileItem item = new FileItem(subDirs[j], isDefaultName);
												item.setNames(triggers);
												triggers.clear();
												maps.add(item);
											}
										} catch (Exception e) {
											ErrorLogger.log(e);
											continue;
										}
									} else {
										if (isStopped()) {
											return null;
										}
									}
								}
							}
						}
					} // if
					if (isStopped()) {
						return null;
					}
				} // for
				if (isStopped()) {
					return null;
				}
				this.mapNames.clear();
				// Sorting uses FileItem as the comparator, and mapNames is rebuilt in sorted order
				// so each child list lines up with its group.
				Collections.sort(this.maps, new FileItem());
				for (FileItem item : this.maps) {
					mapNames.add(item.getNames());
				}
			} catch (Exception e) {
				// Other failures are logged, and onScanFinished still shows whatever worlds were
				// collected.
				ErrorLogger.log(e);
			}
			return null;
		}

		private ArrayList<String> buildInfoLines(HashMap<String, String> levelInfo) {
			// Always 13 lines in a fixed order; a key missing from the map shows as "null" through
			// string concatenation.
			final ArrayList<String> data = new ArrayList<String>();
			data.add("GameType: " + levelInfo.get("GameType"));
			data.add("LastPlayed: " + levelInfo.get("LastPlayed"));
			data.add("LevelName: " + levelInfo.get("LevelName"));
			data.add("Platform: " + levelInfo.get("Platform"));
			data.add("RandomSeed: " + levelInfo.get("RandomSeed"));
			data.add("SizeOnDisk: " + levelInfo.get("SizeOnDisk"));
			data.add("SpawnX: " + levelInfo.get("SpawnX"));
			data.add("SpawnY: " + levelInfo.get("SpawnY"));
			data.add("SpawnZ: " + levelInfo.get("SpawnZ"));
			data.add("StorageVersion: " + levelInfo.get("StorageVersion"));
			data.add("Time: " + levelInfo.get("Time"));
			data.add("dayCycleStopTime: " + levelInfo.get("dayCycleStopTime"));
			data.add("spawnMobs: " + levelInfo.get("spawnMobs"));
			return data;
		}

		protected void onScanFinished(Void result) {
			super.onPostExecute(result);
			if (isUnavailable()) {
				return;
			}
			progressLayout.setVisibility(View.GONE);

			// On an error the old list stays and only a toast appears; otherwise the adapter gets
			// the new worlds.
			if (!TextUtils.isEmpty(errorMessage)) {
				ToastUtil.showToastWithDuration(getActivity(), errorMessage, Toast.LENGTH_SHORT);
			} else {
				adapter.setData(this.maps, this.mapNames);
				// The adapter copied the elements, so clearing these lists leaves the displayed
				// data intact.
				this.maps.clear();
				this.mapNames.clear();
			}
			int cnt = 0;
			if (adapter != null) {
				cnt = adapter.countSelected();
			}
			updateActionTitle(cnt);
			getActivity().setProgressBarIndeterminateVisibility(false);
		}

		public void stopScan() {
			// Repeat calls return at once; cancel(false) does not interrupt the thread, and the
			// isStopped checks end the loop.
			if (stopped) {
				return;
			}
			getActivity().setProgressBarIndeterminateVisibility(false);
			progressLayout.setVisibility(View.GONE);
			stopped = true;
			cancel(false);
		}

		private boolean isStopped() {
			return stopped || isCancelled();
		}

		private String getMapsPath(StringBuilder sb) {
			String path = "";
			String state = Environment.getExternalStorageState();
			// With unmounted storage, an empty path is returned and the error text goes into sb.
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				sb.append(getString(R.string.error_sdcard));
				return path;
			} else {
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/games/com.mojang/minecraftWorlds";
				return path;
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Connects CommonTask's untyped callbacks to the typed scan methods.
			return scanMaps((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onScanFinished((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isUnavailable()) {
				return;
			}
			// Shows both the title-bar spinner and the in-layout progress row until the scan
			// finishes or is stopped.
			getActivity().setProgressBarIndeterminateVisibility(true);
			progressStatus.setText(R.string.msg_wait_a_moment);
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zips a world folder into a new archive in the temp directory, then offers it through
	 * sendFile; the progress dialog can be cancelled, which calls cancelZip.
	 */
	class ZipTask extends CommonTask {
		private String errorMessage;

		private ProgressDialog progressDialog;

		private boolean stopped = false;
		private boolean failed = false;

		private File sourceDir;
		private File zipFile;

		public ZipTask(File dir) {
			this.sourceDir = dir;
		}

		protected Void zipInBackground(Void... params) {
			if (isStopped() || sourceDir == null || !(sourceDir.isDirectory() && sourceDir.exists())) {
				return null;
			}
			try {
				File targetDir = new File(StoragePaths.tempDir);
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}
				String zipName = sourceDir.getName() + ".zip";
				// A unique name in the temp directory keeps an existing archive from being
				// overwritten.
				zipName = FileUtils2.generateUniqueNameWithExt(zipName, targetDir);
				this.zipFile = new File(targetDir, zipName);
				net.lingala.zip4j.core.ZipFile archiver = new net.lingala.zip4j.core.ZipFile(zipFile);
				net.lingala.zip4j.model.ZipParameters params1 = new net.lingala.zip4j.model.ZipParameters();
				params1.setCompressionMethod(8);
				params1.setCompressionLevel(5);

				archiver.addFolder(sourceDir, params1);
			} catch (net.lingala.zip4j.exception.ZipException e) {
				ErrorLogger.log(e);
				if (StringUtils.isNotEmpty(e.getMessage())) {
					errorMessage = e.getMessage();
				}
				failed = true;
			}
			return null;
		}

		protected void onZipFinished(Void result) {
			super.onPostExecute(result);
			if (isUnavailable()) {
				return;
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A stopped or cancelled job shows no toast and sends nothing; success also needs the
			// archive to exist with a nonzero length.
			if (!isStopped()) {
				if (failed) {
					if (StringUtils.isNotEmpty(errorMessage)) {
						ToastUtil.showToastWithDuration(getActivity(), errorMessage, Toast.LENGTH_SHORT);
					}
				} else if (zipFile != null && zipFile.isFile() && zipFile.length() > 0) {
					sendFile(zipFile, true);
				}
				getActivity().setProgressBarIndeterminateVisibility(false);
				// Marked stopped so a later cancelZip does not cancel again.
				stopped = true;
			}
		}

		public void cancelZip() {
			// The dialog is always dismissed; the spinner and cancel run only the first time.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (!stopped) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				stopped = true;
				cancel(false);
			}
		}

		private boolean isStopped() {
			return stopped || isCancelled();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return zipInBackground((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onZipFinished((Void) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isStopped() || isUnavailable()) {
				return;
			}
			getActivity().setProgressBarIndeterminateVisibility(true);
			// The dialog is cancelable with back but not by touching outside it, and cancelling it
			// stops the zip.
			progressDialog = ProgressDialogs.showProgressDialog(getActivity(), "", getString(R.string.msg_wait_a_moment));
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (isUnavailable()) {
						return;
					}
					cancelZip();
				}
			});
		}
	}

	/**
	 * Collects matching group positions into its own list in the background and merges them into
	 * searchResults on the main thread.
	 */
	class SearchTask extends CommonTask {
		private boolean stopped = false;
		private String query = "";
		private final ArrayList<Integer> matches = new ArrayList<Integer>();

		protected Boolean searchInBackground(String... params) {
			if (isCancelled()) {
				return true;
			}
			try {
				// The query is recorded only here, so getQuery returns empty until the background
				// step runs.
				query = params[0];
				String q = query.toLowerCase();
				if (q.length() > 0) {
					int groupCount = adapter.getGroupCount();
					for (int i = 0; i < groupCount; i++) {
						// Matching is a case-insensitive substring test on the folder name, e.g.
						// "wor" matches "My World".
						String name = adapter.groupAt(i).getFile().getName().toLowerCase();
						if (name.toLowerCase().contains(q)) {
							matches.add(i);
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return true;
		}

		public void stopSearch() {
			// Clearing the query makes navigateSearch see a mismatch and start a fresh search.
			stopped = true;
			query = "";
			if (!isCancelled()) {
				cancel(false);
			}
		}

		protected void onSearchFinished(Boolean result) {
			if (isCancelled()) {
				if (searchTask == this) {
					searchResults.clear();
				}
				return;
			}
			try {
				// searchResults was cleared by startSearch or onPreExecute, so it ends up holding
				// only this task's matches.
				searchResults.addAll(matches);
				if (searchResults.size() > 0) {
					searchIndex = 0;
					adapter.notifyDataSetChanged();
					// Jumps straight to the first match, with the index reset to 0.
					mapList.setSelectedGroup(searchResults.get(searchIndex));
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			// Set even when nothing matched; stepping then finds no results and selects nothing
			// until the text changes.
			searchDone = true;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled search goes through onSearchFinished, which sees isCancelled, clears the
			// matches if it is still the current search and leaves searchDone false.
			onSearchFinished(false);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return searchInBackground((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSearchFinished((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
			// A search stopped before it starts leaves the current results untouched.
			if (!stopped) {
				searchResults.clear();
				adapter.notifyDataSetChanged();
			}
		}

		public String getQuery() {
			return query;
		}
	}
}
