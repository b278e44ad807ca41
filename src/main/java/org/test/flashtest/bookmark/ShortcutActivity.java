/*
 * Builds home-screen shortcuts for file items and serves as the activity those shortcuts launch
 * when no direct viewer intent applies. createShortcutIntent picks an icon, either a decoded
 * bitmap or a drawable resource, and a target intent from the item's type. Without a direct target
 * it falls back to an intent aimed at this activity with startpath, browserroot and optionally
 * lauchfile extras, then wraps it in a legacy shortcut intent. On API 26+ with pinning supported
 * it also fills a ShortcutEntry through the caller's array. isPinShortcutSupported and
 * requestPinnedShortcut reach ShortcutManager by reflection, and onCreate forwards the stored
 * extras to ScrollMain.
 */
package org.test.flashtest.bookmark;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThumbnailUtil;

public class ShortcutActivity extends Activity {
    private static final String TAG = ShortcutActivity.class.getSimpleName();
    /**
     * Static and overwritten at the start of every createShortcutIntent call, so 200 only holds
     * until the first call and the value is shared by all callers.
     */
    private static int iconSize = 200;

    public ShortcutActivity() {
    }

    /**
     * ret is an out-parameter: ret[0] is written only on API 26+ when pinning is supported, so
     * callers need at least one slot there and must expect it untouched otherwise; the legacy
     * shortcut intent is always returned.
     */
    public static Intent createShortcutIntent(Context context, FileItem fileitem, String browserRoot, ShortcutEntry[] ret) {
        Bitmap bm = null;
        Intent intent = null;
        int resIconId;
        String path = fileitem.path;
        // Items with itemType 2 open at their own path; any other item opens at its parent folder.
        String startPath = fileitem.itemType == 2 ? fileitem.path : fileitem.file.getParentFile().getAbsolutePath();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager activityManager = (ActivityManager) ImageViewerApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            // The launcher's preferred large icon size is used when available, otherwise 48dp
            // converted to pixels.
            iconSize = activityManager.getLauncherLargeIconSize();
        } else {
            iconSize = (int) DisplayUtil.dpToPx(48.0F);
        }

