package org.test.flashtest.browser.root;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import java.util.ArrayList;

import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.details.FileDetailsDialog;
import org.test.flashtest.util.ThemeUtils;

	/**
	 * Runs on the UI thread with the title and detail rows gathered by the enclosing task, then
	 * opens the details dialog for that file.
	 */
	class RootFileBrowserAct$13$1 implements Runnable {
		final RootFileBrowserAct$13 outer;
		final String fileDescription;
		final ArrayList infoList;

		RootFileBrowserAct$13$1(RootFileBrowserAct$13 parent, String s, ArrayList al) {
			outer = parent;
			fileDescription = s;
			infoList = al;
		}

		@Override
		public void run() {

			// The activity is told the details are loaded before the dialog is built.
			outer.activity.onDetailsLoaded();

			// 썸네일 설정
			Drawable icon = null;
			if (outer.fileItem.thumbnail != null) {
				icon = new BitmapDrawable(outer.fileItem.thumbnail);
			}
			// Without a thumbnail, an info icon is used instead: variant 2 for a light theme, 0
			// otherwise.
			if (icon == null) {
				if (ThemeUtils.isLightTheme(outer.activity)) {
					icon = ResourcesCompat.getDrawable(outer.activity.getResources(), DialogHelper.getInfoIcon(2), null);
				} else {
					icon = ResourcesCompat.getDrawable(outer.activity.getResources(), DialogHelper.getInfoIcon(0), null);
				}
			}
			FileDetailsDialog mDetailsDialog = new FileDetailsDialog();
			mDetailsDialog.show(outer.activity, fileDescription, infoList, outer.fileItem.getFile(), icon, outer.previewBitmap, "",
					-1, -1, false);
		}
	}
