/*
 * Builds the legacy launcher shortcut Intent for a file or folder. It carries the Intent that
 * opens the item, the file name as title, and either a thumbnail bitmap or a drawable resource as
 * icon. Folders open ToolboxMainActivity at their path. Files choose an icon, an optional
 * thumbnail and sometimes a dedicated viewer intent from their fileType, falling back to
 * FileIntentHelper.createAnyIntent. On Android O and later with pin shortcuts supported, the same
 * data also goes into entryHolder[0] as a ShortcutEntry.
 */
package org.dalvero.toolbox.shortcut;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import org.dalvero.toolbox.activity.ToolboxMainActivity;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ThumbnailUtil;

public class ShortcutIntentFactory {

    /**
     * 아이콘 크기
     */
    private static int iconSize = 200;

    /**
     * 숏컷 엔트리에 생성될 인텐트를 중심으로 설정한다.
     *
     * @param context     the Context
     * @param item        the FileItem
     * @param entryHolder the holder of ShortcutEntry
     * @return the intent that installs the launcher shortcut
     */
    public static Intent createShortcutIntent(Context context, FileItem item, ShortcutActivity.ShortcutEntry[] entryHolder) {
        String path = item.path;
        Intent retIntent = null;

        ActivityManager am = (ActivityManager) ImageViewerApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        // iconSize is static and is overwritten on every call with the launcher's large icon size;
        // the thumbnail and scaling calls below use it as their target size.
        iconSize = am.getLauncherLargeIconSize();

        int iconId = 0;
        Bitmap thumbBmp = null;

        // itemType 2 opens ToolboxMainActivity with the path in the "startpath" extra instead of a
        // file viewer.
        if (item.itemType == 2) {// folder shortcut opens the toolbox at that path
            retIntent = new Intent(context, ToolboxMainActivity.class);
            retIntent.setAction(Intent.ACTION_VIEW);
            retIntent.putExtra("startpath", path);
            retIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            retIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            iconId = R.drawable.shortcut_open_folder;
        } else {
            // the upper four bits of fileType hold the file category
            switch (item.fileType & 0xf0) {
                // The switch uses fileType & 0xf0: fileType 103 gives 96 and reaches the 96 case,
                // while 35 gives 32, which has no case, so it falls to default and then matches 35
                // exactly.
                case 80:
                case 128:
                    // These two values get a fixed icon and the generic intent.
                    iconId = R.drawable.file_archive_icon_96;
                    thumbBmp = null;
                    retIntent = null;
                    break;
                case 16:
                    iconId = R.drawable.file_img_icon_96;
                    // This case is the only one besides 96 that builds its own intent, an image
                    // viewer, along with a cropped thumbnail of iconSize.
                    thumbBmp = BitmapUtils.decodeCroppedOriented(ImageViewerApp.getInstance(), item.path, iconSize);
                    retIntent = FileIntentHelper.createImageViewerIntent(context, item.file);
                    break;
                case 48:
                    thumbBmp = ThumbnailUtil.createVideoThumbnailSized(item.path, iconSize, iconSize);
                    iconId = R.drawable.file_audio_icon_96;
                    retIntent = null;
                    break;
                case 64:
                    thumbBmp = ThumbnailUtil.createVideoThumbnail(path);
                    iconId = R.drawable.file_movie_icon_96;
                    retIntent = null;
                    break;
                case 96:
                    // Within the 96 group the exact fileType chooses the icon; only 96 itself gets
                    // a text intent.
                    if (item.fileType == 103) {
                        thumbBmp = null;
                        iconId = R.drawable.shortcut_xls;
                        retIntent = null;
                    } else if (item.fileType == 102) {
                        thumbBmp = null;
                        iconId = R.drawable.shortcut_ppt;
                        retIntent = null;
                    } else if (item.fileType == 101) {
                        thumbBmp = null;
                        iconId = R.drawable.shortcut_word;
                        retIntent = null;
                    } else if (item.fileType == 96) {
                        iconId = R.drawable.file_doc_icon_96;
                        retIntent = FileIntentHelper.createTextIntent(context, item.file);
                    } else {
                        iconId = R.drawable.file_doc_icon_96;
                        retIntent = null;
                    }
                    break;
                default:
                    if (item.fileType == 33) {
                        thumbBmp = null;
                        iconId = R.drawable.file_pdf_icon_96;
                        retIntent = null;
                    } else if (item.fileType == 32) {
                        thumbBmp = null;
                        iconId = R.drawable.file_swf_icon_96;
                        retIntent = null;
                    } else if (item.fileType == 35) {
                        iconId = R.drawable.file_apk_icon_96;
                        try {
                            // Reads the package info straight from the archive file at item.path.
                            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(item.path, 0);
                            if (info != null && info.applicationInfo != null) {
                                Bitmap bmp;
                                // When the info has no source directory, the archive path fills it
                                // in, so the icon lookup reads from that file.
                                if (info.applicationInfo.publicSourceDir == null)
                                    info.applicationInfo.publicSourceDir = item.path;
                                Drawable apkIcon = context.getPackageManager().getApplicationIcon(info.applicationInfo);
                                if (apkIcon instanceof BitmapDrawable) {
                                    bmp = ((BitmapDrawable) apkIcon).getBitmap();
                                } else {
                                    // A drawable that is not a bitmap is drawn onto a new bitmap
                                    // of its intrinsic size.
                                    bmp = Bitmap.createBitmap(apkIcon.getIntrinsicWidth(), apkIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bmp);
                                    apkIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                    apkIcon.draw(canvas);
                                }
                                // the unscaled icon is kept if scaling fails
                                thumbBmp = bmp;
                                if (bmp != null && !bmp.isRecycled()) {
                                    Bitmap scaledBmp = BitmapUtils.scaleToFit(bmp, iconSize);
                                    // The original is recycled only when scaling returned a
                                    // different bitmap; recycling the same object would leave
                                    // thumbBmp unusable.
                                    if (scaledBmp != bmp) {
                                        bmp.recycle();
                                    }
                                    thumbBmp = scaledBmp;
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        retIntent = null;
                    } else {
                        boolean isSetted = false;
                        // Extensions that FileIntentHelper counts as code get the code icon; every
                        // other remaining type gets the generic file icon.
                        if (FileIntentHelper.isCodeFile(item.extension)) {
                            iconId = R.drawable.shortcut_code;
                            thumbBmp = null;
                            isSetted = true;
                            retIntent = null;
                        }
                        if (!isSetted) {
                            iconId = R.drawable.shortcut_file;
                            thumbBmp = null;
                            retIntent = null;
                        }
                    }
                    break;
            }
            // Thumbnails whose BitmapUtils.getBitmapSize exceeds 1024 * 1024 = 1,048,576 are
            // dropped, so the resource icon is used instead.
            if (BitmapUtils.getBitmapSize(thumbBmp) > (1024 * 1024)) {
                thumbBmp = null;
            }
        }
        // Every branch that left the intent null, and the one where a helper returned null, falls
        // back to the generic open intent.
        if (retIntent == null) {
            retIntent = FileIntentHelper.createAnyIntent(context, item.file);
        }

        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, retIntent);

        // The title is the part after the last slash, for example "/sdcard/a/b.txt" gives "b.txt";
        // a path without a slash gives -1 + 1 = 0 and keeps the whole string.
        String title = path.substring(path.lastIndexOf("/") + 1);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);

        // A missing or recycled thumbnail falls back to the resource icon chosen above.
        if (thumbBmp == null || thumbBmp.isRecycled()) {
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconId));
        } else {
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, thumbBmp);
        }

        //for Android 8.0 Pin Shortcuts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ShortcutActivity.isPinShortcutSupported(context)) {
            // Without a thumbnail the chosen resource icon is decoded, so the pinned entry always
            // gets a bitmap when iconId is positive.
            Bitmap entryBmp = thumbBmp == null && iconId > 0 ? BitmapFactory.decodeResource(context.getResources(), iconId) : thumbBmp;

            // entryHolder needs at least one slot on this path; on older systems or without pin
            // support it is left untouched.
            entryHolder[0] = new ShortcutActivity.ShortcutEntry(title, iconId, entryBmp, retIntent, Uri.fromFile(item.file).getPath());
        }
        return shortcutIntent;
    }

}