        // itemType 2 never gets a bitmap or direct intent, and the size check below is skipped for
        // it.
        if (fileitem.itemType == 2) {
            intent = null;
            bm = null;
            resIconId = org.dalvero.zippertools.R.drawable.shortcut_open_folder;
        } else {
            // upper bits of the file type hold its category
            int mainType = fileitem.fileType & 0xf0;
            // For example fileType 101 masks to 96 and enters the document branch, while 33, 35,
            // 145 and 146 mask to 32 or 144, match none of these tests, and fall through to the
            // exact fileType checks further down.
            if (mainType == 80 || mainType == 128) {
                intent = null;
                bm = null;
                resIconId = org.dalvero.zippertools.R.drawable.file_archive_icon_96;
            } else if (mainType == 16) {
                // This branch sets a direct viewer intent, so the shortcut opens the image itself
                // rather than going through this activity.
                bm = BitmapUtils.decodeCroppedOriented(ImageViewerApp.getInstance(), fileitem.path, iconSize);
                intent = FileIntentHelper.createImageViewerIntent(context, fileitem.file);
                resIconId = org.dalvero.zippertools.R.drawable.file_img_icon_96;
            } else if (mainType == 48) {
                intent = null;
                bm = ThumbnailUtil.createVideoThumbnailSized(fileitem.path, iconSize, iconSize);
                resIconId = org.dalvero.zippertools.R.drawable.file_audio_icon_96;
            } else if (mainType == 64) {
                intent = null;
                bm = ThumbnailUtil.createVideoThumbnail(path);
                resIconId = org.dalvero.zippertools.R.drawable.file_movie_icon_96;
            } else if (mainType == 96) {
                // Inside the 96 category the exact type picks the icon, and only type 96 also gets
                // a direct text intent.
                if (fileitem.fileType == 101) {
                    intent = null;
                    bm = null;
                    resIconId = org.dalvero.zippertools.R.drawable.shortcut_word;
                } else if (fileitem.fileType == 103) {
                    intent = null;
                    bm = null;
                    resIconId = org.dalvero.zippertools.R.drawable.shortcut_xls;
                } else if (fileitem.fileType == 102) {
                    intent = null;
                    bm = null;
                    resIconId = org.dalvero.zippertools.R.drawable.shortcut_ppt;
                } else if (fileitem.fileType == 96) {
                    intent = FileIntentHelper.createTextIntent(context, fileitem.file);
                    bm = null;
                    resIconId = org.dalvero.zippertools.R.drawable.file_doc_icon_96;
                } else {
                    intent = null;
                    bm = null;
                    resIconId = org.dalvero.zippertools.R.drawable.file_doc_icon_96;
                }
            } else if (fileitem.fileType == 33) {
                intent = null;
                bm = null;
                resIconId = org.dalvero.zippertools.R.drawable.file_pdf_icon_96;
            } else if (fileitem.fileType == 32) {
                intent = null;
                bm = null;
                resIconId = org.dalvero.zippertools.R.drawable.file_swf_icon_96;
            } else if (fileitem.fileType == 145) {
                intent = null;
                bm = null;
                resIconId = org.dalvero.zippertools.R.drawable.file_torrent_icon_96;
            } else if (fileitem.fileType == 146) {
                intent = null;
                bm = null;
                resIconId = org.dalvero.zippertools.R.drawable.file_cc_icon_96;
            } else if (fileitem.fileType == 35) {
                try {
                    // For fileType 35 the file is read as a package archive so its app icon can
                    // serve as the shortcut bitmap.
                    PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(fileitem.path, 0);
                    if (pkgInfo != null && pkgInfo.applicationInfo != null) {
                        if (pkgInfo.applicationInfo.publicSourceDir == null) {
                            // getApplicationIcon loads resources from the path in publicSourceDir,
                            // so an unset value is filled with the archive path.
                            pkgInfo.applicationInfo.publicSourceDir = fileitem.path;
                        }
                        Drawable dr = context.getPackageManager().getApplicationIcon(pkgInfo.applicationInfo);
                        if (dr instanceof BitmapDrawable) {
                            BitmapDrawable bd = (BitmapDrawable) dr;
                            bm = bd.getBitmap();
                        } else {
                            // Drawables that are not bitmaps are rendered at their intrinsic size
                            // onto a new ARGB_8888 bitmap.
                            Bitmap drawn = Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(drawn);
                            dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            dr.draw(canvas);
                            bm = drawn;
                        }
                        if (bm != null && !bm.isRecycled()) {
                            // When scaleToFit returns a different bitmap the original is recycled
                            // and replaced, leaving only the scaled copy referenced.
                            Bitmap dbm = BitmapUtils.scaleToFit(bm, iconSize);
                            if (dbm != bm) {
                                bm.recycle();
                                bm = dbm;
                            }
                        }
                    } else {
                        bm = null;
                    }
                    intent = null;
                    resIconId = org.dalvero.zippertools.R.drawable.file_apk_icon_96;
                } catch (Exception e) {
                    // Any failure keeps the archive icon resource; bm keeps whatever was assigned
                    // before the failure.
                    ErrorLogger.log(e);
                    intent = null;
                    resIconId = org.dalvero.zippertools.R.drawable.file_apk_icon_96;
                }
            } else if (FileIntentHelper.isCodeFile(fileitem.extension)) {
                intent = null;
                bm = null;
                resIconId = org.dalvero.zippertools.R.drawable.shortcut_code;
            } else {
                intent = null;
                bm = null;
                resIconId = org.dalvero.zippertools.R.drawable.shortcut_file;
            }

            // Bitmaps that BitmapUtils sizes above 1,048,576 are dropped, so the shortcut uses the
            // resource icon instead.
            if (BitmapUtils.getBitmapSize(bm) > 1024 * 1024) {
                bm = null;
            }
        }

