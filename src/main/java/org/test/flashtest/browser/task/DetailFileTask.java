/*
 * Gathers the details of one file for a details dialog: path, name, date, size, an MD5 placeholder
 * and permissions, plus a thumbnail where one can be made. A file or an ImageItem can be passed
 * in. For an ImageItem the cached file is preferred when present, and a directory is given
 * itemType 2. For that item type, runInBackground skips collection and onTaskFinished opens
 * FileDetailsDialog2. Otherwise collectDetails builds the rows on the background thread and hands
 * them to an optional weakly held listener. onTaskFinished then shows FileDetailsDialog with the
 * rows, thumbnail, raw permission text and the row indices. Both cancel and completion release the
 * rows and the thumbnail.
 */
package org.test.flashtest.browser.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.dialog.details.DetailItem;
import org.test.flashtest.browser.dialog.details.FileDetailsDialog;
import org.test.flashtest.browser.dialog.details.FileDetailsDialog2;
import org.test.flashtest.browser.root.permission.FileModeSetter;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.NumberFormats;
import org.test.flashtest.util.ProgressDialogTask;
import org.test.flashtest.util.ThumbnailUtil;

public class DetailFileTask extends ProgressDialogTask {
	private final FileItem fileItem;

	private ArrayList<DetailItem> details = new ArrayList<DetailItem>();
	private Bitmap thumbnail;
	private String ownerInfo;

	/**
	 * Positions of the permission and MD5 rows in details, passed to the dialog so it can find
	 * those rows.
	 */
	private int permissionIndex;
	private int md5Index;

