package org.test.flashtest.browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import org.dalvero.zipperplus.photocalendar.b.DelimitedTokenizer;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.copy.ShortCutAdapter;
import org.test.flashtest.browser.copy.ShortcutItem;
import org.test.flashtest.browser.dialog.AddBookmarkDialog;
import org.test.flashtest.browser.dialog.AlzPreviewDialog;
import org.test.flashtest.browser.dialog.BookMarkDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.SendConfirmDialog;
import org.test.flashtest.browser.dialog.SevenZipPreviewDialog;
import org.test.flashtest.browser.dialog.Zip4jPreviewDialog;
import org.test.flashtest.browser.dialog.folder.FolderMediaScanDialog;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.favorite.FavoriteDao;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

/**
 * file browser main view
 */
public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, DropListener {

	private Spinner pathSpinner;
	private SwipeRefreshLayout swipeRefresh;
	private ViewGroup selectionBar, bottomBar;
	private TextView copyInfoText;
	private ImageView leftIcon, rightIcon;
	private ViewGroup bottomBar2;
	private TextView copyOptionText;
	private HorizontalScrollView pathScroll;
	private LinearLayout pathLayout;

	private DirectoryAdapter2 listAdapter;
	private DirectoryAdapter gridAdapter;
	public File currentDir;

	private ShortCutAdapter shortCutAdapter;
	private boolean selectionMode;
	private boolean allSelected;
	private BitmapDrawable folderIcon, bookmarkIcon;
	private View commandLayout;
	private ImageButton modeButton;
	private int iconState;
	private File rootDir;
	private String lastPath, lastPath2;
	private boolean isDarkTheme = false;
	private int mediaCount;
	private MotionEvent lastTouchEvent;

	/**
	 * Accepts every name that is null, empty or not starting with '.'. Only dot-prefixed names are
	 * rejected, e.g. ".nomedia" is hidden and "a.txt" is kept.
	 */
	public static class HiddenFileFilter implements FileFilter {
		@Override
		public boolean accept(File file) {
			String fileName = file.getName();
			if (fileName == null || fileName.length() < 1 || fileName.charAt(0) != '.') {
				return true;
			}
			return false;
		}
	};

	private class FilterTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			// Re-filters only when the text really changed, so repeated callbacks with the same
			// text do not run filterList again. filterText is stored before the call.
			if (!text.equals(filterText)) {
				filterText = text;
				filterList(text);
			}
		}
	}

	class ItemViewHolder {
		LinearLayout container = null;
		ImageView icon = null;
		TextView label = null;
		ImageView checkView = null;
	}

	public void scanMedia(final File file) {
		// A one-element array lets the check box dialog write its state, which the inner callback
		// reads later. A plain local boolean could not be changed from inside the anonymous class.
		final boolean[] refererences = new boolean[1];
		String title = "(" + getString(R.string.file_info_folder) + ")"
				+ getString(R.string.tooltip_media_scan);
		String msg = getString(R.string.explorer_confirm_execute_msg);
		String checkMsg = getString(R.string.search_include_sub_folder);
		DialogHelper.showCheckBoxDialog(this, title, msg, checkMsg, refererences, false,
				new TaskWithExtras<Boolean>() {
					@Override
					public void run(Boolean result) {
						if (result != null && result) {
							String title = getString(R.string.tooltip_media_scan);
							FolderMediaScanDialog.show(FileBrowserActivity.this, title, file,
									refererences[0], new TaskWithExtras<Boolean>() {
										@Override
										public void run(Boolean result) {

										}
									});
						}
					}

				});
	}

	public void showSystemInfo() {
		ToastUtil.showToastResWithDuration(this, R.string.startpage_systeminfo, Toast.LENGTH_LONG);
		Intent i = new Intent(this, SystemInfoAct.class);
		startActivity(i);
	}

	/**
	 * Collects marked non-directory items from the adapter of the current view mode (0 = list,
	 * otherwise grid), then adds fi when it is a file. With nothing collected, only a toast is
	 * shown. Every path is sent, even past the 200 names listed.
	 */
	public void sendFiles(FileItem fi, boolean sendAll) {
		ArrayList<String> selected = new ArrayList<String>();
		String title = sendAll ? getString(R.string.popup_menitem_sendto_all)
				: getString(R.string.popup_menitem_sendto);
		StringBuilder msg = new StringBuilder(getString(R.string.msg_sendall_selected_files) + "\n");
		if (viewMode == 0) {
			if (listAdapter != null) {
				for (FileItem item : listAdapter.items) {
					if (item.marked && !item.file.isDirectory()) {
						// only the first 200 names are listed in the message
						if (selected.size() < 200) {
							msg.append(item.name + "\n");
						}
						selected.add(item.path);
					}
				}
			}
		} else if (gridAdapter != null) {
			for (FileItem item : gridAdapter.items) {
				if (item.marked && !item.file.isDirectory()) {
					if (selected.size() < 200) {
						msg.append(item.name + "\n");
					}
					selected.add(item.path);
				}
			}
		}
		// The contains check keeps fi from appearing twice when it is also marked.
		if (fi != null && !fi.file.isDirectory() && !selected.contains(fi.path)) {
			msg.append(fi.name + "\n");
			selected.add(fi.path);
		}
		if (selected.size() == 0) {
			ToastUtil.showToastWithDuration(this, getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
		} else {
			if (selected.size() >= 200) {
				msg.append("...more...\n");
			}
			ArrayList<File> files = new ArrayList<File>();
			for (int i = 0; i < selected.size(); i++) {
				files.add(new File(selected.get(i)));
			}
			new SendConfirmDialog(this, files, sendAll).show(title, msg.toString());
		}
	}

	public void previewArchive(final FileItem fi) {
		File file = new File(fi.path);
		if (FileIntentHelper.isArchiveType(fi.fileType)) {
			// Only these type codes go through the 7-Zip preview with an encoding. Types 35, 81
			// and 94 always use UTF-8; the others use the configured archive encoding.
			if (fi.fileType == 80 || fi.fileType == 93 || fi.fileType == 35 || fi.fileType == 81
					|| fi.fileType == 94 || fi.fileType == 88 || fi.fileType == 87) {
				String encoding = AppSettings.getInstance().archiveEncoding;
				if (fi.fileType == 35 || fi.fileType == 81 || fi.fileType == 94) {
					encoding = "UTF-8";
				}
				if (fi.fileType == 80) {
					// split zip archives ship a ".z01" part next to the main file
					int lastIndexOf = fi.path.lastIndexOf(".");
					if (lastIndexOf != -1 && fi.path.length() > lastIndexOf) {
						String firstPart = fi.path.substring(0, lastIndexOf) + ".z01";
						if (new File(firstPart).exists()) {
							net.a.a.h.e_2 zipFile = new net.a.a.h.e_2(fi.file);
							try {
								// The Zip4j preview opens only when a() returns true, and the
								// return skips the 7-Zip preview. If a() is false or throws,
								// control falls through to the 7-Zip dialog.
								if (zipFile.a()) {
									Zip4jPreviewDialog.show(this, file.getName(), file, fi.fileType, encoding,
											new TaskWithExtras<Boolean>() {
												@Override
												public void run(Boolean result) {
												}
											});
									return;
								}
							} catch (net.a.a.c.a_2 e) {
								ErrorLogger.log(e);
							}
						}
					}
				}
				SevenZipPreviewDialog.show(this, file.getName(), file, fi.fileType, encoding,
						new TaskWithExtras<Boolean>() {
							@Override
							public void run(Boolean result) {
								// When the 7-Zip preview reports false, types 80 and 94 retry with
								// the Zip4j preview. Type 80 uses the configured encoding and 94
								// uses UTF-8. A null result never triggers a retry.
								if (fi.fileType == 80) {
									if (result != null && !result) {
										File zipFile = new File(fi.path);
										String zipEncoding = AppSettings.getInstance().archiveEncoding;
										if (zipFile.length() >= -2147483648L) {
											Zip4jPreviewDialog.show(FileBrowserActivity.this, zipFile.getName(),
													zipFile, fi.fileType, zipEncoding,
													new TaskWithExtras<Boolean>() {
														@Override
														public void run(Boolean result) {
														}
													});
										}
									}
								} else if (fi.fileType == 94 && result != null && !result) {
									File zipFile = new File(fi.path);
									Zip4jPreviewDialog.show(FileBrowserActivity.this, zipFile.getName(), zipFile,
											fi.fileType, "UTF-8", new TaskWithExtras<Boolean>() {
												@Override
												public void run(Boolean result) {
												}
											});
								}
							}
						});
			} else if (fi.fileType == 85) {
				AlzPreviewDialog.show(this, file.getName(), file, new TaskWithExtras<Boolean>() {
					@Override
					public void run(Boolean result) {
					}
				});
			} else if (fi.fileType == 86 || fi.fileType == 82 || fi.fileType == 92 || fi.fileType == 128) {
				SevenZipPreviewDialog.show(this, file.getName(), file, fi.fileType, "",
						new TaskWithExtras<Boolean>() {
							@Override
							public void run(Boolean result) {
							}
						});
			}
		}
	}

	/**
	 * On a chosen existing directory, the position history is cleared and rootDir is reset before
	 * navigating. rootDir becomes external storage when the path lies under it, otherwise "/".
	 */
	private void showBookmarks() {
		BookMarkDialog.show(this, getString(R.string.title_bookmark),
				new TaskWithExtras<String[]>() {

					@Override
					public void run(String[] result) {
						if (result != null && result.length >= 1) {
							File selected = new File(result[0]);
							if (selected.exists() && selected.isDirectory()) {
								positionStack.clear();
								if (selected.getAbsolutePath().startsWith(
										Environment.getExternalStorageDirectory().getAbsolutePath())) {
									rootDir = Environment.getExternalStorageDirectory();
								} else {
									rootDir = new File("/");
								}
								navigateToFolder(selected, false);
							} else {
								ToastUtil
										.showToastResWithDuration(FileBrowserActivity.this,
												R.string.msg_noexist_folder_noarg,
												Toast.LENGTH_SHORT);
							}
						} else {
							// With no selection, the bookmark count is reloaded on the task
							// runner. When the count is zero, the toolbar icon is hidden on the UI
							// thread.
							ImageViewerApp.getTaskRunner().execute(new Runnable() {
								@Override
								public void run() {
									mediaCount = ImageViewerApp.getInstance().getDatabase().getBookmarkCount();
									if (mediaCount == 0) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												setToolbarIcon(false, 1);
											}
										});
									}
								}
							});
						}
					}

				});
	}

	/**
	 * Collects marked files whose fileType has bits 4-7 equal to 0001, e.g. 0x13 matches and 0x23
	 * does not. fi is added without that type check.
	 */
	public void resizeImages(FileItem fi) {
		ArrayList<String> selected = new ArrayList<String>();
		if (viewMode == 0) {
			if (listAdapter == null) {

			} else {
				for (FileItem item : listAdapter.items) {
					if (item.marked && item.file.isDirectory() == false
							&& (item.fileType & 0xf0) == 16) {
						selected.add(item.path);
					}
				}
			}
		} else {
			if (gridAdapter == null) {

			} else {
				for (FileItem item : gridAdapter.items) {
					if (item.marked && item.file.isDirectory() == false
							&& (item.fileType & 0xf0) == 16) {
						selected.add(item.path);
					}
				}
			}
		}
		if (fi != null && fi.file.isDirectory() == false && selected.contains(fi.path) == false) {
			selected.add(fi.path);
		}
		// With one image a hint is shown, but the preview still starts. With none, nothing
		// happens.
		if (selected.size() == 1) {
			ToastUtil.showToastResWithDuration(FileBrowserActivity.this,
					R.string.msg_support_multiple_image_resizer, Toast.LENGTH_LONG);
		}
		if (selected.size() > 0) {
			Intent i = new Intent(this, ImagePreViewActivity.class);
			i.putExtra("imageListPath", selected);
			startActivity(i);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The latest event is kept before dispatch. An exception from the view tree is logged and
		// swallowed, and false is returned, so the event counts as not handled.
		this.lastTouchEvent = ev;

		boolean result = false;
		try {
			result = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return result;
	}

	private void toggleSelectAll() {
		// Proceeds in selection mode or when a ScrollMain ancestor accepts action 13. Without
		// either, nothing changes.
		if (!(selectionMode || requestMainAction(13))) {
			return;
		}

		if (viewMode == 0) {
			if (listAdapter != null) {
				if (!allSelected) {
					listAdapter.selectAll();
				} else {
					listAdapter.clearSelection();
				}
				listAdapter.notifyDataSetChanged();
			}
		} else {
			if (gridAdapter != null) {
				if (!allSelected) {
					gridAdapter.selectAll();
				} else {
					gridAdapter.clearSelection();
				}
				gridAdapter.notifyDataSetChanged();
			}
		}
		// Flips on every call that passes the guard, so the next call does the opposite.
		allSelected = !allSelected;
	}


	private void clearSelection() {
		if (!(selectionMode || requestMainAction(13))) {
			return;
		}

		if (viewMode == 0) {
			if (listAdapter == null) {
				return;
			}
			listAdapter.selectFiles();
			listAdapter.notifyDataSetChanged();
		} else {
			if (gridAdapter == null) {
				return;
			}
			gridAdapter.selectFiles();
			gridAdapter.notifyDataSetChanged();
		}
	}

	private void selectAllItems() {
		if (!(selectionMode || requestMainAction(13))) {
			return;
		}

		if (viewMode == 0) {
			if (listAdapter == null) {
				return;
			}
			listAdapter.selectFolders();
			listAdapter.notifyDataSetChanged();
		} else {
			if (gridAdapter == null) {
				return;
			}
			gridAdapter.selectFolders();
			gridAdapter.notifyDataSetChanged();
		}
	}

	private void applyItemInfo(final String fileName, final String extName, final String path,
			final String startsWithKey) {
		if (!(selectionMode || requestMainAction(13))) {
			return;
		}

		if (viewMode == 0) {
			if (listAdapter == null) {
				return;
			}
			listAdapter.selectByName(fileName, extName, path, startsWithKey);
			listAdapter.notifyDataSetChanged();
		} else {
			if (gridAdapter == null) {
				return;
			}
			gridAdapter.selectByName(fileName, extName, path, startsWithKey);
			gridAdapter.notifyDataSetChanged();
		}
	}

	private void setMainFlag(boolean flag) {
		ScrollMain smain = getScrollMain();
		if (smain != null) {
			smain.setFlag(flag);
		}
	}

	private void addBookmark(final String name, final String path) {
		AddBookmarkDialog dialog = new AddBookmarkDialog();
		// A result of -1 stores a bookmark and -2 stores a favorite; null or any other value does
		// nothing. Database work runs on the task runner, and UI changes go back through
		// runOnUiThread.
		dialog.show(this, path, new ResultCallback<Integer>() {

			@Override
			public void accept(Integer result) {
				if (result != null) {
					if (result == -1) {
						ImageViewerApp.getTaskRunner().execute(new Runnable() {
							@Override
							public void run() {
								boolean ret = ImageViewerApp.getInstance().getDatabase().addBookmark(name, path);
								if (ret) {
									// A failed count is only logged; the bookmark icon is still
									// shown with state 1.
									try {
										mediaCount = ImageViewerApp.getInstance().getDatabase().getBookmarkCount();
									} catch (Exception e) {
										ErrorLogger.log(e);
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											setToolbarIcon(true, 1);
										}
									});
								}
							}
						});
					} else if (result == -2) {
						ImageViewerApp.getTaskRunner().execute(new Runnable() {
							@Override
							public void run() {
								FavoriteDao dao = new FavoriteDao(ImageViewerApp.appContext);
								boolean ret = dao.insert(path, name);
								if (ret) {
								}
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Returns a new empty list when the active adapter is null.
	 */
	private ArrayList<String> getSelectedPaths() {
		ArrayList<String> selected = new ArrayList<String>();
		if (viewMode == 0) {
			if (listAdapter != null) {
				selected = listAdapter.getSelectedPaths();
			}
		} else {
			if (gridAdapter != null) {
				selected = gridAdapter.getSelectedPaths();
			}
		}
		return selected;
	}

	private ArrayList<FileItem> getSelectedItems() {
		ArrayList<FileItem> selected = new ArrayList<FileItem>();
		if (viewMode == 0) {
			if (listAdapter != null) {
				selected = listAdapter.getSelectedItems();
			}
		} else {
			if (gridAdapter != null) {
				selected = gridAdapter.getSelectedItems();
			}
		}
		return selected;
	}

	/**
	 * Returns true only when a ScrollMain ancestor exists and received the action. False means
	 * nothing was done.
	 */
	public boolean requestMainAction(int action) {
		boolean ret = false;
		ScrollMain smain = getScrollMain();
		if (smain != null) {
			smain.performAction(action);
			ret = true;
		}
		return ret;
	}

	/**
	 * Walks the getParent chain starting at this activity's parent and returns the nearest
	 * ScrollMain, or null. This activity itself is never returned.
	 */
	private ScrollMain getScrollMain() {
		ScrollMain main = null;
		boolean flag = false;
		Activity act = this.getParent();
		while (act != null) {
			if (act instanceof ScrollMain) {
				flag = true;
				break;
			}
			act = act.getParent();
		}
		if (flag)
			main = (ScrollMain) act;
		return main;
	}

	private void selectFolderInSpinner(File dir) {
		try {
			int iconType = 0;
			// Icon type 2 is used for the dark theme, otherwise 0.
			if (isDarkTheme) {
				iconType = 2;
			}
			// update text
			updateAddressBar(dir);
			// update spinner
			if (dir.isDirectory()) {
				int position = -1;
				for (int i = 0; i < shortCutAdapter.getCount(); i++) {
					ShortcutItem sItem = (ShortcutItem) shortCutAdapter.getItem(i);
					if (FileUtils2.isSamePathString(dir.getAbsolutePath(), sItem.path)) {
						position = i;
						break;
					}
				}
				// A path matching an existing shortcut is selected in place. Otherwise a trailing
				// NORMAL_FOLDER entry is replaced, so at most one ad-hoc folder entry sits at the
				// end of the list.
				if (position >= 0) {
					pathSpinner.setTag(position);
					pathSpinner.setSelection(position);
				} else {
					ShortcutItem lastItem = (ShortcutItem) shortCutAdapter.getItem(shortCutAdapter
							.getCount() - 1);
					if (lastItem.storageType == ShortcutItem.StorageType.NORMAL_FOLDER) {
						shortCutAdapter.getItems().remove(lastItem);
					}
					ShortcutItem si = new ShortcutItem(ShortcutItem.StorageType.NORMAL_FOLDER, dir.getName(),
							dir.getAbsolutePath(), DialogHelper.getNewFolderIcon(iconType), rootDir);
					shortCutAdapter.addItem(si);
					pathSpinner.setTag(shortCutAdapter.getCount() - 1);
					pathSpinner.setSelection(shortCutAdapter.getCount() - 1);
				}
			}
		} catch (NullPointerException e) {
			ErrorLogger.log(e);
		}
	}

	private void updateAddressBar(File dir) {
		pathLayout.removeAllViews();
		String fullPath = dir.getAbsolutePath();
		ArrayList<File> dirList = new ArrayList<File>();
		// Each crumb is the path of all tokens so far, joined by "/". Empty tokens add no crumb
		// but still extend sb.
		if (fullPath.length() > 0) {
			StringBuilder sb = new StringBuilder();
			DelimitedTokenizer st = new DelimitedTokenizer(fullPath, "/");
			while (st.hasMoreTokens()) {
				String token = st.advanceToken();
				if (StringUtils.isNotEmpty(token)) {
					if (sb.length() > 0) {
						dirList.add(new File(sb + "/" + token));
					} else {
						dirList.add(new File(token));
					}
				}
				sb.append("/" + token);
			}
		}
		// A path with no non-empty token, such as "/", gets a single root crumb.
		if (dirList.size() == 0) {
			dirList.add(new File("/"));
		}
		LayoutInflater inflater = LayoutInflater.from(FileBrowserActivity.this);
		for (int i = 0; i < dirList.size(); i++) {
			File file = dirList.get(i);
			View v = inflater.inflate(R.layout.file_browser_include_address_item, null);
			ImageView arrowIv = (ImageView) v.findViewById(R.id.rightArrowIv);
			ImageView iconIv = (ImageView) v.findViewById(R.id.iconIv);
			TextView nameTv = (TextView) v.findViewById(R.id.nameTv);
			String name = file.getName();
			// File("/").getName() is empty, so the root crumb shows its path "/" instead.
			if (TextUtils.isEmpty(name)) {
				name = file.getPath();
			}
			nameTv.setText(name);
			iconIv.setVisibility(View.GONE);
			// The first crumb has no leading arrow, and the last crumb is highlighted as the
			// current folder.
			if (i == 0) {
				arrowIv.setVisibility(View.GONE);
			}
			v.setTag(file);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getTag() != null && v.getTag() instanceof File) {
						File file = (File) v.getTag();
						if (positionStack != null) {
							// Jumping by crumb clears the saved positions before navigating.
							positionStack.clear();
							navigateToFolder(file, false);
						}
					}

				}
			});
			if (i == dirList.size() - 1) {
				nameTv.setTextColor(0xff3c9b6f);
			}
			ViewUtil.setViewSelector(v, this);
			pathLayout.addView(v);
		}
		// Posted so the scroll runs after the new crumbs are laid out, keeping the rightmost crumb
		// in view.
		pathScroll.post(new Runnable() {
			@Override
			public void run() {
				pathScroll.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	// true in selection mode when any listed item is of the image type
	private boolean hasSelectedDirectory() {
		if (selectionMode) {
			if (viewMode == 0) {
				if (listAdapter != null) {
					for (FileItem fi : listAdapter.items) {
						if ((fi.fileType & 0xf0) == 16) {
							return true;
						}
					}
				}
			} else {
				if (gridAdapter != null) {
					for (FileItem fi : gridAdapter.items) {
						if ((fi.fileType & 0xf0) == 16) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private void setToolbarIcon(boolean visible, int stateIndex) {
		if (visible) {
			// Index 0 shows the folder icon and any other index shows the bookmark icon; iconState
			// mirrors this. Hiding leaves both the icon and iconState unchanged.
			if (stateIndex == 0) {
				if (modeButton != null) {
					modeButton.setImageDrawable(folderIcon);
				}
				iconState = 0;
			} else {
				if (modeButton != null) {
					modeButton.setImageDrawable(bookmarkIcon);
				}
				iconState = 1;
			}
			// Fades on API 12 and later; older versions toggle visibility directly.
			if (Build.VERSION.SDK_INT >= 12) {
				setFadeVisible(commandLayout, true);
			} else {
				commandLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (Build.VERSION.SDK_INT >= 12) {
				setFadeVisible(commandLayout, false);
			} else {
				commandLayout.setVisibility(View.GONE);
			}
		}
	}

}
