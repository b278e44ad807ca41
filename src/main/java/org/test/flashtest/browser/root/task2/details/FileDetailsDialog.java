/*
 * Shows a details dialog for a file entry as a list of key/value rows (path, name, date, size,
 * contents, permissions) and fills in the size, count and permission rows later. show() builds the
 * rows and calls showDialog(). showDialog() displays the dialog, formats the permission row from
 * the entry's listing, and starts a FolderSizeCalculator whose callback posts size and count text
 * to the UI thread. Each setter writes into the shared values list and refreshes DetailsAdapter,
 * and closing the dialog sets the dismissed flag so later results are dropped. FolderSizeTask is
 * another worker that reads permissions, walks the tree breadth-first, and reports through weak
 * references to the activity and the dialog.
 */
package org.test.flashtest.browser.root.task2.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.FilePermissionDialog;
import org.test.flashtest.browser.root.model.FileEntry;
import org.test.flashtest.browser.root.permission.FileModeSetter;
import org.test.flashtest.browser.root.task2.FolderSizeCalculator;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ThemeUtils;

public class FileDetailsDialog {
	private FileEntry entry;
	/**
	 * keys and values are parallel lists, so row i shows keys.get(i) beside values.get(i).
	 * Clearing both on dismiss leaves the adapter with no rows.
	 */
	private ArrayList<String> keys;
	private ArrayList<String> values;
	private LayoutInflater inflater;
	private AlertDialog dialog;
	/**
	 * These are indexes into values for rows that are filled in after the dialog appears. The
	 * setters ignore any index outside the list.
	 */
	private int sizeRow;
	private int countRow;
	private int permissionRow;
	private DetailsAdapter adapter;
	/**
	 * This is the mode string handed to the permission dialog, and it is replaced by any non-empty
	 * result that dialog returns.
	 */
	private String permissions;
	private boolean permissionEditable;
	/**
	 * The activity is held weakly, so the dialog and its worker threads do not keep it reachable.
	 * Every use checks for null or finishing first.
	 */
	private WeakReference<Activity> activityRef;
	private ListView listView;
	private FolderSizeTask worker;
	/**
	 * Atomic because it is set on the UI thread and read from the size worker's thread.
	 */
	private AtomicBoolean dismissed = new AtomicBoolean(false);

	public FileDetailsDialog() {

	}

	public void show(Activity activity, final FileEntry entry) {
		ArrayList<String> detailKeys = new ArrayList<String>();
		ArrayList<String> detailValues = new ArrayList<String>();
		String title = activity.getString(R.string.folder_details);

		Date date = new Date();
		date.setTime(entry.lastModified());
		String sDate = AppSettings.dateFormat.format(date);

		detailKeys.add(activity.getString(R.string.file_info_path));
		detailValues.add(entry.getPath());

		detailKeys.add(activity.getString(R.string.file_info_name));
		detailValues.add(entry.getName());

		detailKeys.add(activity.getString(R.string.file_info_date));
		detailValues.add(sDate);

		detailKeys.add(activity.getString(R.string.file_info_size));
		// This placeholder stays until the size worker reports, and it stays for good if the
		// listing fails.
		detailValues.add(activity.getString(R.string.calculating));

		detailKeys.add(activity.getString(R.string.file_info_content));
		detailValues.add("");

		detailKeys.add(activity.getString(R.string.file_info_permission));
		detailValues.add("");

		int iconId = DialogHelper.getInfoIcon(0);
		if (ThemeUtils.isLightTheme(activity)) {
			iconId = DialogHelper.getInfoIcon(2);
		}
		Drawable icon = ResourcesCompat.getDrawable(activity.getResources(), iconId, null);

		// These indexes must match the order in which rows were added above: size is the fourth
		// row (index 3), contents the fifth, permissions the sixth.
		int sizeRow = 3;
		int countRow = 4;
		int permissionRow = 5;
		showDialog(activity, title, detailKeys, detailValues, entry, icon, sizeRow, countRow, permissionRow);
	}

