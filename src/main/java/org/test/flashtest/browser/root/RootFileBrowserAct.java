/*
 * Keeps one list, items, that the adapter draws and that clicks, the item menu, selection and drag
 * handlers all index by position. Every listing goes through openPath or refresh into load, which
 * reads the folder on a worker thread and swaps items on the UI thread only if no newer load began
 * meanwhile. The root tasks (copy, move, delete, zip, single shell commands) end by reloading the
 * folder, mostly through refreshWhenDone. Copy and Move only fill a clipboard; the files are moved
 * or copied when Paste is picked from the options menu, into whatever folder is shown then.
 */
package org.test.flashtest.browser.root;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Stack;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.DropListener;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.FilePermissionDialog;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dialog.details.DetailItem;
import org.test.flashtest.browser.dialog.details.FileDetailsDialog;
import org.test.flashtest.browser.root.icon.IconLoader;
import org.test.flashtest.browser.root.model.FileEntry;
import org.test.flashtest.browser.root.model.FileItem;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.browser.root.sort.ListSorter;
import org.test.flashtest.browser.root.task2.CreateZipTask;
import org.test.flashtest.browser.root.task2.FileCopyTask;
import org.test.flashtest.browser.root.task2.FileDeleteTask;
import org.test.flashtest.browser.root.task2.FileMoveTask;
import org.test.flashtest.browser.root.task2.RootSingleCmdTask;
import org.test.flashtest.browser.root.ui.DraggableListViewEx;
import org.test.flashtest.browser.root.ui.FileViewerAct;
import org.test.flashtest.browser.root.ui.PictureViewerAct2;
import org.test.flashtest.browser.root.ui.SqliteViewerAct;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.serviceback.ServiceBackListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * The root browser: lists any folder through the root shell ("ls -l", parsed into entries),
 * sorted, and copies, moves, deletes, renames, zips and creates files and folders there as root.
 * Files open through the root viewers (text and other files, pictures, SQLite databases);
 * archives are extracted. It runs inside RootFileActGroup, whose toolbar calls the public
 * methods.
 */
public class RootFileBrowserAct extends AppCompatActivity implements DropListener {

	/**
	 * Sort field ids start here: showSortDialog maps choice index which to SORT_NAME + which, so
	 * choice 2 is field 34, and sortField - SORT_NAME is the checked row.
	 */
	private static final int SORT_NAME = 32;

	/** the folder shown */
	public String currentPath = "/";

	/**
	 * Folders left through openPath with addHistory, popped by the back key before it climbs to
	 * the parent folder.
	 */
	private final Stack<String> history = new Stack<String>();
	/**
	 * Backs the adapter; it is replaced only on the UI thread in load, so positions from clicks
	 * match what is drawn.
	 */
	private final ArrayList<FileItem> items = new ArrayList<FileItem>();
	private FileAdapter adapter;
	private DraggableListViewEx listView;
	private TextView pathView;
	private TextView emptyView;
	private ProgressBar progressBar;
	private IconLoader iconLoader;
	/** paths whose icon or thumbnail was asked for already */
	private final java.util.HashSet<String> iconRequests = new java.util.HashSet<String>();
	private FileIcons fileIcons;

	private int sortField = SORT_NAME;
	private boolean reversed = false;
	private boolean selectMode = false;

	/** files put aside by Copy or Move, pasted into the folder shown */
	private File[] clipboard;
	/**
	 * True when the clipboard came from Move; paste then moves instead of copying.
	 */
	private boolean clipboardMove;

