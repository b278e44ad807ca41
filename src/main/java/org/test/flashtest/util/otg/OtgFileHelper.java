package org.test.flashtest.util.otg;

import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;

import java.io.File;

import org.test.flashtest.util.ErrorLogger;

public class OtgFileHelper {

	/**
	 * OTGのファイルアクセス用アクティビティを開く
	 */
	public static void startOtgActivity(Context context) {
		Intent intent = new Intent(context, OTGFileActivity.class);
		try {
			// Starting from a non-Activity context throws without FLAG_ACTIVITY_NEW_TASK; the
			// retry adds it, and a second failure propagates.
			context.startActivity(intent);
		} catch (AndroidRuntimeException ex) {
			ErrorLogger.logException(ex);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Works on name under path through the OTG tree; opens OTGFileActivity when the tree is not granted.
	 */
	public static boolean createFileEntry(Context context, File path, String name) {
		// Outside the granted tree this returns false after opening the grant screen, so the
		// caller must retry once access exists.
		if (OtgFileUtils.isInOtgTree(context, path)) {
			File file = new File(path, name);
			return OtgFileUtils.createFile(context, file);
		} else {
			startOtgActivity(context);
		}
		return false;
	}

	/**
	 * OTGフォルダ生成
	 */
	public static boolean createEntry(Context context, File path, String name) {
		// Same rule as createFileEntry: false outside the granted tree.
		if (OtgFileUtils.isInOtgTree(context, path)) {
			File file = new File(path, name);
			return OtgFileUtils.createDirectory(context, file);
		} else {
			startOtgActivity(context);
		}
		return false;
	}
}