	public void showDialog(Activity activity, String title, ArrayList<String> keys, ArrayList<String> values, final FileEntry entry,
			Drawable icon, int sizeRow, int countRow, int permissionRow) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.keys = keys;
		this.values = values;
		this.entry = entry;
		this.sizeRow = sizeRow;
		this.countRow = countRow;
		this.permissionRow = permissionRow;
		this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);

		listView = (ListView) viewGroup.findViewById(R.id.detailList);
		adapter = new DetailsAdapter();
		listView.setAdapter(adapter);
		AlertDialog.Builder dlgBuilder = new RoundCornerAlertDialogBuilder(activity);
		dlgBuilder.setTitle(title);
		dlgBuilder.setView(viewGroup);
		dlgBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing dialog first makes setCountText, setSizeText and setPermissionText
				// ignore any result that arrives afterward.
				FileDetailsDialog.this.dialog = null;
				FileDetailsDialog.this.dismiss();
			}
		});
		dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				FileDetailsDialog.this.dialog = null;
				FileDetailsDialog.this.dismiss();
			}
		});
		dlgBuilder.setIcon(icon);
		dialog = dlgBuilder.show();
		// The button, cancel and dismiss paths can all reach dismiss(), possibly more than once.
		// Repeating it only clears already-empty lists again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				FileDetailsDialog.this.dialog = null;
				FileDetailsDialog.this.dismiss();
			}
		});

		// get permission for the file
		String ownerLabel = activity.getString(R.string.file_info_owner) + ": ";
		String groupLabel = activity.getString(R.string.file_info_group) + ": ";
		String linkToLabel = activity.getString(R.string.file_info_linked_to) + ": ";
		String info = entry.getPermissionInfo();
		// The permission info is split on whitespace: the first token is the mode, the second the
		// owner, the third the group. For example, "drwxr-xr-x root sdcard" becomes three lines:
		// the mode, the owner label with root, and the group label with sdcard.
		String[] strs = info.split("\\s+");
		String s = "" + strs[0];
		if (strs.length > 1) {
			s += "\n" + ownerLabel + strs[1];
			if (strs.length > 2) {
				s += "\n" + groupLabel + strs[2];
			}
		}
		if (entry.isSymLink()) {
			s += "\n" + linkToLabel + entry.getLinkTarget();
		}
		values.set(permissionRow, s);
		// The mode read from the listing is what the change button starts from.
		permissions = strs[0];
		// Splitting an empty string still yields one empty token, so strs[0] exists. An empty mode
		// hides the change button.
		permissionEditable = permissions.length() > 0;

		// For a symbolic link, the size is computed for its target path instead of the link
		// itself.
		File file = entry.isSymLink() ? new File(entry.getLinkTarget()) : entry;
		// recalculate folder or file size sizes
		FolderSizeCalculator worker = new FolderSizeCalculator(file, new TaskWithExtras<long[]>() {
			@Override
			public void run(long[] sizes) {
				handleSizes(sizes);
			}

			public void handleSizes(long[] sizes) {
				// Stop checks happen on the worker thread and again inside the posted runnable,
				// because the dialog can close between the calculation finishing and the UI thread
				// running the update.
				if (isStopped()) {
					return;
				}
				// Only a {size, folders, files} array is used. A null result from a failed listing
				// leaves the rows unchanged.
				if (sizes != null && sizes.length == 3) {
					final long size = sizes[0];
					final int folderCount = (int) sizes[1];
					final int fileCount = (int) sizes[2];

					if (!isStopped()) {
						if (size >= 0) {
							activityRef.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (!isStopped()) {
										if (fileCount >= 0 || folderCount >= 0) {
											String countText = activityRef.get().getString(R.string.file_info_file) + fileCount + ", " + activityRef.get().getString(R.string.file_info_folder) + folderCount;
											setCountText(countText);
										}
										// formatFileSize turns a byte count into a short unit
										// string for the activity's locale, for example 1536 into
										// about 1.5 KB.
										String sizeTxt = Formatter.formatFileSize(activityRef.get(), size);
										setSizeText(sizeTxt);
									}
								}
							});
						}
					}
				}
			}
		});

		worker.start();
	}

	private void dismiss() {
		dismissed.set(true);
		// Hiding the list keeps it from showing rows while keys and values are emptied below.
		listView.setVisibility(View.INVISIBLE);
		if (worker != null) {
			worker.cancel();
		}
		if (keys != null) {
			keys.clear();
		}
		if (values != null) {
			values.clear();
		}
	}

	private boolean isStopped() {
		// Stopped means dismissed, or the activity has been collected or is finishing. The
		// dismissed flag is checked first and short-circuits the rest.
		return dismissed.get() ? true : (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing());
	}

	private class DetailsAdapter extends BaseAdapter implements View.OnClickListener {
		private TextView keyView;
		private TextView valueView;
		private Button changeButton;

		@Override
		public int getCount() {
			// The count comes from keys, so it drops to 0 after dismiss() clears the lists.
			return keys.size();
		}

		@Override
		public Object getItem(int position) {
			return (position >= 0 && position < keys.size()) ? keys.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			if (convertView == null) {
				view = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
				view.setTag(null);
			} else {
				view = (ViewGroup) convertView;
			}

			// These fields are overwritten on every bind, so they only ever refer to the last row
			// bound.
			keyView = (TextView) view.findViewById(R.id.keyTv);
			valueView = (TextView) view.findViewById(R.id.valueTv);
			changeButton = (Button) view.findViewById(R.id.changeBtn);

			// Bounds checks return empty text, so a row asked for after the lists shrink does not
			// throw.
			String key = (position >= 0 && position < keys.size()) ? keys.get(position) : "";
			String value = (position >= 0 && position < values.size()) ? values.get(position) : "";

			keyView.setText(key);
			valueView.setText(value);

			// show the change button only on the permission row when it is editable
			if (!permissionEditable) {
				// not permission editable
				changeButton.setVisibility(View.GONE);
			} else {
				if (position == permissionRow) {
					changeButton.setVisibility(View.VISIBLE);
				} else {
					changeButton.setVisibility(View.GONE);
				}
			}
			// Every row shares this adapter as its listener, but only the permission row's button
			// is visible when editing is allowed.
			changeButton.setOnClickListener(this);
			return view;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.changeBtn) {
				if (activityRef == null || activityRef.get() == null) {
					return;
				}
				// The permission dialog opens with the current mode. A non-empty response becomes
				// the new mode and keeps the button visible.
				FilePermissionDialog.show(activityRef.get(), entry.getName(), entry, permissions, new TaskWithExtras<String>() {
					@Override
					public void run(String responseData) {
						onPermissionChanged(responseData);
					}

					public void onPermissionChanged(String responseData) {
						if (responseData != null && responseData.length() > 0) {
							permissions = responseData;
							// set perm to view
							setPermissionText(permissions, true);
						}
					}
				});
			}
		}
	}

	public void setCountText(String countText) {
		// A null dialog means it has been closed. In that case the update is dropped, and so is an
		// index that the cleared list no longer holds.
		if (dialog != null && countRow >= 0 && countRow < values.size()) {
			values.set(countRow, countText);
			adapter.notifyDataSetChanged();
		}
	}

	public void setSizeText(String sizeText) {
		if (dialog != null && sizeRow >= 0 && sizeRow < values.size()) {
			values.set(sizeRow, sizeText);
			adapter.notifyDataSetChanged();
		}
	}

	public void setPermissionText(String permsText, boolean permissionEditable) {
		if (dialog != null && permissionRow >= 0 && permissionRow < values.size()) {
			// The editable flag is updated together with the text, so the next bind shows or hides
			// the change button to match.
			this.permissionEditable = permissionEditable;
			values.set(permissionRow, permsText);
			adapter.notifyDataSetChanged();
		}
	}

	private static class FolderSizeTask extends Thread {
		public void cancel() {
			// Cancelling only sets a flag. run() and computeSize() poll isCancelled() between
			// steps to stop.
			cancelled = true;
		}

		private boolean cancelled;
		int fileCount;
		int folderCount;
		long size;
		private File target;
		WeakReference<Activity> activityRef;
		WeakReference<FileDetailsDialog> dialogRef;
		String rootPermissions;
		String permissionText;

		/**
		 * Once the activity is gone or finishing, or the dialog reference is cleared, cancelled is
		 * set and stays true.
		 */
		private boolean isCancelled() {
			if (cancelled) {
				return true;
			} else {
				// check the activity
				if (activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
					cancelled = true;
					return cancelled;
				} else {
					// check the dialog
					if (dialogRef == null || dialogRef.get() == null) {
						cancelled = true;
						return cancelled;
					} else {
						return false;
					}
				}
			}
		}

		@Override
		public void run() {
			try {
				// check whether root is necessary
				String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				String targetPath = target.getAbsolutePath();
				// Paths under /sdcard, /mnt/sdcard or the external storage directory skip the root
				// read. For other paths, FileModeSetter reports success through result[0], and on
				// failure the mode is set to empty.
				if (!targetPath.startsWith("/sdcard") && !targetPath.startsWith("/mnt/sdcard") && sdPath != null && !targetPath.startsWith(sdPath)) {
					// root required
					boolean[] result = new boolean[1];
					rootPermissions = FileModeSetter.readPermissions(target, result);
					if (!result[0]) {
						// fail
						rootPermissions = "";
					}
				}
			} catch (Exception e) {
				// fail
				rootPermissions = "";
				ErrorLogger.logException(e);
			}
			if (rootPermissions == null || rootPermissions.length() == 0) {
				// just generate permission text
				permissionText = "d";
				if (target.canRead()) {
					permissionText += "r";
				}
				if (target.canWrite()) {
					permissionText += "w";
				}
			} else {
				permissionText = rootPermissions;
			}
			if (isCancelled()) {
				return;
			}
			size = 0;
			fileCount = 0;
			folderCount = 0;

			try {
				// update permission
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled()) {
							// The permission row is editable only when a mode came back from the
							// root read.
							boolean editable = !rootPermissions.isEmpty();
							dialogRef.get().setPermissionText(permissionText, editable);
						}
					}
				});
				// computeSize() throws when cancelled. The exception lands in the catch below, so
				// the size and count update is never posted.
				size = computeSize(target);
				if (isCancelled()) {
					return;
				}

				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isCancelled()) {
							if (fileCount >= 0 || folderCount >= 0) {
								String countText = activityRef.get().getString(R.string.file_info_file) + fileCount + ", " + activityRef.get().getString(R.string.file_info_folder) + folderCount;
								dialogRef.get().setCountText(countText);
							}
							String sizeTxt = Formatter.formatFileSize(activityRef.get(), size);
							dialogRef.get().setSizeText(sizeTxt);
						}
					}
				});
			} catch (Exception e) {
				ErrorLogger.logException(e);
			} catch (OutOfMemoryError oom) {
				ErrorLogger.logException(oom);
			}

		}

		/**
		 * Walks the tree breadth-first with a queue. Each subfolder below f adds to folderCount,
		 * and each regular file adds to fileCount and its length to the total. A folder that
		 * cannot be listed adds nothing, and a non-directory f returns 0. For example, a folder
		 * holding a.txt (10 bytes) and sub/b.txt (5 bytes) returns 15, with folderCount 1 and
		 * fileCount 2.
		 */
		public long computeSize(File f) throws Exception {
			long dirSize = 0;

			if (isCancelled()) {
				throw new Exception("canceled by user");
			}

			if (f.exists() && f.isDirectory()) {
				Queue<File> folderQueue = new LinkedList<File>();
				folderQueue.add(f);
				while (!folderQueue.isEmpty()) {
					// Cancellation is checked once per folder taken from the queue, so a large
					// single folder is listed in full before the next check.
					if (isCancelled()) {
						throw new Exception("canceled by user");
					}

					File currentFolder = folderQueue.poll();
					if (currentFolder == null) {
						continue;
					}
					File[] files = currentFolder.listFiles();
					if (files != null) {
						for (File file : files) {
							if (file.isDirectory()) {
								folderQueue.add(file);
								folderCount++;
							} else if (file.isFile()) {
								fileCount++;
								dirSize += file.length();
							}
						}
					}
				}
			}
			return dirSize;
		}
	}
}
