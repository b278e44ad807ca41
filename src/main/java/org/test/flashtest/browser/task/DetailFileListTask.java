/*
 * Gathers the paths of the marked FileItems and selected ImageItems from a mixed list, then shows
 * them in a details dialog. runInBackground calls collectInfo behind a cancelable progress dialog.
 * collectInfo fills the parallel infoKeys and infoValues lists with a size row, a content row and
 * a newline-separated name list. onTaskFinished then shows the dialog, or a toast when nothing was
 * selected, and nulls all references afterward.
 */
package org.test.flashtest.browser.task;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.details.FolderDetailsDialog;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogTask;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * 선택된 파일 리스트의 상세정보를 표시하기 위해 정보를 수집하는 작업을 하는 클래스
 */
public class DetailFileListTask extends ProgressDialogTask {
	private Activity activity;
	/**
	 * Raw list that can hold FileItem and ImageItem objects. Items of any other type are skipped
	 * in collectInfo.
	 */
	private ArrayList files;

	private final int maxItems = 200; // 처리할 최대 항목 수

	private ArrayList<String> filePaths = new ArrayList<String>(); // 처리할 대상 파일
	private ArrayList<String> infoKeys = new ArrayList<String>(); // 키정보
	private ArrayList<String> infoValues = new ArrayList<String>(); // 값정보

	@Override
	protected Object doInBackground(Object[] params) {
		return runInBackground((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onTaskFinished((Void) result);
	}

	public DetailFileListTask(Activity activity, ArrayList mList) {
		super(activity, true, activity.getString(R.string.reading_a_file));

		this.activity = activity;
		files = mList;
	}

	protected Void runInBackground(Void... params) {
		if (isCanceled()) {
			return null;
		}

		try {
			collectInfo();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		return null;
	}

	/**
	 * 파일 처리 대상의 상세정보를 수집한다.
	 */
	private void collectInfo() {
		if (files == null || files.size() <= 0) {
			return;
		}

		// Only marked FileItems and selected ImageItems contribute paths, kept in list order.
		Iterator iterator = files.iterator();
		while (iterator.hasNext()) {
			Object item = iterator.next();

			if (item instanceof FileItem) {
				FileItem fi = (FileItem) item;
				if (fi.marked)
					filePaths.add(fi.path);
			} else if (item instanceof ImageItem) {
				ImageItem ii = (ImageItem) item;
				if (ii.selected) {
					if (ii.selected)
						filePaths.add(ii.path);
				}
			}
		}

		if (filePaths.size() == 0) {
			return;
		}

		// Three rows go into the parallel key and value lists: the size row starts as a
		// "calculating" placeholder, the content label has an empty value, and an unlabeled row
		// holds the file names.
		infoKeys.add(activity.getString(R.string.file_info_size));
		infoValues.add(activity.getString(R.string.calculating));

		infoKeys.add(activity.getString(R.string.file_info_content));
		infoValues.add("");

		StringBuilder sb = new StringBuilder();
		// At most maxItems names are listed. For example, with 250 selections the names at indices
		// 0 to 199 are appended. Each is followed by "\n" because i stays below 249, and
		// "...more..." follows them.
		for (int i = 0; i < filePaths.size(); i++) {
			if (i >= maxItems) {
				break;
			}

			File file = new File(filePaths.get(i));
			sb.append(file.getName());
			// Folders get a localized marker after their name.
			if (file.isDirectory()) {
				sb.append(" (" + activity.getString(R.string.file_info_folder) + ") ");
			}
			if (i < filePaths.size() - 1) {
				sb.append("\n");
			}
		}
		if (filePaths.size() > maxItems) {
			sb.append("...more...\n");
		}

		infoKeys.add("");
		infoValues.add(sb.toString());
	}

	protected void onTaskFinished(Void result) {
		// Cancellation is captured before the superclass post-execute step runs, and the branch
		// below uses this captured value.
		boolean isCanceled = isCanceled();

		super.onPostExecute(result);

		if (isCanceled) {
			activity = null;
			infoKeys = null;
			infoValues = null;
			filePaths = null;
			return;
		}

		try {
			if (activity.isFinishing()) {
				return;
			}

			// Also reached when collectInfo returned early or threw before any path was added.
			if (filePaths.size() == 0) {
				ToastUtil.showToastWithDuration(activity, activity.getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
				return;
			}

			Drawable icon;
			// The light theme uses icon variant 2 and the other themes use 0.
			if (ThemeUtils.isLightTheme(activity)) {
				icon = ResourcesCompat.getDrawable(activity.getResources(), DialogHelper.getInfoIcon(2), null);
			} else {
				icon = ResourcesCompat.getDrawable(activity.getResources(), DialogHelper.getInfoIcon(0), null);
			}

			String title = activity.getString(R.string.file_details);

			FolderDetailsDialog dialog = new FolderDetailsDialog();
			dialog.showDialog(activity, title, infoKeys, infoValues, filePaths, icon, 0, 1);

		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			// References are cleared after showing, after a failure and also on the isFinishing
			// early return, since finally runs on every exit.
			activity = null;
			infoKeys = null;
			infoValues = null;
			filePaths = null;
		}
	}
}