	/**
	 * Held weakly, so the task does not keep the listener alive. The listener is called on the
	 * background thread and dropped after one run.
	 */
	private WeakReference<Callback2<ArrayList<DetailItem>, AtomicBoolean>> listener;

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onTaskFinished((Void) result);
	}

	public DetailFileTask(Context context, FileItem fileItem) {
		super(context, true, context.getString(R.string.reading_a_file));
		this.fileItem = fileItem;
	}

	public DetailFileTask(Context context, ImageItem item) {
		super(context, true, context.getString(R.string.reading_a_file));
		// The cached copy is preferred over the item's own path when present.
		File file = item.cacheFile;
		if (file == null) {
			file = new File(item.path);
		}

		fileItem = new FileItem(file);

		fileItem.fileType = FileUtils2.getFileTypeCodeOfFile(file);

		if (file.isDirectory()) {
			fileItem.itemType = 2;
		}
	}

	public void setListener(Callback2<ArrayList<DetailItem>, AtomicBoolean> listener) {
		// The previous reference is cleared before it is replaced. A later call overrides an
		// earlier one.
		if (this.listener != null && this.listener.get() != null) {
			this.listener.clear();
		}

		this.listener = new WeakReference<Callback2<ArrayList<DetailItem>, AtomicBoolean>>(listener);
	}

	@Override
	protected void onPreExecute() {

		// A failure while showing the progress UI is logged, so the task still runs.
		try {
			super.onPreExecute();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	protected Void runInBackground(Void... params) {
		if (fileItem.itemType == 2) {
			return null;
		}

		try {
			collectDetails();

			if (isCanceled()) {
				return null;
			}

			// The listener receives the same details list the dialog will show, together with the
			// shared cancel flag, and is called before onTaskFinished.
			if (listener != null && listener.get() != null) {
				listener.get().accept(details, canceledFlag);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			// The listener is released on every exit, including errors and cancellation.
			if (listener != null) {
				listener.clear();
				listener = null;
			}
		}

		return null;
	}

	private void collectDetails() {
		thumbnail = null;

		if (isCanceled()) {
			return;
		}

		String permission = "";

		try {
			// Permissions are read only for internal paths. The one-element array works as an
			// output flag, and a failed read is treated as empty.
			if (DeviceInfo.isInternalPath(fileItem.path)) {
				boolean[] isSuccess = new boolean[1]; // 출력인자를 위한 변수

				permission = FileModeSetter.readPermissions(fileItem.file, isSuccess);
				if (!isSuccess[0]) {
					permission = "";
				}
			}
		} catch (Exception ex) {
			permission = "";
			ErrorLogger.log(ex);
		}

		if (isCanceled()) {
			return;
		}

		// ownerInfo keeps the raw result, which may be empty, while the displayed permission may
		// fall back below.
		ownerInfo = permission;

		// Fallback text starts with "-" and adds "r" and "w" from canRead and canWrite. For
		// example, a readable but not writable file shows "-r".
		if (permission == null || permission.length() == 0) {
			permission = "";

			permission += "-";
			if (fileItem.file.canRead())
				permission += "r";
			if (fileItem.file.canWrite())
				permission += "w";
		} else {
			permission = "" + permission;
		}

		Date lastModDate = new Date();
		lastModDate.setTime(fileItem.file.lastModified());

		String dateTime = AppSettings.dateFormat.format(lastModDate);

		details.add(new DetailItem(context.getString(R.string.file_info_path), fileItem.file.getAbsolutePath()));
		details.add(new DetailItem(context.getString(R.string.file_info_name), fileItem.file.getName()));

		details.add(new DetailItem(context.getString(R.string.file_info_date), dateTime));

		details.add(new DetailItem(context.getString(R.string.file_info_size), NumberFormats.formatFileSizeWithBytes(context, fileItem.file.length())));

		details.add(new DetailItem("MD5", context.getString(R.string.calculating)));

		details.add(new DetailItem(context.getString(R.string.file_info_permission), permission));

		// Six rows are added in a fixed order, so the permission row has index 5 and MD5 has index
		// 4. Adding a row between them would need both indices changed.
		permissionIndex = details.size() - 1;
		md5Index = permissionIndex - 1;

		// The thumbnail source is chosen by comparing the upper four bits of fileType with fixed
		// codes, and one code is matched in full for package archives. A type matching no branch
		// gets no thumbnail.
		if ((fileItem.fileType & 0xf0) == 64) {
			// Below Froyo, a different helper makes video thumbnails, and its errors are only
			// logged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				try {
					thumbnail = BitmapUtils.getVideoThumbnail(fileItem.path, context);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			} else {
				thumbnail = ThumbnailUtil.createVideoThumbnail(fileItem.path);
			}
		} else if ((fileItem.fileType & 0xf0) == 48) {
			thumbnail = ThumbnailUtil.createDefaultThumbnail(fileItem.path);
		} else if (fileItem.fileType == 35) {
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(fileItem.path, 0);
			if (packageInfo != null) {
				final ApplicationInfo appInfo = packageInfo.applicationInfo;
				if (appInfo != null) {
					// loadIcon resolves the icon from the application's source path, so an unset
					// one is pointed at the archive file itself.
					if (appInfo.publicSourceDir == null) {
						appInfo.publicSourceDir = fileItem.path;
					}

					Drawable appIcon = appInfo.loadIcon(context.getPackageManager());
					Bitmap bm;
					if (appIcon instanceof BitmapDrawable) {
						bm = ((BitmapDrawable) appIcon).getBitmap();
					} else {
						// Icons that are not bitmaps are drawn onto a new ARGB bitmap of their
						// intrinsic size.
						bm = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bm);
						appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						appIcon.draw(canvas);
					}

					if (bm != null && !bm.isRecycled()) {
						thumbnail = bm;
					}
				}
			}
		} else if ((fileItem.fileType & 0xf0) == 16) {
			try {
				thumbnail = BitmapUtils.decodeSmallThumbnail(context, fileItem.path);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		if (isCanceled()) {
			return;
		}
	}

	protected void onTaskFinished(Void result) {
		// Cancellation is read before the superclass post-execute step runs. A cancelled run shows
		// nothing and frees the collected data.
		boolean isCanceled = isCanceled();

		super.onPostExecute(result);

		if (isCanceled) {
			details = null;
			thumbnail = null;

			return;
		}

		try {
			if (fileItem.itemType == 2) {
				new FileDetailsDialog2().showDetails(context, fileItem.file);
			} else {
				String title = context.getString(R.string.file_details);
				FileDetailsDialog dialog = new FileDetailsDialog();
				// The thumbnail may be null, and ownerInfo may be empty when no permission text
				// was read.
				dialog.showWithSource(context, title, details, fileItem.file, null, thumbnail, ownerInfo, permissionIndex, md5Index, true,
						true, fileItem);
			}
		} finally {
			// Rows and thumbnail are freed even if showing the dialog throws.
			details = null;
			thumbnail = null;
		}
	}
}
