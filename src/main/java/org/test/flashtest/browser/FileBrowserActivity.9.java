package org.test.flashtest.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteAdapter;
import org.test.flashtest.browser.copy.FolderSearchAutoCompleteTextView;
import org.test.flashtest.browser.dialog.CmdDndDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.pref.BrowserSettings;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.KeyboardUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.util.popup.MessagePopup;
import org.test.flashtest.util.popup.MessageStyle;

public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.OnRefreshListener,
		View.OnClickListener, DropListener {

	private EditText filterEditText;
	private SwipeRefreshLayout swipeRefresh;
	private ImageView leftIcon;
	private ViewGroup bottomBar2;
	private TextView copyOptionText;
	private Button confirmButton;
	private Button actionButton;
	private View emptyView;
	private HorizontalScrollView pathScroll;
	private LinearLayout pathLayout;
	private StorageCapacityHeaderView storageHeader;
	
	
	private DirectoryAdapter2 listAdapter;
	private DirectoryAdapter gridAdapter;
	private LayoutInflater inflater;

	public File currentDir;
	private FolderSearchAutoCompleteTextView folderSearchEdit;
	private ImageView filterIcon;
	private ProgressBar folderSearchProgress;
	
	private SearchTask currentTask;

	private ViewGroup actionBarContainer;
 
	private EncodingCheckerTask encodingTask;
	
	private File rootDir;
	
	//external sdcard folder
	private File externalFolder;
	
	private boolean autoOpened,busy;
	private String pendingPath;
	private AtomicBoolean loadingFlag, scanningFlag, grantPending;
	private int iconSizePx;
	private Runnable loadRunnable; 
	
	private MediaEventReceiver mediaReceiver;
	private BroadcastReceiver broadcastReceiver;

	class ItemViewHolder {
		LinearLayout container = null;
		ImageView icon = null;
		TextView label = null;
		ImageView checkView = null;
	}

	/**
	 * 표시되거나 숨겨질 때 fade animation 효과 적용하기
	 */
	@TargetApi(12)
	private void setFadeVisible(final View view, boolean show) {
		try {
			if (show) {
				view.setAlpha(0);
				view.setVisibility(View.VISIBLE);
				view.animate().alpha(1).setDuration(500).setListener(null);
			} else {
				// The view becomes GONE only once the fade has finished, so the fade stays
				// visible.
				view.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						view.setVisibility(View.GONE);
					}
				});
			}
		} catch (NullPointerException e) {
			ErrorLogger.logException(e);
		}
	}
	
	private void initFolderSearch() {
		// The stub is inflated once; a null actionBarContainer means it has not been inflated yet.
		// If inflation throws, the field stays null and the next call tries again.
		if (actionBarContainer == null) {
			try {
				ViewStub stub = (ViewStub) findViewById(R.id.folderSearchStub);
				View inflated = stub.inflate();
				
				actionBarContainer = (ViewGroup) inflated.findViewById(R.id.folderSearchLayout);
				folderSearchEdit = (FolderSearchAutoCompleteTextView) inflated.findViewById(R.id.folderSearchEd);
				filterIcon  = (ImageView) inflated.findViewById(R.id.folderSearchCancelIv);
				folderSearchProgress = (ProgressBar) inflated.findViewById(R.id.folderSearchPb);
				
				folderSearchEdit.setDividerHide();
				filterIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The first tap clears the query; a tap with empty text closes the search
						// bar.
						if (folderSearchEdit.getText().toString().length() > 0) {
							// reset
							folderSearchEdit.setText("");
						} else {
							hideFolderSearch();
						}
					}
				});
				
				setupFolderSearch();
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
		
		if (actionBarContainer != null) {
			if (actionBarContainer.getVisibility() != View.VISIBLE) {
				actionBarContainer.setVisibility(View.VISIBLE);
			}
			KeyboardUtils.showKeyboard(this, folderSearchEdit, true);
		}
	}
	
	/**
	 * Returns true only when the bar was visible and got hidden, so callers can tell whether
	 * anything changed.
	 */
	private boolean hideFolderSearch() {
		if (actionBarContainer != null && actionBarContainer.getVisibility() == View.VISIBLE) {
			try {
				folderSearchEdit.setText("");// hide previous result
				actionBarContainer.setVisibility(View.GONE);
				KeyboardUtils.hideKeyboard(this, folderSearchEdit);
				if (currentDir != null) {
					selectFolderInSpinner(currentDir);
				}
			} catch (IllegalArgumentException e) {
				ErrorLogger.logException(e);
			}
			return true;
		} else {
			return false;
		}
	}
	
	private void setupFolderSearch() {
		// setup auto-complete source folders
		ArrayList<File> folders = new ArrayList<File>();
		File extSdFile = Environment.getExternalStorageDirectory();
		// Primary storage is always searched. The external folder is added only when it is a
		// readable directory.
		folders.add(extSdFile);
		if (externalFolder != null && externalFolder.isDirectory()
				&& externalFolder.canRead()) {
			folders.add(externalFolder);
		}
		
		final FolderSearchAutoCompleteAdapter adapter = new FolderSearchAutoCompleteAdapter(this, folderSearchEdit,
				R.layout.file_copy_folder_search_autocomplete_item);
		// Suggestions start after two typed characters.
		folderSearchEdit.setThreshold(2);
		folderSearchEdit.setAdapter(adapter);
		folderSearchEdit.setLoadingIndicator(folderSearchProgress);
		folderSearchEdit.setSearchFolders(folders);
		folderSearchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				KeyboardUtils.hideKeyboard(FileBrowserActivity.this, folderSearchEdit);
				try {
					File extSdFile = Environment.getExternalStorageDirectory();
					File file = (File) parent.getItemAtPosition(position);

					// The browser root follows where the chosen folder lives. Folders under
					// primary storage, compared by canonical path, keep it as root; anything else
					// uses "/".
					if (FileUtils2.getCanonicalPathOrAbsolute(file).startsWith(
							FileUtils2.getCanonicalPathOrAbsolute(extSdFile))) {
						rootDir = extSdFile;
					} else {
						rootDir = new File("/");
					}
					resetScrollState();
					navigateToFolder(file, false);
				} catch(Exception e) {
					ErrorLogger.logException(e);
				} finally {
					// The search bar closes even if navigation throws.
					hideFolderSearch();
				}
			}
		});
	}
	
	@Override
	public void onItemMoved(int fromPosition, int toPosition) {
		// View positions are turned into adapter positions first. Any value of -1 or below means
		// the point is not over an item, and the move is ignored.
		int f, t;
		// view mode 0: list view
		if (viewMode == 0) {
			f = listView.toItemPosition(fromPosition);
			t = listView.toItemPosition(toPosition);
		} else {
			f = gridView.toItemPosition(fromPosition);
			t = gridView.toItemPosition(toPosition);
		}

		if (f > -1 && t > -1) {
			FileItem fFileItem, tFileItem;
			if (viewMode == 0) {
				fFileItem = (FileItem) listAdapter.getItem(f);
				tFileItem = (FileItem) listAdapter.getItem(t);
			} else {
				fFileItem = (FileItem) gridAdapter.getItem(f);
				tFileItem = (FileItem) gridAdapter.getItem(t);
			}

			if (fFileItem == null || tFileItem == null || fFileItem.path == null
					|| tFileItem.file == null)
				return;

			if (tFileItem != null && !tFileItem.file.isDirectory()) {
				return;
			}

			// Dropping an item onto its own position does nothing.
			if (f != t) {
				// The dragged item joins the current selection unless it is already in it.
				// Dragging an unselected item therefore still carries it, without listing it
				// twice.
				final ArrayList<String> selectedList = getSelectedPaths();
				if (fFileItem != null && !selectedList.contains(fFileItem.path)) {
					selectedList.add(fFileItem.path);
				}

				if (selectedList.size() == 0) return;

				boolean sameParent = false;
				// Blocks the drop if any selected item already sits in the target folder, or if
				// the target path contains a selected folder's path. For example, a selected
				// /sdcard/A with target /sdcard/A/B would move a folder into its own child.
				for (int i = 0; i < selectedList.size(); i++) {
					File f1 = new File(selectedList.get(i));
					//check parent folder
					if (f1.getParent() != null && tFileItem.file.getAbsolutePath().equals(
							f1.getParentFile().getAbsolutePath())) {
						sameParent = true;
						break;
					}
					// check child folder
					if (f1.isDirectory() && tFileItem.file.getAbsolutePath().contains(
							selectedList.get(i))) {
						sameParent = true;
						break;
					}
				}

				if (sameParent) {
					ToastUtil.showToastWithDuration(this,
							getString(R.string.msg_paste_otherfolder),
							Toast.LENGTH_SHORT);
					return;
				}
				
				StringBuilder filesName = new StringBuilder();
				// The dialog shows at most 200 names, each cut to the part after the last
				// separator. For example, /sdcard/a.txt becomes a.txt. A path whose only separator
				// is the leading one is shown whole.
				for (int i = 0; i < selectedList.size() && i < 200; i++) {
					if (i > 0) {
						filesName.append(", ");
					}
					String fname = selectedList.get(i);
					int idx = fname.lastIndexOf(File.separator);
					if (idx > 0) {
						fname = fname.substring(idx + 1);
					}
					filesName.append(fname);
				}
				if (selectedList.size() >= 200) {
					filesName.append("\n" + "...more..."+"\n");
				}

				final String targetPath = tFileItem.file.getAbsolutePath();
				CmdDndDialog.createAndShow(this, getString(R.string.drag_drop_job),
						filesName.toString(), tFileItem.file.getAbsolutePath(), new TaskWithExtras<Integer[]>() {
							@Override
							public void run(final Integer[] choice) {
								onChoice(choice);
							}
							
							public void onChoice(Integer[] choice) {
								// Only a single-element choice is acted on: 1 copies and 2 moves.
								// Any other value closes without doing anything.
								if (choice == null || choice.length != 1)
									return;
								
								// 1: copy
								if (1 == choice[0]) {
									CmdProgressDialog2.open(FileBrowserActivity.this,
											1,
											getString(R.string.copy_job), targetPath, selectedList,
											new TaskWithExtras() {
												@Override
												public void run(Object r) {
													onDone((Boolean) r);
												}

												public void onDone(Boolean result) {
													// A missing OPEN_BUTTON extra counts as false, which
													// returns to the saved folder.
													Boolean showOpenButton = (Boolean) getExtra("OPEN_BUTTON");
													File destFile = new File(targetPath);
													if (result != null && result) {
														// If the target is not visible as a plain file and
														// lies on an OTG path, it is reopened through its
														// DocumentFile as a SafFile. When no DocumentFile is
														// found, the callback returns without navigating.
														if (!destFile.exists()) {
															if (OtgFileUtils.isOtgPath(destFile.getAbsolutePath())) {
																DocumentFile dd = OtgFileUtils.getDocumentFile(FileBrowserActivity.this, destFile);
																if (dd == null) {
																	return;
																}
																destFile = new SafFile(FileBrowserActivity.this, dd.getUri(), true, destFile.getName());
															}
														}
														
														if (showOpenButton != null && showOpenButton) {
															navigateToFolder(destFile, false);
														} else {
															openSavedFolder();
														}
													} else {
														openSavedFolder();
													}
												}
											});

								// 2: move
								} else if (2 == choice[0]) {
									CmdProgressDialog2.open(FileBrowserActivity.this,
											2,
											getString(R.string.move_job), targetPath, selectedList,
											new TaskWithExtras() {
												@Override
												public void run(Object r) {
													onDone((Boolean) r);
												}

												public void onDone(Boolean result) {
													Boolean showOpenButton = (Boolean) getExtra("OPEN_BUTTON");
													File destFile = new File(targetPath);
													if (result != null && result) {
														if (!destFile.exists()) {
															if (OtgFileUtils.isOtgPath(destFile.getAbsolutePath())) {
																DocumentFile dd = OtgFileUtils.getDocumentFile(FileBrowserActivity.this, destFile);
																if (dd == null) {
																	return;
																}
																destFile = new SafFile(FileBrowserActivity.this, dd.getUri(), true, destFile.getName());
															}
														}
														
														if (showOpenButton != null && showOpenButton) {
															navigateToFolder(destFile, false);
														} else {
															openSavedFolder();
														}
													} else {
														openSavedFolder();
													}
												}
											});
								}
							}
						});
			}
		}
	}

	private void showPasteStatus() {
		String option = "";
		String msg = getString(R.string.file_already_exist) + " ";
		// action taken when the file already exists: 0 skip, 1 overwrite, 2 rename
		switch (BrowserSettings.getInstance().existFileAction) {
			case 0 :
				option = msg + getString(R.string.skip_capital);
				break;
			case 1 :
				option = msg + getString(R.string.overwrite_capital);
				break;
			case 2 :
				option = msg + getString(R.string.rename_capital);
				break;
			default :
				break;
		}

		if (option.length() > 0) {
			copyOptionText.setVisibility(View.VISIBLE);
			copyOptionText.setText(option);
		} else {
			copyOptionText.setVisibility(View.GONE);
		}
		copyOptionText.setTextColor(ColorUtils.getThemeAccentColor(this));

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Cancels a fade still running from an earlier call, so the bar shows again at once.
			if (bottomBar2.getAnimation() != null) {
				bottomBar2.getAnimation().cancel();
			}
		}

		bottomBar2.setVisibility(View.VISIBLE);
		// The bar stays for 2000 ms, then fades out. Fill-after keeps it transparent until it is
		// set GONE. The isFinishing checks keep views of a closing activity untouched.
		bottomBar2.postDelayed(new Runnable() {
			public void run() {
				if (!isFinishing()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						final Animation an = AnimationUtils.loadAnimation(FileBrowserActivity.this,
								android.R.anim.fade_out);
						an.setFillAfter(true);
						bottomBar2.startAnimation(an);
						an.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationStart(Animation arg0) {

							}

							public void onAnimationRepeat(Animation arg0) {
							}

							public void onAnimationEnd(Animation arg0) {
								if (!isFinishing()) {
									bottomBar2.setVisibility(View.GONE);
								}
							}
						});
					} else {
						bottomBar2.setVisibility(View.GONE);
					}
				}
			}
		}, 2000);
	}
	
	@Override
	public void onDragStart() {
		ScrollMain smain = getScrollMain();
		if (smain != null) {
			smain.getViewPager().setPagingEnabled(false);
		}
		// don't allow pull-down-refresh
		swipeRefresh.setEnabled(false);
	}

	@Override
	public void onDragEnd() {
		ScrollMain smain = getScrollMain();
		if (smain != null) {
			smain.getViewPager().setPagingEnabled(true);
		}
		// enable to allow pull-down-refresh
		swipeRefresh.setEnabled(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request 1 only marks that a grant is pending; its result code and data are not read.
		if (requestCode == 1) {
			grantPending.set(true);
			return;
		}

		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				String f = intent.getStringExtra("startpath");
				String ff = intent.getStringExtra("browserroot");
				
				if (StringUtils.isNotEmpty(f)) {
					File ftmp = new File(f);
					// A plain existing directory is tried first. Only otherwise is the path
					// resolved as OTG storage.
					if (ftmp.isDirectory() && ftmp.exists()) {
						navigateTo(ftmp, false);
					} else if (OtgFileUtils.isOtgPath(f)) {
						DocumentFile dd = OtgFileUtils.getDocumentFile(FileBrowserActivity.this, ftmp);
						if (dd != null) {
							File ddf = new SafFile(FileBrowserActivity.this, dd.getUri(), true,ftmp.getName());
							navigateTo(ddf, false);
						}
					}
				}

				if (StringUtils.isNotEmpty(ff)) {
					File ff2 = new File(ff);
					if (ff2.isDirectory() && ff2.exists()) {
						// The browser root changes only when browserroot names an existing
						// directory.
						rootDir = ff2;
					}
				}
			}
		} else if (requestCode == 200) {
			if (RESULT_OK == resultCode && intent != null && StringUtils.isNotEmpty(intent.getStringExtra("save_pin_code"))) {
				final String saved_pin_code = intent.getStringExtra("save_pin_code");
				DialogHelper.showConfirmDialog(this,
						getString(R.string.hidden_cabinet),
						getString(R.string.hidden_zone_pincode_send_to_youremail),
						new TaskWithExtras() {
							@Override
							public void run(Object r) {
								if (isFinishing())
									return;

								Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
								// The mailto: data limits handlers to email apps. The
								// resolveActivity check skips startActivity when no such app
								// exists.
								mailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
								mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hidden_zone_pincode_email_title));
								mailIntent.putExtra(Intent.EXTRA_TEXT, "PinCode: " + saved_pin_code);
								mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								if (mailIntent.resolveActivity(getPackageManager()) != null) {
									startActivity(mailIntent);
								}
							}
						});
			}
		}
	}
	
	private void registerUsbReceiver() {
		// The receiver exists only on API 12 and above. unregisterUsbReceiver checks for null so
		// it also works on older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.hardware.usb.action.USB_STATE");
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals("android.hardware.usb.action.USB_STATE")) {
						Bundle extras = intent.getExtras();
						if (extras.getBoolean("connected")) {
						}
					} else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
						// usb attached
						if (!isFinishing()) {
							runOnUiThread(new Runnable() {
								public void run() {
									if (!isFinishing()) {
										try {
											// The connected popup is shown once per attach. The
											// flag resets only on detach, so repeated attach
											// events stay quiet until then.
											if (!scanningFlag.get()) {
												scanningFlag.set(true);
												MessagePopup.clearAll();
												MessagePopup.makeText(FileBrowserActivity.this, getString(R.string.msg_usb_storage_is_connected),
																	MessageStyle.INFO).show();
											}
										} catch (Exception e) {
											ErrorLogger.logException(e);
										}
									}
								}
							});
						}
					} else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
						scanningFlag.set(false);
					}
				}
			};
			registerReceiver(broadcastReceiver, filter);
		}
	}

	private void unregisterUsbReceiver() {
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}
	}

	/**
	 * Debounces loading: each call drops the queued load and any running search, then posts
	 * loadRunnable after 100 ms. Calls within that window leave only the last path in pendingPath.
	 * loadingFlag is raised only after the post, and cancelPending clears it again.
	 */
	private synchronized void schedulePath(String path) {
		cancelPending();

		pendingPath = path;
		filterEditText.postDelayed(loadRunnable, 100);
		loadingFlag.set(true);
	}

	/**
	 * Safe to call with nothing pending. It removes the queued runnable, cancels the running
	 * search and always leaves loadingFlag false. Both methods are synchronized so a schedule and
	 * a cancel cannot interleave.
	 */
	private synchronized void cancelPending() {
		filterEditText.removeCallbacks(loadRunnable);

		if (currentTask != null) {
			currentTask.cancelSearch();
			currentTask = null;
		}
		loadingFlag.set(false);
	}

	@Override
	public void onItemDropped(int position) {
		FileItem fitem = null;
		if (viewMode == 0) {
			int pos = listView.toItemPosition(position);
			fitem = (FileItem) listAdapter.getItem(pos);
		} else {
			int pos = gridView.toItemPosition(position);
			fitem = (FileItem) gridAdapter.getItem(pos);
		}

		// Ignore parent folder (..)
		if (fitem == null || fitem.name.equals("..")) {
			return;
		}

		File file = fitem.file;
		if (!file.exists()) {
			ErrorLogger.e("FileBrowserActivity", "Click on non-existing file " + file);
			return;
		}
		
		showFileContextMenu(fitem);
	}

	@Override
	public boolean isDraggable(int position) {
		FileItem fitem = null;
		if (viewMode == 0) {
			int pos = listView.toItemPosition(position);
			fitem = (FileItem) listAdapter.getItem(pos);
		} else {
			int pos = gridView.toItemPosition(position);
			fitem = (FileItem) gridAdapter.getItem(pos);
		}
		// Only real entries can be dragged; ".." and empty positions cannot.
		if (fitem != null && !fitem.name.equals("..")) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressLint("NewApi")
	private void scrollToItemTop() {
		// The half-icon margin is computed once, from 20 dp. For example, at density 2 it is 40
		// px, so a first child with top 100 scrolls by 80. With no children, getChildAt(0) is null
		// and the exception is logged.
		if (iconSizePx == 0) {
			iconSizePx = (int) DisplayUtil.dipToPx(this, 20);
		}
		try {
			Rect r = new Rect();
			View ff = gridView.getChildAt(0);
			ff.getHitRect(r);
			int offset = r.top - iconSizePx / 2;
			gridView.smoothScrollBy(offset, 300);
		} catch(Exception e) {
			ErrorLogger.logException(e);
		}
	}
	
	void checkEncoding(final File file) {
		
		// Stops the previous check, so only the latest file's result can open a viewer.
		if (encodingTask != null) {
			encodingTask.stop();
		}
		
		encodingTask = new EncodingCheckerTask(FileBrowserActivity.this, file, new TaskWithExtras() {
			@Override
			public void run(Object r) {
				onEncodingResult((String) r);
			}
			
			public void onEncodingResult(String encoding) {
				if (isFinishing()) {
					//finished
					return;
				}
				
				// An empty encoding result opens nothing.
				if (StringUtils.isNotEmpty(encoding)) {
					FileIntentHelper.openTextWithEncoding(FileBrowserActivity.this, file, encoding, true);
				}
			}
		});
		
		encodingTask.start();
	}

	private void cancelEncodingCheck() {
		if (encodingTask != null) {
			encodingTask.stop();
			encodingTask = null;
		}
	}
}
