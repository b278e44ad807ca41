/*
 * Builds sample intents for named app categories such as "Audio", "PDF" or "Home Launcher", asks
 * the PackageManager which activities answer them, and turns an app's icon and label into values
 * ready for display. buildIntent is the hub. createIntent and queryActivities call it with no
 * extension out-parameter, while findActivity and resolveActivity2 can pass one so toFileUri
 * reports the extension of the placeholder file the intent points at. Placeholder files sit under
 * external storage when it is mounted, and otherwise under the root directory.
 */
package org.sellatec.appmgr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;

public class AppResolver {

	private static final String TAG = AppResolver.class.getSimpleName();

	private Context context;
	/**
	 * Application name from resources, read once at construction and inserted into the text extras
	 * of the Messaging, Email and Calendar intents.
	 */
	private String appName;

	public AppResolver(Context context) {
		this.context = context;
		this.appName = context.getString(R.string.app_name);
	}

	/**
	 * ResolveInfo에서 Icon 가져오기
	 */
	public Drawable getIcon(ResolveInfo ri) {
		// An icon that is already a BitmapDrawable is returned as is; any other drawable is drawn
		// at its intrinsic size into a new ARGB_8888 bitmap, so callers get a BitmapDrawable or
		// null.
		Drawable d = ri.activityInfo.applicationInfo.loadIcon(context.getPackageManager());
		if (d instanceof BitmapDrawable) {
			return (BitmapDrawable) d;
		} else {
			Bitmap bmp = null;
			try {
				// create bitmap
				bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				// create canvas
				Canvas canvas = new Canvas(bmp);
				// draw old drawable to new bitmap
				d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				d.draw(canvas);
				return new BitmapDrawable(bmp);
			} catch (Exception e) {
				ErrorLogger.logException(e);
				return null;
			}
		}
	}

