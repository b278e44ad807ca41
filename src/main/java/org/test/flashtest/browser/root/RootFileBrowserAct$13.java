package org.test.flashtest.browser.root;

import android.graphics.Bitmap;
import android.text.format.Formatter;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.details.DetailItem;
import org.test.flashtest.browser.root.model.FileItem;

	/**
	 * Gathers the detail rows for one FileItem and posts them to the UI thread. The dialog shows
	 * the rows in list order.
	 */
	class RootFileBrowserAct$13 implements Runnable {
		final RootFileBrowserAct activity;
		final FileItem fileItem;

		Bitmap previewBitmap;

		RootFileBrowserAct$13(RootFileBrowserAct act, FileItem fi) {
			activity = act;
			fileItem = fi;
			previewBitmap = null;
		}

		@Override
		public void run() {
			// Cleared on every run so a reused instance never passes an old preview to the dialog.
			previewBitmap = null;

			String fileDescription = "";
			if (fileItem.isDirectory) {
				fileDescription = activity.getString(R.string.folder_details);
			} else {
				fileDescription = activity.getString(R.string.file_details);
			}

			/* Display metadata, also known as file attributes */
			String lastModifiedDate = fileItem.date;
			ArrayList infoList = new ArrayList();
			infoList.add(new DetailItem(activity.getString(R.string.file_info_path), fileItem.getPath()));
			infoList.add(new DetailItem(activity.getString(R.string.file_info_name), fileItem.getName()));
			infoList.add(new DetailItem(activity.getString(R.string.file_info_date), lastModifiedDate));
			// The size is shown as a short, locale-formatted string with a unit rather than as a
			// raw byte count.
			infoList.add(new DetailItem(activity.getString(R.string.file_info_size), Formatter.formatFileSize(activity, fileItem.getSize())));
			// The link-target row appears only for symlinks, between size and permission.
			if (fileItem.isSymlink()) {
				infoList.add(new DetailItem(activity.getString(R.string.file_info_linked_to), fileItem.getLinkTarget()));
			}
			infoList.add(new DetailItem(activity.getString(R.string.file_info_permission), fileItem.permission));

			/* show a dialog box with information */
			activity.runOnUiThread(new RootFileBrowserAct$13$1(this, fileDescription, infoList));
		}
	}