	private int commandId = 40000;
	/**
	 * Raised by each load; a listing whose generation is no longer current is dropped.
	 */
	private int loadGeneration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root_file_browser);
		pathView = (TextView) findViewById(R.id.rootPathTv);
		emptyView = (TextView) findViewById(R.id.rootEmptyTv);
		progressBar = (ProgressBar) findViewById(R.id.rootLoadingPb);
		listView = (DraggableListViewEx) findViewById(R.id.rootList);

		fileIcons = FileIcons.create(this);
		iconLoader = new IconLoader(this);
		iconLoader.start();

		adapter = new FileAdapter();
		listView.setAdapter(adapter);
		listView.setDropListener(this);
		listView.setEnableDragAndDrop(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClicked(position);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showItemMenu(position);
				return true;
			}
		});

		// Started before the first openPath; the retries in load cover the time the shell may need
		// to come up.
		RootExecManager.getInstance().startShell();
		openPath(currentPath, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the icon loader thread started in onCreate.
		iconLoader.stop(false);
	}

	// ----- listing -----

	/** Shows the folder path; addHistory keeps the folder shown now for the back key. */
	public void openPath(String path, boolean addHistory) {
		// An empty or null path is ignored, leaving the folder and history as they are.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		// The folder being left is pushed, not the new one, and reopening the same folder adds
		// nothing.
		if (addHistory && !path.equals(currentPath)) {
			history.push(currentPath);
		}
		currentPath = path;
		pathView.setText(path);
		load(path);
	}

	public void refresh() {
		load(currentPath);
	}

	private void load(final String path) {
		// Example: load A takes generation 1, load B then takes 2; when A's listing arrives 1 != 2
		// and it is thrown away, so a slow listing never overwrites a newer one.
		final int generation = ++loadGeneration;
		progressBar.setVisibility(View.VISIBLE);
		new Thread("RootList") {
			@Override
			public void run() {
				boolean[] results = new boolean[1];
				FileEntry[] entries = new FileEntry[0];
				// the shell may still be starting: a few more tries then
				for (int i = 0; i < 20 && !isFinishing(); i++) {
					entries = RootExecManager.getInstance().listDirectory(new File(path), results);
					if (results[0]) {
						break;
					}
					// Up to 20 tries 500 ms apart, about 10 seconds in all; an interrupt ends the
					// thread without touching the list.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
				// When every try failed, results[0] stays false and the UI step shows the no-shell
				// text instead of the empty-folder text.
				final ArrayList<FileItem> list = new ArrayList<FileItem>();
				for (FileEntry entry : entries) {
					// Names starting with a dot are left out unless the showHidden setting is on.
					if (AppSettings.getInstance().showHidden || !entry.getName().startsWith(".")) {
						list.add(new FileItem(entry));
					}
				}
				// Sorting happens here, off the UI thread, so a change of sort order takes effect
				// only by reloading.
				ListSorter.create(sortField, true, true, !reversed).sort(list);
				final boolean ok = results[0];
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Compared on the UI thread, where loadGeneration is raised, so the check
						// sees the latest load.
						if (isFinishing() || generation != loadGeneration) {
							return;
						}
						progressBar.setVisibility(View.GONE);
						items.clear();
						items.addAll(list);
						adapter.notifyDataSetChanged();
						// Scrolls back to the top for each new listing, a refresh included.
						listView.setSelection(0);
						emptyView.setText(ok ? R.string.root_empty_folder : R.string.root_no_shell);
						emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
						// Only when hosted in RootFileActGroup is its folder panel told of the new
						// path.
						if (getParent() instanceof RootFileActGroup) {
							((RootFileActGroup) getParent()).updateFolderPanel(currentPath, false);
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		// Order: leave select mode, then go back through history, then climb one folder, and only
		// at "/" finish both this activity and its parent. Example: empty history and currentPath
		// "/sdcard" give parent "/"; a null parent also falls back to "/".
		if (selectMode) {
			toggleSelectMode();
		} else if (!history.isEmpty()) {
			openPath(history.pop(), false);
		} else if (!"/".equals(currentPath)) {
			String parent = new File(currentPath).getParent();
			openPath(parent == null ? "/" : parent, false);
		} else {
			if (getParent() != null) {
				getParent().finish();
			}
			finish();
		}
	}

	private void onItemClicked(int position) {
		if (position < 0 || position >= items.size()) {
			return;
		}
		FileItem item = items.get(position);
		// In select mode a tap only flips the item's highlight, and folders are not entered.
		if (selectMode) {
			item.highlighted = !item.highlighted;
			adapter.notifyDataSetChanged();
		} else if (item.isDirectory) {
			openPath(item.getPath(), true);
		} else {
			openFile(item);
		}
	}

	private void openFile(FileItem item) {
		File file = item.getFile();
		// Picks the viewer by fileType: upper four bits equal to 80 go to extraction, 16 to the
		// picture viewer, exact type 37 to the SQLite viewer, anything else to the file viewer.
		// Example: 0x52 & 0xF0 is 0x50 = 80, so that file is extracted.
		if ((item.fileType & 0xF0) == 80) {
			extractArchive(item);
		} else if ((item.fileType & 0xF0) == 16) {
			Intent intent = new Intent(this, PictureViewerAct2.class);
			intent.putExtra("intent_file_path", file.getPath());
			intent.putExtra("intent_file_Size", item.getSize());
			startActivity(intent);
		} else if (item.fileType == 37) {
			Intent intent = new Intent(this, SqliteViewerAct.class);
			intent.setData(Uri.fromFile(file));
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, FileViewerAct.class);
			intent.putExtra("intent_file_path", file.getPath());
			intent.putExtra("intent_file_Size", item.getSize());
			intent.putExtra("intent_file_modified_time", item.getLastModified());
			intent.putExtra("intent_media_type", item.fileType);
			intent.putExtra("intent_launch_cmd", 0);
			startActivity(intent);
		}
	}

	/** Extracts the archive to a folder the user picks, through the unzip service when it runs. */
	private void extractArchive(final FileItem entry) {
		final File file = entry.getFile();
		File parent = file.getParentFile();
		// The charsets offered come from the ftpencoding array; the current charset setting is
		// passed along with them.
		ArrayList<String> encodingList = new ArrayList<String>();
		for (String charset : getResources().getStringArray(R.array.ftpencoding)) {
			encodingList.add(charset);
		}
		UnZipBrowserDialog.show(this, String.format(getString(R.string.explorer_select_target_folder), getString(R.string.unzip)),
				parent != null ? parent.getAbsolutePath() : "/", 4, file, encodingList, AppSettings.getInstance().charset,
				entry.fileType, new TaskWithExtras<String[]>() {
					@Override
					public void run(final String[] parts) {
						// parts[0] is the output folder, parts[1] is passed on to the extraction
						// as is, and parts[2] equal to "true" asks for the unzip service; fewer
						// than three parts cancel.
						if (parts == null || parts.length < 3) {
							return;
						}
						final File outDir = new File(parts[0]);
						// Bound service: the job is handed over at once. Unbound service: a
						// one-shot listener is added, a reconnect requested, and the job sent on
						// connect. No service wanted or available: the extraction runs in a
						// progress dialog here and reloads the folder on success.
						boolean runService = "true".equals(parts[2]) && UnZipServiceManager.getInstance() != null;
						if (runService && UnZipServiceManager.getInstance().isBound()) {
							UnZipServiceManager.getInstance().extractArchive(file, outDir, entry.fileType, parts[1]);
						} else if (runService) {
							UnZipServiceManager.getInstance().addListener(new ServiceBackListener() {
								// Fires at most once per registration, because both callbacks
								// unregister it first.

								@Override
								public void onDisconnected() {
									UnZipServiceManager.getInstance().removeListener(this);
									if (isFinishing())
										return;

								}

								@Override
								public void onConnected() {
									UnZipServiceManager.getInstance().removeListener(this);
									// Extraction is skipped while the activity is finishing. The
									// listener is already removed, so it is not retried.
									if (isFinishing())
										return;

									// Requires parts to hold at least two elements.
									UnZipServiceManager.getInstance().extractArchive(file, outDir, entry.fileType, parts[1]);
								}
							});
							// Requested only after the listener is added, so the listener is in
							// place for any connection event that follows.
							UnZipServiceManager.getInstance().reconnect();
						} else {
							UnZipProgressDialogEx.showExtractDialog(RootFileBrowserAct.this, getString(R.string.unzip), file, outDir,
									entry.fileType, parts[1], false, new TaskWithExtras<Boolean>() {
										@Override
										public void run(Boolean result) {
											if (result != null && result.booleanValue()) {
												refresh();
											}
										}
									});
						}
					}
				});
	}

	// ----- selection -----

	/** Switches the select mode and returns whether it is on now. */
	public boolean toggleSelectMode() {
		selectMode = !selectMode;
		// Leaving select mode clears every highlight, so the next selection starts empty.
		if (!selectMode) {
			for (FileItem item : items) {
				item.highlighted = false;
			}
		}
		adapter.notifyDataSetChanged();
		return selectMode;
	}

	/**
	 * Highlighted items in list order; an empty array when none are.
	 */
	private File[] selectedFiles() {
		ArrayList<File> files = new ArrayList<File>();
		for (FileItem item : items) {
			if (item.highlighted) {
				files.add(item.getFile());
			}
		}
		return files.toArray(new File[files.size()]);
	}

	// ----- commands of the toolbar -----

	public void showSortDialog() {
		String[] choices = getResources().getStringArray(R.array.root_sort_fields);
		new RoundCornerAlertDialogBuilder(this).setTitle(R.string.sort)
				.setSingleChoiceItems(choices, sortField - SORT_NAME, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Picking the field already in use flips the order; a new field starts
						// unreversed. refresh then reloads, since load does the sorting.
						if (sortField == SORT_NAME + which) {
							reversed = !reversed;
						} else {
							sortField = SORT_NAME + which;
							reversed = false;
						}
						refresh();
					}
				}).show();
	}

	public void createFolder() {
		askName(getString(R.string.menu_item_createfolder), "", new TaskWithExtras<String>() {
			@Override
			public void run(String name) {
				// The path is quoted by RootCommand.quote before it reaches the shell; askName has
				// already refused blank names and names with '/'.
				runCommand(getString(R.string.menu_item_createfolder),
						"mkdir " + RootCommand.quote(new File(currentPath, name).getPath()));
			}
		});
	}

	public void createFile() {
		askName(getString(R.string.tootltip_create_file), "", new TaskWithExtras<String>() {
			@Override
			public void run(String name) {
				runCommand(getString(R.string.tootltip_create_file),
						"touch " + RootCommand.quote(new File(currentPath, name).getPath()));
			}
		});
	}

	/** Opens the folder shown in the app's file browser. */
	public void openExplorer() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), org.test.flashtest.ScrollMain.class);
		// The folder shown is passed under both extra keys.
		intent.putExtra("startpath", currentPath);
		intent.putExtra("browserroot", currentPath);
		startActivity(intent);
	}

	/** Deletes the files given, or the selected ones for null, after asking. */
	public void deleteFiles(File[] files) {
		// null means the current selection; an empty result shows a toast and deletes nothing.
		final File[] targets = files != null ? files : selectedFiles();
		if (targets.length == 0) {
			ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}
		// The confirmation lists one file name per line.
		StringBuilder names = new StringBuilder();
		for (File f : targets) {
			names.append(f.getName()).append('\n');
		}
		DialogHelper.showYesNoDialogSimple(this, getString(R.string.delete), names.toString(), new TaskWithExtras<Boolean>() {
			@Override
			public void run(Boolean confirmed) {
				// Deleting runs only on an explicit yes; a null answer counts as no.
				if (confirmed != null && confirmed.booleanValue()) {
					new FileDeleteTask(RootFileBrowserAct.this, targets, refreshWhenDone()).startTask((Void) null);
				}
			}
		});
	}

	private void paste() {
		if (clipboard == null) {
			return;
		}
		File[] files = clipboard;
		// Emptied before the task starts, so a second Paste does nothing; the target is the folder
		// shown at paste time, not the one where Copy or Move was picked.
		clipboard = null;
		if (clipboardMove) {
			new FileMoveTask(this, files, currentPath, refreshWhenDone()).startTask((Void) null);
		} else {
			new FileCopyTask(this, files, currentPath, refreshWhenDone()).startTask((Void) null);
		}
	}

	/**
	 * Ignores the task's result: when the task reports back, select mode is left (clearing
	 * highlights) and the folder reloads, unless the activity is finishing.
	 */
	private TaskWithExtras<Boolean> refreshWhenDone() {
		return new TaskWithExtras<Boolean>() {
			@Override
			public void run(Boolean result) {
				if (!isFinishing()) {
					if (selectMode) {
						toggleSelectMode();
					}
					refresh();
				}
			}
		};
	}

	private void runCommand(String title, String command) {
		new RootSingleCmdTask(this, title, command, new Callback2<Boolean, String>() {
			@Override
			public void accept(Boolean result, String message) {
				// Only a failure with a non-empty message shows a toast; the folder reloads either
				// way.
				if (result == null || !result.booleanValue()) {
					if (!TextUtils.isEmpty(message)) {
						ToastUtil.showToastWithDuration(RootFileBrowserAct.this, message, Toast.LENGTH_LONG);
					}
				}
				refresh();
			}
		}).startTask((Void) null);
	}

	private void askName(String title, String value, final TaskWithExtras<String> callback) {
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setText(value);
		new RoundCornerAlertDialogBuilder(this).setTitle(title).setView(input)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						// A blank name or one with '/' closes the dialog without calling back, so
						// the callback only ever gets a single trimmed path segment.
						if (name.length() > 0 && name.indexOf('/') < 0) {
							callback.run(name);
						}
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	// ----- one item -----

	private void showItemMenu(int position) {
		if (position < 0 || position >= items.size()) {
			return;
		}
		final FileItem item = items.get(position);
		String[] actions = getResources().getStringArray(R.array.root_item_actions);
		new RoundCornerAlertDialogBuilder(this).setTitle(item.getName())
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final File file = item.getFile();
						// Cases follow the order of the root_item_actions array.
						switch (which) {
						case 0: // details: a folder's size, contents, owner and group are read as root
							// Only folders given as FileEntry use the root details dialog; files
							// and other folders go through showDetails.
							if (item.isDirectory && file instanceof FileEntry) {
								new org.test.flashtest.browser.root.task2.details.FileDetailsDialog()
										.show(RootFileBrowserAct.this, (FileEntry) file);
							} else {
								showDetails(item);
							}
							break;
						case 1: // permissions, changed as root
							FilePermissionDialog.show(RootFileBrowserAct.this, item.getName(), file, item.permission,
									new TaskWithExtras<String>() {
										@Override
										public void run(String permission) {
											refresh();
										}
									});
							break;
						case 2: // rename
							askName(getString(R.string.root_rename), item.getName(), new TaskWithExtras<String>() {
								@Override
								public void run(String name) {
									runCommand(getString(R.string.root_rename), "mv " + RootCommand.quote(file.getPath()) + " "
											+ RootCommand.quote(new File(file.getParentFile(), name).getPath()));
								}
							});
							break;
						case 3: // copy
						case 4: // move
							File[] selected = selectedFiles();
							// Copy and Move take the whole selection when one exists, otherwise
							// just the long-pressed file; Delete and Zip below act on that one
							// file only.
							clipboard = selected.length > 0 ? selected : new File[] { file };
							// which 4 is Move and 3 is Copy; nothing is copied yet, the files are
							// only remembered for paste.
							clipboardMove = which == 4;
							ToastUtil.showToastWithDuration(RootFileBrowserAct.this, getString(R.string.root_paste_hint), Toast.LENGTH_SHORT);
							break;
						case 5: // delete
							deleteFiles(new File[] { file });
							break;
						case 6: // zip
							CreateZipTask.showCreateDialog(RootFileBrowserAct.this, new File[] { file }, currentPath, refreshWhenDone());
							break;
						}
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first, so the menu holds Paste (id 1) only when the clipboard holds files at the
		// time it is built.
		menu.clear();
		if (clipboard != null) {
			menu.add(0, 1, 0, R.string.root_paste);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 1 is the Paste item added in onCreateOptionsMenu.
		if (item.getItemId() == 1) {
			paste();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Gathers the detail rows for one FileItem on the background queue and shows them in the
	 * details dialog. The dialog shows the rows in list order.
	 */
	private void showDetails(final FileItem fileItem) {
		ImageViewerApp.getBackgroundTasks().enqueue(new Runnable() {
			Bitmap previewBitmap;

			@Override
			public void run() {
				// Cleared on every run so a reused instance never passes an old preview to the dialog.
				previewBitmap = null;

				String description = "";
				if (fileItem.isDirectory) {
					description = getString(R.string.folder_details);
				} else {
					description = getString(R.string.file_details);
				}
				final String fileDescription = description;

				/* Display metadata, also known as file attributes */
				String lastModifiedDate = fileItem.date;
				// Rows end up as path, name, date, size, link target for symlinks only, then
				// permission.
				final ArrayList infoList = new ArrayList();
				infoList.add(new DetailItem(getString(R.string.file_info_path), fileItem.getPath()));
				infoList.add(new DetailItem(getString(R.string.file_info_name), fileItem.getName()));
				infoList.add(new DetailItem(getString(R.string.file_info_date), lastModifiedDate));
				// The size is shown as a short, locale-formatted string with a unit rather than as a
				// raw byte count.
				infoList.add(new DetailItem(getString(R.string.file_info_size), Formatter.formatFileSize(RootFileBrowserAct.this, fileItem.getSize())));
				// The link-target row appears only for symlinks, between size and permission.
				if (fileItem.isSymlink()) {
					infoList.add(new DetailItem(getString(R.string.file_info_linked_to), fileItem.getLinkTarget()));
				}
				infoList.add(new DetailItem(getString(R.string.file_info_permission), fileItem.permission));

				/* show a dialog box with information */
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// The activity is told the details are loaded before the dialog is built.
						onDetailsLoaded();

						// 썸네일 설정
						Drawable icon = null;
						if (fileItem.thumbnail != null) {
							// The row's thumbnail, when one has been loaded, becomes the dialog
							// icon.
							icon = new BitmapDrawable(fileItem.thumbnail);
						}
						// Without a thumbnail, an info icon is used instead: variant 2 for a light theme, 0
						// otherwise.
						if (icon == null) {
							if (ThemeUtils.isLightTheme(RootFileBrowserAct.this)) {
								icon = ResourcesCompat.getDrawable(getResources(), DialogHelper.getInfoIcon(2), null);
							} else {
								icon = ResourcesCompat.getDrawable(getResources(), DialogHelper.getInfoIcon(0), null);
							}
						}
						FileDetailsDialog mDetailsDialog = new FileDetailsDialog();
						mDetailsDialog.show(RootFileBrowserAct.this, fileDescription, infoList, fileItem.getFile(), icon, previewBitmap, "",
								-1, -1, false);
					}
				});
			}
		});
	}

	/** The details of an item were gathered: the loading bar goes away. */
	public void onDetailsLoaded() {
		progressBar.setVisibility(View.GONE);
	}

	// ----- drag and drop within the list: dropping files on a folder moves them there -----

	@Override
	public void onItemMoved(int from, int to) {
		// Positions outside the list and a drop back onto the starting row are ignored.
		if (from < 0 || from >= items.size() || to < 0 || to >= items.size() || from == to) {
			return;
		}
		FileItem target = items.get(to);
		// Only a drop onto a folder does anything; a drop onto a file is ignored. The selection
		// moves when there is one, otherwise just the dragged row's file.
		if (target.isDirectory) {
			File[] selected = selectedFiles();
			File[] files = selected.length > 0 ? selected : new File[] { items.get(from).getFile() };
			new FileMoveTask(this, files, target.getPath(), refreshWhenDone()).startTask((Void) null);
		}
	}

	@Override
	public void onItemDropped(int position) {
	}

	@Override
	public boolean isDraggable(int position) {
		// Every row in the list can be dragged, folders included.
		return position >= 0 && position < items.size();
	}

	@Override
	public void onDragStart() {
	}

	@Override
	public void onDragEnd() {
	}

	// ----- list -----

	class FileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a position outside the list instead of throwing.
			return (position >= 0 && position < items.size()) ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever the list is reloaded or resorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled; every field below is set on each call so that a reused row shows
			// nothing of its old item.
			if (view == null) {
				view = LayoutInflater.from(RootFileBrowserAct.this).inflate(R.layout.fc_main_list_item, parent, false);
			}
			final FileItem item = items.get(position);
			ImageView icon = (ImageView) view.findViewById(R.id.row_image);
			TextView name = (TextView) view.findViewById(R.id.top_view);
			TextView detail = (TextView) view.findViewById(R.id.bottom_view);
			ImageView check = (ImageView) view.findViewById(R.id.checkIv);

			// Symlinks show as "name -> target".
			name.setText(item.isSymlink() ? item.getName() + " -> " + item.getLinkTarget() : item.getName());
			String info = item.permission + "  " + item.date;
			// Files get their formatted size before permission and date; folders show no size.
			if (!item.isDirectory) {
				info = Formatter.formatFileSize(RootFileBrowserAct.this, item.getSize()) + "  " + info;
			}
			detail.setText(info);

			check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
			check.setImageResource(item.highlighted ? R.drawable.fc_select_on : R.drawable.fc_select_off);
			// A drop target row is tinted; every other row gets background 0.
			view.setBackgroundColor(item.isDropTarget ? 0x4000BCD4 : 0);

			// Position, view tag and a weak reference to the icon view are stored; the weak
			// reference does not keep the view alive once the row is recycled or the list
			// destroyed.
			item.position = position;
			icon.setTag(position);
			item.imageViewRef = new WeakReference<ImageView>(icon);
			// Icon order: folder icon, then a loaded thumbnail, then a loaded drawable, then the
			// stock icon for the type.
			if (item.isDirectory) {
				icon.setImageResource(R.drawable.fc_folder);
			} else if (item.thumbnail != null) {
				icon.setImageBitmap(item.thumbnail);
			} else if (item.iconDrawable != null) {
				icon.setImageDrawable(item.iconDrawable);
			} else {
				fileIcons.showIcon(icon, item.fileType);
				// Only type 35 and the type groups 16 and 64 ask the loader; HashSet.add is false
				// for a path asked before, so each path is queued at most once while this activity
				// lives.
				if ((item.fileType == 35 || (item.fileType & 0xF0) == 16 || (item.fileType & 0xF0) == 64)
						&& iconRequests.add(item.getPath())) {
					iconLoader.enqueue(item);
				}
			}
			return view;
		}
	}
}