        if (intent == null) {
            // Fallback target: this activity, launched in a new task, kept out of history and
            // recents, carrying the folder to open.
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(context, ShortcutActivity.class.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("browserroot", browserRoot);
            intent.putExtra("startpath", startPath);
            // Only items with itemType 1 pass a file name to open after the folder loads.
            if (fileitem.itemType == 1) {
                intent.putExtra("lauchfile", fileitem.name);
            }
        }

        //Return the intent
        Intent shortcutIntent = new Intent();
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        // Text after the last slash, so "/sdcard/docs/a.txt" gives "a.txt"; with no slash
        // lastIndexOf yields -1 and the whole path is used.
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, fileName);
        // A recycled bitmap cannot be sent, so that case also falls back to the resource icon.
        if (bm != null && !bm.isRecycled()) {
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bm);
        } else {
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, resIconId));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isPinShortcutSupported(context)) {
            Bitmap nbm = bm;
            // The pinned path needs a bitmap, so when no thumbnail exists the chosen resource icon
            // is decoded into one.
            if (nbm == null && resIconId > 0) {
                nbm = BitmapFactory.decodeResource(context.getResources(), resIconId);
            }
            // The entry's path comes from the URI that FileUriUtil builds for the file.
            ret[0] = new ShortcutEntry(fileName, resIconId, nbm, intent, FileUriUtil.getUriForFile(fileitem.file, shortcutIntent).getPath());
        }

        return shortcutIntent;
    }

    /**
     * Check if the ShortcutManager can request creating a new pinned shortcut for the calling application.
     */
    @TargetApi(26)
    public static boolean isPinShortcutSupported(Context context) {
        // Any reflection or platform failure is logged and reported as unsupported by returning
        // false.
        try {
            // Reflectively obtaining `ShortcutManager`
            Class<?> shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
            Object shortcutManager = context.getApplicationContext().getSystemService(shortcutManagerClass);

            // Calling `ShortcutManager#isRequestPinShortcutSupported` method
            Method method = shortcutManagerClass.getMethod("isRequestPinShortcutSupported");
            return (Boolean) method.invoke(shortcutManager);
        } catch (Exception e) {
            ErrorLogger.log(TAG, "Error checking if RequestPinShortcut is supported:", e);
        }
        return false;
    }

    /**
     * Adds a new pinned shortcut VIA ShortcutManager for SDK 26 and above
     */
    @TargetApi(26)
    public static void requestPinnedShortcut(Context context, String shortcutLabel, Bitmap shortcutBitmap, String roshambo, Intent intent) {
        Context app = context.getApplicationContext();

        try {
            // Reflectively obtaining `ShortcutManager`
            Class<?> shortcutManagerClass = Class.forName("android.content.pm.ShortcutManager");
            Object shortcutManager = app.getApplicationContext().getSystemService(shortcutManagerClass);

            // Instantiate `ShortcutInfo.Builder` with reflection
            Class<?> shortcutInfoBuilderClass = Class.forName("android.content.pm.ShortcutInfo$Builder");
            // roshambo is passed as the shortcut id to the ShortcutInfo.Builder constructor, and
            // the same label serves as both short and long label.
            Object shortcutInfoBuilder = shortcutInfoBuilderClass.getDeclaredConstructor(Context.class, String.class).newInstance(app, roshambo);
            // set shortLabel and longLabel
            shortcutInfoBuilderClass.getMethod("setShortLabel", CharSequence.class).invoke(shortcutInfoBuilder, shortcutLabel);
            shortcutInfoBuilderClass.getMethod("setLongLabel", CharSequence.class).invoke(shortcutInfoBuilder, shortcutLabel);
            shortcutInfoBuilderClass.getMethod("setIcon", android.graphics.drawable.Icon.class)
                    .invoke(shortcutInfoBuilder, android.graphics.drawable.Icon.createWithBitmap(shortcutBitmap));
            shortcutInfoBuilderClass.getMethod("setIntent", Intent.class).invoke(shortcutInfoBuilder, intent);
            // build with reflection
            Method buildMethod = shortcutInfoBuilderClass.getMethod("build");
            Object shortcutInfo = buildMethod.invoke(shortcutInfoBuilder);

// Request pinned shortcut with reflection
            Class<?> shortcutInfoClass = Class.forName("android.content.pm.ShortcutInfo");
            // A null IntentSender requests no callback once the user confirms the pin.
            shortcutManager.getClass().getMethod("requestPinShortcut", shortcutInfoClass, IntentSender.class).invoke(shortcutManager, shortcutInfo, null);
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller gets no sign that the pin request
            // was not made.
            ErrorLogger.log(TAG, "Error adding shortcut with ShortcutManager:", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String startPath = getIntent().getStringExtra("startpath");
        String browserRoot = getIntent().getStringExtra("browserroot");
        String fileName = getIntent().getStringExtra("lauchfile");
        // Without both extras there is nothing to open, so the activity closes at once.
        if (TextUtils.isEmpty(startPath) || TextUtils.isEmpty(browserRoot)) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), ScrollMain.class);
            intent.putExtra("startpath", startPath);
            intent.putExtra("browserroot", browserRoot);
            if (StringUtils.isNotEmpty(fileName)) {
                intent.putExtra("lauchfile", fileName);
            }
            // When launched by the fallback intent, FLAG_ACTIVITY_NO_HISTORY keeps this activity
            // off the back stack once ScrollMain starts.
            this.startActivity(intent);
        }
    }

    /**
     * Data for one pinned shortcut: label, resource icon id, bitmap icon, target intent and the
     * file path from its URI.
     */
    public static class ShortcutEntry {
        public String name;
        public int iconRes;
        public Bitmap icon;
        public Intent intent;
        public String path;

        public ShortcutEntry(String name, int iconRes, Bitmap icon, Intent intent, String path) {
            super();
            this.name = name;
            this.iconRes = iconRes;
            this.icon = icon;
            this.intent = intent;
            this.path = path;
        }
    }

}