	/**
	 * packagename으로부터 Icon을 가져오는 함수
	 */
	public Drawable getIconForPackage(String packageName) {
		// d stays null when the package is not installed, because getApplicationInfo throws and
		// the outer catch logs it, so callers must handle a null icon.
		Drawable d = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			if (info != null) {
				try {
					d = pm.getApplicationIcon(info);
					// bitmapDrawable로 converting
					if (d instanceof BitmapDrawable) {
						return (BitmapDrawable) d;
					} else {
						// create bitmap
						Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						// create canvas
						Canvas canvas = new Canvas(bmp);
						// draw old drawable to new bitmap
						d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						d.draw(canvas);
						return new BitmapDrawable(bmp);
					}
				} catch (OutOfMemoryError e) {
					ErrorLogger.logException(e);
				}
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return d;
	}

	/**
	 * ResolveInfo에서 Label 가져오기
	 */
	public String getLabel(ResolveInfo ri) {
		// Uses the label of the owning application, not of the activity, so two activities of one
		// app show the same name.
		return ri.activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Returns the activities able to handle the sample intent for type; ext only changes the
	 * placeholder file for Audio and Video. An unknown type gives an empty list rather than null,
	 * and the PackageManager always comes from the field context.
	 */
	public List<ResolveInfo> queryActivities(Context context, String type, String ext) {
		PackageManager pm = this.context.getPackageManager();
		List<ResolveInfo> list = new ArrayList<ResolveInfo>();
		// create intent
		Intent i = createIntent(context, type, ext);
		if (i != null) {
			// MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are
			// the ones an implicit startActivity could launch.
			list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		}
		return list;
	}

	/**
	 * Same lookup as resolveActivity2, without asking for the assumed extension.
	 */
	public ResolveInfo findActivity(Context context, String type, String ext) {
		return resolveActivity2(context, type, ext, null);
	}

	/**
	 * Returns the single activity the system would pick for the sample intent. If several apps
	 * match and none is the default, this is typically the system's chooser activity. asumeExt is
	 * refilled only for types that use a placeholder file and is left unchanged for the others. An
	 * unknown type makes resolveActivity receive a null intent, which ends in a logged exception
	 * and a null result.
	 */
	public ResolveInfo resolveActivity2(Context context, String type, String ext, StringBuilder asumeExt) {
		// intent build
		Intent intent = null;

		ResolveInfo ri = null;
		try {
			PackageManager pm = this.context.getPackageManager();

			// create intent
			intent = buildIntent(context, type, ext, asumeExt);
			ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return ri;
	}

	/**
	 * 설정창을 열는 intent
	 * @param target package name
	 */
	public Intent createAppDetailsIntent(String target) {
		// From API 9 a public settings action takes a package URI, for example target "com.foo"
		// becomes data "package:com.foo". Older releases are reached through the settings app's
		// details activity class and its package-name extra.
		Intent intent = new Intent();
		int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", target, null);
			intent.setData(uri);
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", target);
		}
		return intent;
	}

	/**
	 * default intent(유무에 상관없이) 설정창을 설정하기 위한 intent
	 */
	public Intent createIntent(Context context, String type, String ext) {
		// Passing null for asumeExt means no extension is reported back.
		return buildIntent(context, type, ext, null);
	}

	/**
	 * build intent; returns null for an unknown type
	 */
	public Intent buildIntent(Context context, String type, String ext, StringBuilder asumeExt) {
		// intent
		Intent intent = null;
		// name
		String fakeFile = null;
		// data
		Uri data = null;
		// Type names are matched against a fixed list, ignoring case. Each branch pairs an action
		// with data, a MIME type or a category that the apps of that kind declare. A type outside
		// the list leaves intent null, which is logged and returned.
		if ("Messaging".equalsIgnoreCase(type)) {
			data = Uri.parse("sms:");
			intent = new Intent(Intent.ACTION_VIEW, data);
			intent.putExtra("sms_body", "Your default for Messaging has now been set to this appication.\nPress back to return back to " + appName + ".\n\n----------------------------------------\n\n This message was generated by "
					+ appName + " created by Zipper App.");
		} else if ("Email".equalsIgnoreCase(type)) {
			data = Uri.parse("mailto:");
			intent = new Intent(Intent.ACTION_VIEW, data);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Test Email");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, "Your default for Email has now been set to this appication.\nPress back to return back to " + appName + ".\n\n----------------------------------------\n\n This email was generated by "
					+ appName + " created by Zipper App.");
		} else if ("Audio".equalsIgnoreCase(type)) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			fakeFile = "fake.mp3";
			if (StringUtils.isNotEmpty(ext)) {
				if (ext.contains("mp4")) {
					fakeFile = "fake.mp4";
				} else if (ext.contains("wav")) {
					fakeFile = "fake.wav";
				} else if (ext.contains("wma")) {
					fakeFile = "fake.wma";
				} else if (ext.contains("flac")) {
					fakeFile = "fake.flac";
				} else if (ext.contains("ape")) {
					fakeFile = "fake.ape";
				} else if (ext.contains("m4a")) {
					fakeFile = "fake.m4a";
				} else if (ext.contains("ogg")) {
					fakeFile = "fake.ogg";
				}
			}
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "audio/*");
		} else if ("Video".equalsIgnoreCase(type)) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Works like the Audio branch with fake.mp4 as the default, so ext "mkv" gives
			// fake.mkv. Because contains is used, an ext holding several keywords takes the first
			// one in this order.
			fakeFile = "fake.mp4";
			if (StringUtils.isNotEmpty(ext)) {
				if (ext.contains("mp4")) {
					fakeFile = "fake.mp4";
				} else if (ext.contains("wmv")) {
					fakeFile = "fake.wmv";
				} else if (ext.contains("avi")) {
					fakeFile = "fake.avi";
				} else if (ext.contains("asf")) {
					fakeFile = "fake.asf";
				} else if (ext.contains("mkv")) {
					fakeFile = "fake.mkv";
				} else if (ext.contains("mov")) {
					fakeFile = "fake.mov";
				} else if (ext.contains("mpg")) {
					fakeFile = "fake.mpg";
				} else if (ext.contains("flv")) {
					fakeFile = "fake.flv";
				} else if (ext.contains("3gp")) {
					fakeFile = "fake.3gp";
				} else if (ext.contains("k3g")) {
					fakeFile = "fake.k3g";
				}
			}
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "video/*");
		} else if ("Browser".equalsIgnoreCase(type)) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Browsers register for http URIs, so any fixed address is enough to find them.
			data = Uri.parse("http://www.app.example");
			intent.setData(data);
		} else if ("Images".equalsIgnoreCase(type)) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			fakeFile = "icon.jpg";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "image/*");
		} else if ("Home Launcher".equalsIgnoreCase(type)) {
			intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if ("Phone Dialer".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_CALL_BUTTON);
		} else if ("Video Streaming".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			// Streaming uses an http URI plus a MIME type instead of a file, so only players that
			// accept network sources match. fromParts yields "http:fake.mp4".
			intent.setDataAndType(Uri.fromParts("http", "fake.mp4", null), "video/*");
		} else if ("Audio Streaming".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromParts("http", "fake.mp3", null), "audio/*");
		} else if ("PDF".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			// toFileUri strips the leading slash, so "/fake.pdf" and "fake.pdf" lead to the same
			// path.
			fakeFile = "/fake.pdf";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/pdf");
		} else if ("Camera".equalsIgnoreCase(type)) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		} else if ("Desk Dock".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_DESK_DOCK);
		} else if ("Car Dock".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_CAR_DOCK);
		} else if ("Ebooks (epub)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.epub";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/epub+zip");
		} else if ("Ebooks (mobi)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.mobi";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/x-mobipocket-ebook");
		} else if ("Calendar".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", "Rate " + appName);
			intent.putExtra("description", "Like " + appName + "? Rate and review it on the market!!");
			intent.putExtra("beginTime", "");
			intent.putExtra("endTime", "");
		} else if ("Geo Locations".equalsIgnoreCase(type)) {
			data = Uri.parse("geo:0,0");
			intent = new Intent(Intent.ACTION_VIEW, data);
		} else if ("Text Files (.txt)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.txt";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "text/plain");
		} else if ("Office (.doc)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.doc";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/msword");
		} else if ("Office (.docx)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.docx";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		} else if ("Office (.ppt)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.ppt";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
		} else if ("Office (.pptx)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.pptx";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		} else if ("Office (.xls)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.xls";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/vnd.ms-excel");
		} else if ("Office (.xlsx)".equalsIgnoreCase(type)) {
			intent = new Intent(Intent.ACTION_VIEW);
			fakeFile = "/fake.xlsx";
			Uri uri = toFileUri(context, fakeFile, asumeExt, intent);
			intent.setDataAndType(uri, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		}
		if (intent == null) {
			ErrorLogger.log(TAG, "intent is null");
		}
		return intent;
	}

	/**
	 * get asuumed file uri; writes the file's extension into asumeExt when given
	 */
	private Uri toFileUri(Context context, String fileName, StringBuilder asumeExt, Intent intent) {
		Uri uri = null;
		// Stripping the slash lets names be given with or without it and keeps the fallback "/" +
		// fileName from starting with a double slash.
		if (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		try {
			// The file is never created or checked. Its path only gives the URI an extension and
			// location that viewer apps match on.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File chkFile = new File(Environment.getExternalStorageDirectory(), fileName);
				uri = FileUriUtil.getUriForFile(chkFile, intent);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}

		// Falls back to a path at the root when storage is not mounted or building the URI failed,
		// so "fake.pdf" becomes /fake.pdf.
		if (uri == null) {
			uri = FileUriUtil.getUriForFile(new File("/" + fileName), intent);
		}

		// Clears whatever the caller's builder held before appending, so one builder can be reused
		// across calls. The format of the extension is whatever FileUtils2 returns.
		if (asumeExt != null) {
			if (asumeExt.length() > 0) {
				asumeExt.delete(0, asumeExt.length());
			}
			asumeExt.append(FileUtils2.getFileExtensionFromName(fileName));
		}
		return uri;
	}

}
