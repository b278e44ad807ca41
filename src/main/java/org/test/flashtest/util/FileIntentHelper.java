/*
 * Turns a File into an Intent and starts a viewer, chooser, share sheet, store page or settings
 * screen, alongside small dialog, package, zip, network-address and bitmap helpers. Most openers
 * build an ACTION_VIEW or in-app viewer Intent whose URI comes from FileUriUtil.getUriForFile,
 * then ask isOnlyZipperHandler whether only the packages it checks would answer. On that result,
 * or on ActivityNotFoundException, they show a toast and fall back to openStoreSearch. Most
 * openers that take forHistory pass the file to addToHistoryAsync after launching, which writes to
 * the main database on the app's background executor. State shared with the rest of the app lives
 * in AppSettings and ImageViewerApp; the static x86Cache here is the class's own.
 */
package org.test.flashtest.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import belviren.ChooserActivityEx;

import com.binaryxml.manifest.converter.ManifestXmlConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.sellatec.appmgr.db.AssociateDbController;
import org.sellatec.appmgr.db.UserDefineAppDao;
import org.sellatec.appmgr.db.UserDefineAppModel;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.HistoryActivity;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.provider.FileManagerProvider;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.tab.RecentFolderTab;
import org.test.flashtest.viewer.AniImageViewerActivity;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.SwfWebViewActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.test.flashtest.viewer.text.highlight.core.converter.TextConverter;
import org.test.flashtest.viewer.text.highlight.core.options.TextEncodings;
import org.test.flashtest.viewer.text.highlight.core.parser.TextDecoderFactory;
import org.test.flashtest.viewer.text.highlight.core.parser.TextDocument;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Holds only static members and no instance state, so callers use it without creating an object.
 */
public class FileIntentHelper {

    /**
     * Sends a flash file either through showNoFlashDialog or straight to openFlashViewer, choosing
     * by the useCache setting. The dialog's checkbox clears that setting, so once it is ticked,
     * later calls in the same run skip the dialog.
     */
    public static void openFlash(final Context context, final File file, final boolean forHistory) {
        boolean useCache = AppSettings.getInstance().useCache;
        if (useCache) {
            showNoFlashDialog(context, file, forHistory);
        } else {
            openFlashViewer(context, file, forHistory);
        }
    }

    public static void openFlashViewer(Context context, File file, boolean forHistory) {
        Intent intent = new Intent(context, SwfWebViewActivity.class);
        // The MIME type is fixed, so SwfWebViewActivity receives the same type whatever the file
        // name. FLAG_ACTIVITY_NEW_TASK lets a non-Activity Context start it.
        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), "application/x-shockwave-flash");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (forHistory) {
            addToHistoryAsync(file);
        }
    }

    public static void openImageViewer(Context context, File file, boolean forHistory) {
        openImageWithSort(context, file, null, forHistory);
    }

    public static void openImageWithSort(Context context, File file, AbstractFileComparator sort, boolean forHistory) {
        openImageWithTransition(context, file, sort, forHistory, null);
    }

    /**
     * Opens an image in the in-app viewer, with a shared-element transition from srcView when one
     * is given. It falls back to openWithAnyApp when the showFolders setting is off. It also falls
     * back for file type code 20 when the device is x86 or TiffBitmapFactory.gLoadLibSuccess is
     * false.
     */
    public static void openImageWithTransition(Context context, File file, AbstractFileComparator sort, boolean forHistory, View srcView) {
        if (!AppSettings.getInstance().showFolders) {
            openWithAnyApp(context, file, forHistory);
            return;
        }
        
        if (20 == FileUtils2.getFileTypeCodeOfFile(file)) {
            if (isX86Device() || !TiffBitmapFactory.gLoadLibSuccess) {
                openWithAnyApp(context, file, forHistory);
                return;
            }
        }
        
        Intent intent;
        // The Fast viewer activity is chosen on Honeycomb and later, and AniImageViewerActivity on
        // older releases. The same split is repeated in openImageList, openImageNoTransition and
        // createImageViewerIntent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            intent = new Intent(context, AniImageViewerFastActivity.class);
        } else {
            intent = new Intent(context, AniImageViewerActivity.class);
        }
        // The viewer receives the absolute path and the parent folder as plain string extras, not
        // as a URI. file_sort is added only when a comparator is given.
        intent.putExtra("showImageFilePath", file.getAbsolutePath());
        intent.putExtra("showImageFileDir", file.getParent());
        if (sort != null) {
            intent.putExtra("file_sort", sort);
        }
        
        // The scene transition needs a source view, Marshmallow or later, and an Activity context
        // to build the options from. Files of 10 bytes or less also skip it. When any test fails,
        // the viewer starts with no options and no aniTransitionOnEnter extra.
        if (srcView != null && AppSettings.isMarshmallowOrLater() && context instanceof Activity && file.length() > 10L) {
            intent.putExtra("aniTransitionOnEnter", true);
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, srcView, context.getString(R.string.shared_element_to_ani_imageviewer)).toBundle();
            context.startActivity(intent, options);
        } else {
            context.startActivity(intent);
        }
        
        if (forHistory) {
            addToHistoryAsync(file);
        }
    }

    /**
     * Starts the viewer on file with an explicit list of names under imageNameList. Unlike the
     * other image openers, it adds no history entry and no new-task flag.
     */
    public static void openImageList(Context context, File file, ArrayList<String> arrayList) {
        Intent intent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            intent = new Intent(context, AniImageViewerFastActivity.class);
        } else {
            intent = new Intent(context, AniImageViewerActivity.class);
        }
        intent.putExtra("showImageFilePath", file.getAbsolutePath());
        intent.putExtra("showImageFileDir", file.getParent());
        intent.putStringArrayListExtra("imageNameList", arrayList);
        context.startActivity(intent);
    }

    /**
     * Does the same as openImageWithTransition without the settings check, the code 20 fallback or
     * the transition, so it always starts the in-app viewer.
     */
    public static void openImageNoTransition(Context context, File file, AbstractFileComparator sort, boolean forHistory) {
        Intent intent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            intent = new Intent(context, AniImageViewerFastActivity.class);
        } else {
            intent = new Intent(context, AniImageViewerActivity.class);
        }
        intent.putExtra("showImageFilePath", file.getAbsolutePath());
        intent.putExtra("showImageFileDir", file.getParent());
        if (sort != null) {
            intent.putExtra("file_sort", sort);
        }
        context.startActivity(intent);
        if (forHistory) {
            addToHistoryAsync(file);
        }
    }

    /**
     * Builds the viewer intent without starting it. It sets ACTION_VIEW, the new-task flag and the
     * read-grant flag, so a caller can hand it to code that has no Activity.
     */
    public static Intent createImageViewerIntent(Context context, File file) {
        Intent intent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            intent = new Intent(context, AniImageViewerFastActivity.class);
        } else {
            intent = new Intent(context, AniImageViewerActivity.class);
        }
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("showImageFilePath", file.getAbsolutePath());
        intent.putExtra("showImageFileDir", file.getParent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent createViewIntent(Context context, File file) {
        return createViewIntentForType(context, Intent.ACTION_VIEW, file);
    }
    
    public static Intent createViewIntentForType(Context context, String action, File file) {
        Intent intent = new Intent(action);
        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), "image/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    public static void openAudio(Context context, File file, boolean forHistory) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), "audio/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When the packages checked by isOnlyZipperHandler are the only ones that would
            // answer, the user is sent to a store search for the extension instead of a launch.
            if (isOnlyZipperHandler(intent)) {
                ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
                String extension = FileUtils2.getFileExtension(file);
                if (StringUtils.isNotEmpty(extension)) {
                    openStoreSearch(context, extension);
                }
            } else {
                if (tryOpenWithCustomApp(context, file) == false) {
                    context.startActivity(intent);
                }
                
                if (forHistory) {
                    addToHistoryAsync(file);
                }
            }
        } catch (ActivityNotFoundException ex) {
            // Applies the same recovery as the only-handler case and also logs the exception. A
            // file with no extension gets only the toast.
            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
            ErrorLogger.log(ex);
            String extension = FileUtils2.getFileExtension(file);
            if (StringUtils.isNotEmpty(extension)) {
                openStoreSearch(context, extension);
            }
        }
    }

    public static void openVideo(Context context, File file, boolean forHistory) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (isOnlyZipperHandler(intent)) {
                ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
                String extension = FileUtils2.getFileExtension(file);
                if (StringUtils.isNotEmpty(extension)) {
                    openStoreSearch(context, extension);
                }
            } else {
                if (tryOpenWithCustomApp(context, file) == false) {
                    context.startActivity(intent);
                }
                if (forHistory) {
                    addToHistoryAsync(file);
                }
            }
        } catch (ActivityNotFoundException ex) {
            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
            ErrorLogger.log(ex);
            String extension = FileUtils2.getFileExtension(file);
            if (StringUtils.isNotEmpty(extension)) {
                openStoreSearch(context, extension);
            }
        }
    }

    /**
     * Opens PDFs without the tryOpenWithCustomApp step. Both fallbacks search the store for the
     * fixed word pdf rather than for the file's extension.
     */
    public static void openPdf(Context context, File file, boolean forHistory) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), "application/pdf");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            if (isOnlyZipperHandler(intent)) {
                ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
                openStoreSearch(context, "pdf");
            } else {
                context.startActivity(intent);
                if (forHistory) {
                    addToHistoryAsync(file);
                }
            }
        } catch (ActivityNotFoundException ex) {
            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
            ErrorLogger.log(ex);
            openStoreSearch(context, "pdf");
        }
    }

    /**
     * Maps fileTypeCode to a MIME type: 96 and 97 to text/txt, 101 to Word, 102 to PowerPoint, 103
     * to Excel and 104 to the hwp type. Any other code returns without a toast or launch.
     */
    public static void openOfficeDocument(Context context, File file, int fileTypeCode, boolean forHistory) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String mimeType = "";
        switch (fileTypeCode) {
            case 96:
            case 97:
                mimeType = "text/txt";
                break;
            case 102:
                mimeType = "application/vnd.ms-powerpoint";
                break;
            // hwp
            case 104:
                mimeType = "application/haansofthwp";

                break;
            case 101:
                mimeType = "application/msword";
                break;
            case 103:
                mimeType = "application/vnd.ms-excel";
                break;
            default:
                return;
        }
        
        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Code 96 skips the only-handler check and always tries a launch. For that code, a missing
        // viewer shows up only through ActivityNotFoundException.
        if (fileTypeCode != 96 && isOnlyZipperHandler(intent)) {
            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
            String extension = FileUtils2.getFileExtension(file);
            if (StringUtils.isNotEmpty(extension)) {
                openStoreSearch(context, extension);
            }
        } else {
            try {
                context.startActivity(intent);
                if (forHistory) {
                    addToHistoryAsync(file);
                }
            } catch (ActivityNotFoundException ex) {
                ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
                ErrorLogger.log(ex);
                String extension = FileUtils2.getFileExtension(file);
                if (StringUtils.isNotEmpty(extension)) {
                    openStoreSearch(context, extension);
                }
            }
        }
    }

    /**
     * When showPreview is off, the text goes to the system chooser through openWithAnyApp.
     * Otherwise ActText opens it with codefile false and the original path in orgfile.
     * openTextDirect runs that second branch unconditionally.
     */
    public static void openText(Context context, File file, boolean forHistory) {
        if (!AppSettings.getInstance().showPreview) {
            openWithAnyApp(context, file, forHistory);
        } else {
            Intent intent = new Intent(context, ActText.class);
            intent.setData(FileUriUtil.getUriForFile(file, intent));
            intent.putExtra("codefile", false);
            intent.putExtra("orgfile", file.getAbsolutePath());
            context.startActivity(intent);
            if (forHistory) {
                addToHistoryAsync(file);
            }
        }
    }

    public static void openTextDirect(Context context, File file, boolean forHistory) {
        Intent intent = new Intent(context, ActText.class);
        intent.setData(FileUriUtil.getUriForFile(file, intent));
        intent.putExtra("codefile", false);
        intent.putExtra("orgfile", file.getAbsolutePath());
        context.startActivity(intent);
        if (forHistory) {
            addToHistoryAsync(file);
        }
    }

    /**
     * Builds the same ActText intent as openTextDirect without starting it, adding ACTION_VIEW and
     * the new-task flag.
     */
    public static Intent createTextIntent(Context context, File file) {
        Intent intent = new Intent(context, ActText.class);
        intent.setData(FileUriUtil.getUriForFile(file, intent));
        intent.putExtra("codefile", false);
        intent.putExtra("orgfile", file.getAbsolutePath());
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Hands the package file to whatever handles the package-archive type. Unlike the other
     * openers, it does no only-handler check and no store search when nothing answers.
     */
    public static void openApk(Context context, File file, boolean forHistory) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            if (forHistory) {
                addToHistoryAsync(file);
            }
        } catch (ActivityNotFoundException ex) {
            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
            ErrorLogger.log(ex);
            return;
        }
    }

    public static Intent createApkIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens a chooser for a URI built from FileManagerProvider.BASE_URI followed by the file path,
     * with no MIME type set. On Honeycomb and later, ChooserActivityEx is used after the
     * only-handler check; older releases use the platform chooser. Both fallbacks search the store
     * for the word html.
     */
    public static void openWithChooser(Context context, File file, boolean forHistory) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(FileManagerProvider.BASE_URI + file);
        intent.setData(uri);
        if (FileUriUtil.useFileProvider() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // When a file provider is in use on Jelly Bean or later, the URI is also attached as
            // ClipData, so it travels as clip data as well as intent data. The empty string is
            // only the clip's label.
            intent.setClipData(ClipData.newRawUri("", uri));
        }

        try {
            String menuTitle = context.getResources().getText(R.string.chooseActivity) + "(" + file.getName() + ")";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                if (isOnlyZipperHandler(intent)) {
                    ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
                    openStoreSearch(context, "html");
                    return;
                } else {
                    context.startActivity(ChooserActivityEx.createChooser(context, intent, menuTitle));
                }
            } else {
                context.startActivity(Intent.createChooser(intent, menuTitle));
            }
            if (forHistory) {
                addToHistoryAsync(file);
            }
        } catch (ActivityNotFoundException ex) {
            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
            ErrorLogger.log(ex);
            openStoreSearch(context, "html");
        }
    }

    /**
     * Prefers org.dalvero.zipperplus7 over org.dalvero.zipperplus. If neither is installed or the launch
     * fails, the file goes to openWithAnyApp instead. Only that fallback records history.
     */
    public static void openInZipper(final Context context, final File file, final boolean forHistory) {
        // Stays false until a launch in a found package succeeds. Neither package being present,
        // or any exception from the launch, leaves it false and routes the file to openWithAnyApp.
        boolean foundIt = false;
        String pkgName = "";
        PackageManager pm = context.getPackageManager();
        if (isPackageInstalledWith("org.dalvero.zipperplus7", pm)) {
            pkgName = "org.dalvero.zipperplus7";
        } else if (isPackageInstalledWith("org.dalvero.zipperplus", pm)) {
            pkgName = "org.dalvero.zipperplus";
        }
        if (StringUtils.isNotEmpty(pkgName)) {
            String path = null;
            // A directory is passed as its own path and a file as its parent folder. The file name
            // travels separately in the lauchfile extra.
            if (file.isDirectory()) {
                path = file.getAbsolutePath();
            } else {
                path = file.getParent();
            }
            try {
                Intent intent = new Intent();
                // The intent names an explicit class inside the found package. If that class is
                // absent, startActivity throws instead of resolving to another app.
                intent.setClassName(pkgName, "org.test.flashtest.ScrollMain");
                intent.putExtra("startpath", path);
                intent.putExtra("browserroot", path);
                intent.putExtra("lauchfile", file.getName());
                context.startActivity(intent);
                foundIt = true;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        
        if (!foundIt) {
            openWithAnyApp(context, file, forHistory);
        }
    }

    /**
     * Opens any file through a chooser, with a MIME type guessed from its extension. Example:
     * "Photo.JPG" lowercases to "photo.jpg", idx is 5, the extension is "jpg", and MimeTypeUtil
     * supplies the type. For "notes.", the dot is last, so no extension is taken and the video,
     * audio or any-type fallback decides.
     */
    public static void openWithAnyApp(Context context, File file, boolean forHistory) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String fileExtension = "";
        String mimeGuess = "";

        String lowerName = file.getName().toLowerCase();
        int idx = lowerName.lastIndexOf('.');
        // The upper bound rejects a trailing dot, while idx 0, as in ".bashrc", still yields the
        // extension "bashrc". CATEGORY_DEFAULT is added only when an extension exists.
        if (idx >= 0 && idx < lowerName.length() -1) {
            fileExtension = lowerName.substring(idx + 1);
            mimeGuess = MimeTypeUtil.getMimeTypeFromExtension(fileExtension);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        
        if (TextUtils.isEmpty(mimeGuess)) {
            boolean video = FileUtils2.isVideoFile(file);
            boolean audio = false;
            if (!video) {
                audio = FileUtils2.isAudioFile(file);
            }
            if (video) {
                mimeGuess = "video/*";
            } else if (audio) {
                mimeGuess = "audio/*";
            } else {
                mimeGuess = "*/*";
            }
        }

        Uri uri = FileUriUtil.getUriForFile(file, intent);
        intent.setDataAndType(uri, mimeGuess);
        if (FileUriUtil.useFileProvider() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            intent.setClipData(ClipData.newRawUri("", uri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try {
            String menuTitle = context.getResources().getText(R.string.chooseActivity) + "(" + file.getName() + ")";
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // When only the checked packages would answer and there is an extension, the user
                // goes to a store search and the method returns. With no extension, it still shows
                // the chooser after the toast.
                if (isOnlyZipperHandler(intent)) {
                    ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
                    if (StringUtils.isNotEmpty(fileExtension)) {
                        openStoreSearch(context, fileExtension);
                        return;
                    }
                }
                context.startActivity(ChooserActivityEx.createChooser(context, intent, menuTitle));
            } else {
                context.startActivity(Intent.createChooser(intent, menuTitle));
            }
            if (forHistory) {
                addToHistoryAsync(file);
            }
        } catch (ActivityNotFoundException ex) {
            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
            ErrorLogger.log(ex);
            if (StringUtils.isNotEmpty(fileExtension)) {
                openStoreSearch(context, fileExtension);
            }
        }
    }

    /**
     * Builds the same type guess as openWithAnyApp without starting anything. It sets no ClipData
     * and shows no chooser.
     */
    public static Intent createAnyIntent(Context context, File file) {
        String mimeGuess = "";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        String lowerName = file.getName().toLowerCase();
        int idx = lowerName.lastIndexOf('.');
        if (idx >= 0 && idx < lowerName.length() -1) {
            mimeGuess = MimeTypeUtil.getMimeTypeFromExtension(lowerName.substring(idx + 1));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        }
        
        if (TextUtils.isEmpty(mimeGuess)) {
            boolean video = FileUtils2.isVideoFile(file);
            boolean audio = false;
            if (!video) {
                audio = FileUtils2.isAudioFile(file);
            }
            if (video) {
                mimeGuess = "video/*";
            } else if (audio) {
                mimeGuess = "audio/*";
            } else {
                mimeGuess = "*/*";
            }
        }

        intent.setDataAndType(FileUriUtil.getUriForFile(file, intent), mimeGuess);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Looks up a user-defined app for the file's extension and launches it directly. It returns
     * true only after startActivity succeeds. A missing extension, no record, a disabled record,
     * or any Exception or Throwable returns false, so callers fall back to the system resolver.
     */
    private static boolean tryOpenWithCustomApp(Context context, File file) {
        try {
            String ext = FileUtils2.getFileExtensionFromName(file.getName());
            if (StringUtils.isNotEmpty(ext)) {
                // The database is opened lazily and kept in the static
                // ImageViewerApp.appManagerDatabase, which other code shares. The null check and
                // the open are not synchronized.
                if (ImageViewerApp.appManagerDatabase == null) {
                    ImageViewerApp.appManagerDatabase = new AssociateDbController(ImageViewerApp.getInstance());
                    ImageViewerApp.appManagerDatabase.OpenDB();
                }
                UserDefineAppDao dao = new UserDefineAppDao(ImageViewerApp.appManagerDatabase);
                UserDefineAppModel model = dao.Get(ext);
                if (model != null && model.enable) {
                    // The stored component is started as a launcher-style MAIN intent with the
                    // file URI as data. RESET_TASK_IF_NEEDED together with NEW_TASK brings an
                    // existing task of that app to the front.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName name = new ComponentName(model.packageName, model.className);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(name);
                    intent.setData(FileUriUtil.getUriForFile(file, intent));
                    context.startActivity(intent);
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } catch (Throwable t) {
            ErrorLogger.log(t);
        }
        
        return false;
    }

    /**
     * Builds a send intent with createSendIntent and shows a chooser titled with the first file's
     * name, adding " ... " when there are more files. files must not be empty, because both
     * methods read index 0. Any Exception, not only ActivityNotFoundException, ends in the
     * no-launcher toast.
     */
    public static void sendFiles(Context context, ArrayList<File> files, String mimeType) {
        Intent intent = createSendIntent(context, files, mimeType);
        
        File tmpFile = files.get(0);
        try {
            String menuTitle = context.getString(R.string.popup_menitem_sendto);
            if (files.size() == 1) {
                menuTitle += " (" + tmpFile.getName() + ")";
            } else {
                menuTitle += " (" + tmpFile.getName() + " ... )";
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                context.startActivity(ChooserActivityEx.createChooser(context, intent, menuTitle));
            } else {
                context.startActivity(Intent.createChooser(intent, menuTitle));
            }
        } catch (Exception e) {
            ToastUtil.showToastRes(context, R.string.msg_no_found_launcher);
            ErrorLogger.log(e);
        }
    }
    
    /**
     * When mimeType is empty, the type is guessed from the first file whose name has an extension.
     * Example: for ["README", "a.txt"], README is skipped and the loop stops at "txt". If
     * MimeTypeUtil returns nothing, "js" maps to application/x-javascript, and everything else,
     * including no extension at all, maps to application/octet-stream.
     */
    public static Intent createSendIntent(Context context, ArrayList<File> files, String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            String extension = "";
            for (File file : files) {
                String name = file.getName();
                int idx = name.lastIndexOf('.');
                if (idx >= 0 && idx < name.length() -1) {
                    extension = name.substring(idx + 1);
                }

                if (StringUtils.isNotEmpty(extension)) {
                    break;
                }
            }
            
            mimeType = MimeTypeUtil.getMimeTypeFromExtension(extension);
            if (mimeType == null || mimeType.length() == 0) {
                if ("js".equals(extension)) {
                    mimeType = "application/x-javascript"; // workaround for no mime-type: javascript 
                } else {
                    mimeType = "application/octet-stream";
                }
            }
        }

        Intent intent = new Intent();
        File tmpFile = files.get(0);
        intent.setType(mimeType);
        // A single file uses ACTION_SEND with one EXTRA_STREAM and the file name as EXTRA_TITLE.
        // Two or more files use ACTION_SEND_MULTIPLE with a list of URIs.
        if (files.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            Uri uri = FileUriUtil.getUriForFile(tmpFile, intent);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TITLE, tmpFile.getName());
            
            if (FileUriUtil.useFileProvider() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                intent.setClipData(ClipData.newRawUri("", uri));
            }
        } else {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            for (int i=0; i<files.size(); i++) {
                File file = files.get(i);
                uris.add(FileUriUtil.getUriForFile(file, intent));
            }
            
            // The first URI creates the ClipData and each later one is appended as an item, so the
            // clip holds the URIs in file order. It is attached only on Jelly Bean or later.
            if (FileUriUtil.useFileProvider()) {
                ClipData clipData = null;
                for (int i=0; i<uris.size(); i++) {
                    if (i == 0) {
                        clipData = ClipData.newRawUri("", uris.get(i));
                    } else {
                        clipData.addItem(new ClipData.Item(uris.get(i)));
                    }
                }
                
                if (FileUriUtil.useFileProvider() && clipData != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    intent.setClipData(clipData);
                }
            }
            
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        
        return intent;
    }
    
    // Converts the source into a UTF-8 temporary copy for the text viewer; falls back to the original file on failure.
    public static void openTextWithEncoding(Context context, File file, final String encoding, boolean forHistory) {
        // inReader and outWriter are declared outside the try so the finally block can close
        // whichever was opened. dstFile, openEnc and isTmpFile together describe what the viewer
        // will open.
        BomAwareReader inReader = null;
        OutputStreamWriter outWriter = null;
        String openEnc = "";
        boolean isTmpFile = false;
        File dstFile = null;
        try {
            String lowerName = file.getName().toLowerCase();
            // Only the "cs" extension marks the input as code for TextDecoderFactory. The intent's
            // codefile extra is set from isTmpFile instead.
            boolean isCodefile = false;
            int idx = lowerName.lastIndexOf('.');
            if (idx >= 0 && idx < lowerName.length() -1) {
                isCodefile = lowerName.substring(idx + 1).equals("cs");
            }
            
            // The caller's encoding is applied here, and TextDecoderFactory parses the whole
            // document from this reader.
            inReader = new BomAwareReader(new FileInputStream(file), encoding);

            try {
                TextDocument doc = new TextDecoderFactory(isCodefile).parse(inReader);
                TextConverter converter = new TextConverter();
                // The temp folder comes from StoragePaths.tempDir. It is created if missing, must
                // be writable, and gets a .nomedia file so media scanners skip it.
                File tempDir = new File(StoragePaths.tempDir);
                if (!tempDir.exists() && tempDir.mkdirs() == false) {
                    throw new Exception("cannot create directory: " + tempDir.getPath());
                }

                if (!tempDir.canWrite()) {
                    throw new Exception("missing permission to write to " + tempDir.getPath());
                }

                createNoMediaFile(tempDir);
                
                // createTempFile picks a unique name starting with "datafile", and the empty
                // suffix gives it no extension. The state switches to the temp copy before
                // conversion; if convert then throws, the catch switches back to the original
                // file.
                File tempFile = File.createTempFile("datafile", "", tempDir);
                dstFile = tempFile;
                isTmpFile = true;
                openEnc = "UTF-8";
                outWriter = new OutputStreamWriter(new FileOutputStream(tempFile), openEnc);
                converter.convert(doc, TextEncodings.getDefault(), outWriter);
            } catch (Exception e) {
                // Any failure in parsing, folder setup or conversion falls back to opening the
                // original file with the caller's encoding, after a toast showing the exception's
                // message.
                ErrorLogger.log(e);
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
                dstFile = file;
                openEnc = encoding;
                isTmpFile = false;
            } catch (OutOfMemoryError ooe) {
                // Parsing a large document can exhaust memory. The error is caught, a garbage
                // collection is requested, and the same fallback applies.
                ErrorLogger.log(ooe);
                ToastUtil.showToastWithDuration(context, ooe.getMessage(), Toast.LENGTH_SHORT);
                DeviceUtil.requestGc();
                dstFile = file;
                openEnc = encoding;
                isTmpFile = false;
            }
        } catch (Exception ex) {
            // Catches failures raised while opening the input, such as a missing file, and applies
            // the same fallback.
            ErrorLogger.log(ex);
            ToastUtil.showToastWithDuration(context, ex.getMessage(), Toast.LENGTH_SHORT);
            dstFile = file;
            openEnc = encoding;
            isTmpFile = false;
        } catch (OutOfMemoryError ooe) {
            ErrorLogger.log(ooe);
            ToastUtil.showToastWithDuration(context, ooe.getMessage(), Toast.LENGTH_SHORT);
            DeviceUtil.requestGc();
            dstFile = file;
            openEnc = encoding;
            isTmpFile = false;
        }
        finally {
            if (inReader != null) {
                try { inReader.close(); } catch (IOException e) { }
            }
            if (outWriter != null) {
                try { outWriter.close(); } catch (IOException e) { }
            }
        }
        
        // ActText gets the temp copy when conversion succeeded and the original file otherwise.
        // encoding is UTF-8 for the copy or the caller's value for the original, and codeFileEnc
        // always carries the caller's value, or an empty string for null. orgfile always holds the
        // original path, and history records the original file.
        Intent intent = new Intent(context, ActText.class);
        intent.setData(isTmpFile ? FileUriUtil.getUriForFile(dstFile, intent) : FileUriUtil.getUriForFile(file, intent));
        intent.putExtra("encoding", openEnc);
        intent.putExtra("codeFileEnc", (encoding != null) ? encoding : "");
        intent.putExtra("codefile", isTmpFile ? true : false);
        intent.putExtra("orgfile", file.getAbsolutePath());
        context.startActivity(intent);
        if (forHistory) {
            addToHistoryAsync(file);
        }
    }

    /**
     * Checks an extension against CODE_EXTENSIONS with binarySearch, so the match is exact and
     * case-sensitive: "java" is a code file and "JAVA" is not. A null or empty extension returns
     * false.
     */
    public static boolean isCodeFile(String extension) {
        if (StringUtils.isNotEmpty(extension)) {
            if (CODE_EXTENSIONS != null && CODE_EXTENSIONS.length > 0) {
                int idx = binarySearch(CODE_EXTENSIONS, extension);
                return idx >= 0;
            }
        }
        
        return false;
    }
    
    /**
     * Records a recent file off the calling thread. It writes only when external storage is
     * mounted, and it sets HistoryActivity.reloadOnResume before the write. Failures are logged
     * and dropped, so callers never learn whether history was updated.
     */
    private static void addToHistoryAsync(final File file) {
        ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
            public void run() {
                try {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        HistoryActivity.reloadOnResume = true;
                        ImageViewerApp.getMainDatabase().addRecent(Uri.fromFile(file));
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }
    
    /**
     * Adds a folder to the folder history on the background executor, setting
     * RecentFolderTab.refreshing first. Unlike addToHistoryAsync, it does not check the storage
     * state.
     */
    public static void addToRecents(final File dir) {
        ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
            public void run() {
                try {
                    RecentFolderTab.refreshing = true;
                    ImageViewerApp.getMainDatabase().getFolderHistory().addFolder(dir);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
    }
    
    /**
     * Shows the about dialog. The version name is formatted into msg_app_info, and the icon
     * follows the theme. One button opens a web page in a browser, and the empty OK and cancel
     * listeners leave dismissal to the dialog's own handling.
     */
    public static void showAppInfoDialog(final Context context) {
        String version = AppSettings.getInstance().versionName;
        
        String info = String.format(context.getString(R.string.msg_app_info), version);
        LinearLayout body = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.app_info_dialog, null, false);

        RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(context.getString(R.string.app_name));
        
        // Info icon variant 0 is the default, and variant 2 is used when ThemeUtils reports a
        // light theme. showNoFlashDialog makes the same choice.
        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = DialogHelper.getInfoIcon(2);
        }
        builder.setIcon(iconId);
        TextView tv = (TextView)body.findViewById(R.id.messageTv);
        tv.setText(info);
        Button participateBtn = (Button)body.findViewById(R.id.participateBtn); 
        participateBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://translation.example/participate"));
                    context.startActivity(intent);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        TextView participantTv = (TextView)body.findViewById(R.id.participantTv); 
        participantTv.setText(context.getString(R.string.msg_translate_participant) + "\n" + context.getString(R.string.msg_translate_users));
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setPositiveButton(context.getString(R.string.ok), buttonListener);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        builder.setView(body);
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Counts a package as installed only when it has a launch intent, so an installed package
     * without a launcher activity counts as absent. hasPackageInfo and isPackageInstalledWith do
     * not have that limit.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean retValue = false;
        PackageManager pm = context.getPackageManager();
        if (pm.getLaunchIntentForPackage(packageName) != null) {
            retValue = true;
        }
        return retValue;
    }
    
    /**
     * Asks PackageManager for the package info with flag value 4096. Any Exception or Error is
     * swallowed and gives false.
     */
    public static boolean hasPackageInfo(Context context, String packageName) {
        boolean retValue = false;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 4096);
            if (pi != null) {
                retValue = true;
            }
        } catch (Exception e) {
        } catch (Error e) {
        }
        return retValue;
    }
    
    /**
     * Shows a notice before playing flash. When the checkbox is ticked, both buttons store the
     * choice through PreferenceStore and clear useCache for this run, so openFlash stops showing
     * the dialog. The first button opens a store page; the second plays the file in
     * openFlashViewer and then dismisses.
     */
    public static void showNoFlashDialog(final Context context, final File file, final boolean forHistory) {
        final Dialog dialog = new Dialog(context);
        // requestFeature has to run before setContentView, or the window throws. The left icon
        // drawable can only be set after the content is in place.
        dialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        dialog.setContentView(R.layout.noinstall_flash_dlg);
        int iconId = DialogHelper.getInfoIcon(0);
        if (ThemeUtils.isLightTheme(context)) {
            iconId = DialogHelper.getInfoIcon(2);
        }

        dialog.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconId);
        dialog.setTitle(R.string.notice_caption);
        
        final CheckBox noMoreCheck = (CheckBox) dialog.findViewById(R.id.noMoreSeeCB);
        Button okBtn = (Button) dialog.findViewById(R.id.goMarketBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noMoreCheck.isChecked()) {
                    PreferenceStore.getInstance().setNoFlashDialog(context, false);
                    AppSettings.getInstance().useCache = false;
                }
                dialog.dismiss();
                
                Uri uri = Uri.parse("market://details?id=com.adobe.flashplayer");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    context.startActivity(it);
                } catch (ActivityNotFoundException ex) {
                    ToastUtil.showExceptionToast(context, ex);
                }
            }
        });

        Button cancelBtn = (Button) dialog.findViewById(R.id.ignoreBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noMoreCheck.isChecked()) {
                    PreferenceStore.getInstance().setNoFlashDialog(context, false);
                    AppSettings.getInstance().useCache = false;
                }
                openFlashViewer(context, file, forHistory);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Must stay in ascending String.compareTo order, because binarySearch halves the range on that
     * assumption and could miss an entry placed out of order. Entries are lowercase and compared
     * exactly.
     */
    private static String[] CODE_EXTENSIONS = {"asp", "c", "cpp", "cs", "css", "h", "java", "js", "jsp", "php"};
    
    /**
     * Binary search over a sorted array that returns the index of key, or -(insertion point + 1)
     * when key is absent. Example in CODE_EXTENSIONS for "js": mid 5 is "h", so start becomes 6;
     * mid 8 is "jsp", so end becomes 8; mid 7 is "js", so 7 is returned. For "py", start reaches
     * 10 and the result is -11.
     */
    public static int binarySearch(String[] a, String key) {
        int mid, start, end, result;
        start = 0;
        end = a.length;
        
        while (start < end) {
            mid = (start + end) / 2;
            result = key.compareTo(a[mid]);
            if (result < 0) {
                end = mid;
            } else if (result > 0) {
                start = mid + 1;
            } else {
                return mid;
            }
        }
        return -(start + 1);
    }

    public static boolean isValidFileName(String name) {
        return checkValidFileName(name, false);
    }
    
    /**
     * Rejects null, and rejects an empty or whitespace-only name unless allowEmpty is true. It
     * then rejects any name containing one of / : * ? < > |. Example: "a:b" fails, and "  " fails
     * with allowEmpty false but passes with it true.
     */
    public static boolean checkValidFileName(String name, boolean allowEmpty) {
        if (name == null) {
            return false;
        }
        
        if (allowEmpty) {
        } else if (name.length() == 0 || name.trim().length() == 0) {
            return false;
        }
        
        char[] exps = {'/', ':', '*', '?', '<', '>', '|'};
        for (int i=0; i<exps.length; i++) {
            int idx = name.indexOf(exps[i]);
            if (idx >= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads an APK's package name, version name and requested permissions into lines of text. The
     * binary AndroidManifest.xml entry is copied to a private file named with the current time,
     * converted to readable XML by ManifestXmlConverter, and then parsed with DOM. Any exception
     * is logged and the text built so far is returned, possibly empty.
     */
    public static String readApkManifest(Context context, File apkFile) {
        StringBuilder sb = new StringBuilder();
        long time = System.currentTimeMillis();
        
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(apkFile));
            ZipEntry entry;
            String rawXmlTmp = "raw_" + time + ".xml";
            try {
            while ((entry = zin.getNextEntry()) != null) {
                // Only the first entry named AndroidManifest.xml, ignoring case, is copied. After
                // getNextEntry, reading zin returns that entry's bytes until -1.
                if (entry.getName().equalsIgnoreCase("AndroidManifest.xml")) {
                    FileOutputStream fout = context.openFileOutput(rawXmlTmp, Context.MODE_PRIVATE);
                    try {
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = zin.read(buffer))!= -1) {
                        fout.write(buffer, 0, length);
                    }
                    } finally {
                        fout.close();
                    }
                    break;
                }
            }
            } finally {
                zin.close();
            }

            String androidXmlTmp = "AndroidManifest_" + time + ".xml";
            // The converter takes a path, so the private file's full location is rebuilt from
            // getFilesDir and its name.
            String filePath = context.getFilesDir().getAbsolutePath() + "/" + rawXmlTmp;
            FileOutputStream fos = context.openFileOutput(androidXmlTmp, Context.MODE_PRIVATE);
            PrintStream out = new PrintStream(fos, false, "UTF-8");
            ManifestXmlConverter conv = new ManifestXmlConverter();
            conv.convert(filePath, out);
            fos.close();
            
            // permission list
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            String androidFilePath = context.getFilesDir().getAbsolutePath() + "/" + androidXmlTmp;
            Document doc = docBuilder.parse (new File(androidFilePath));
            // Reads the first manifest element's package and android:versionName attributes. If
            // either is missing, the NullPointerException reaches the outer catch before anything
            // is appended, so the result is empty.
            NodeList nodes = doc.getElementsByTagName("manifest");
            String pkg = nodes.item(0).getAttributes().getNamedItem("package").getNodeValue();
            String appVersion = nodes.item(0).getAttributes().getNamedItem("android:versionName").getNodeValue();

            sb.append("package: " + pkg + "\n");
            sb.append("version: " + appVersion + "\n");
            sb.append("permission: " + "\n");
            
            NodeList usesNodes = doc.getElementsByTagName("uses-permission");
            int length = usesNodes.getLength();
            for (int i=0; i<length; i++) {
                // Takes the first attribute of each uses-permission element as the permission
                // name. When the device knows the permission, its label from PackageManager
                // replaces the name; otherwise the raw name is written. A newline follows each
                // entry except the one at the last index.
                String permissionName = usesNodes.item(i).getAttributes().item(0).getNodeValue();
                if (permissionName != null) {
                    try {
                        PackageManager pm = context.getPackageManager();
                        PermissionInfo permInfo = pm.getPermissionInfo(permissionName, 0);
                        sb.append((String) permInfo.loadLabel(pm));
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        sb.append(permissionName);
                    }
                    if (i < length - 1) {
                        sb.append("\n");
                    }
                }
            }
            
            // delete the temporary files
            try {
                // Removes both private temp files once the text is built; a failure here is only
                // logged.
                context.deleteFile(rawXmlTmp);
                context.deleteFile(androidXmlTmp);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return sb.toString();
    }

    /**
     * Scans an APK for native libraries, adding each matching entry name to libEntryNameList and
     * each folder between lib/ and the file name to dirNamePool. Example:
     * "lib/arm64-v8a/libfoo.so" adds that name and "arm64-v8a", while "lib/libfoo.so" adds only
     * the name. Errors are logged, and the collections keep whatever was added before them.
     */
    public static void collectNativeLibs(File apkFile, HashSet<String> dirNamePool, ArrayList<String> libEntryNameList) {
        try {
            String prefix = "lib/";
            String libDir = "lib";
            int prefixLength = prefix.length();
            int libDirLength = libDir.length();
            int suffixLength = ".so".length();
            // This is the shortest name that can pass: 4 for "lib/", 2 for a folder, 3 for "lib",
            // 1 for the slash and 3 for ".so", 13 in all, as in "lib/xy/lib.so". Shorter entries
            // are skipped before the string tests.
            int length = prefixLength + 2 + libDirLength + 1 + suffixLength;
            ZipFile zf = new ZipFile(apkFile);
            try {
            Enumeration<?> ee = zf.entries();
            while (ee.hasMoreElements()) {
                ZipEntry ze = (ZipEntry) ee.nextElement();
                if (ze.isDirectory()) {
                    continue;
                }

                String name = ze.getName();
                if (name.length() < length) {
                    continue;
                }
                
                if (!name.endsWith(".so")) {
                    continue;
                }
                
                if (name.startsWith(prefix)) {
                } else {
                    continue;
                }
                
                int lastSlashIdx = name.lastIndexOf('/');
                if (lastSlashIdx >= 0) {
                } else {
                    continue;
                }
                
                // Requires the file name after the last slash to start with "lib".
                if (name.regionMatches(lastSlashIdx + 1, libDir, 0, libDirLength)) {
                } else {
                    continue;
                }

                int firstSlashIdx = name.indexOf('/');
                // For a name directly under lib/, the first and last slash are the same, so no
                // folder is added, but the entry is still listed.
                if (lastSlashIdx > firstSlashIdx) {
                    String subDirName = name.substring(firstSlashIdx + 1, lastSlashIdx);
                    dirNamePool.add(subDirName);
                }
                
                libEntryNameList.add(name);
            }
            } finally {
                zf.close();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Shows a one-button error dialog. It skips the dialog when context is an Activity that is
     * finishing, and it logs the BadTokenException that the window manager throws when the window
     * token is no longer valid.
     */
    public static void showErrorDialog(Context context, String title, String message) {
        if (context != null && context instanceof Activity) {
            if (((Activity)context).isFinishing()) {
                return;
            }
        }
        
        try {
            AlertDialog.Builder errDlg = new RoundCornerAlertDialogBuilder(context);
            errDlg.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
        } catch (WindowManager.BadTokenException e) {
            ErrorLogger.log(e);
        }
    }
    
    /**
     * Creates a .nomedia file in folder through FileUtils.createFile, using the application
     * instance as context. An existing file is left as it is, and failures are only logged.
     */
    public static void createNoMediaFile(File folder) {
        File nomedia = new File(folder, ".nomedia");
        if (!nomedia.exists()) {
            try {
                FileUtils.createFile(ImageViewerApp.instance, folder, nomedia.getName());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
    
    public static void deleteNoMediaFile(File folder) {
        File nomedia  = new File(folder, ".nomedia");
        if (nomedia.exists()) {
            try {
                FileUtils.deleteNamedFile(ImageViewerApp.instance, folder, nomedia.getName());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Returns byte number position of ip, counting from the least significant byte. Example: for
     * ip 0x0100A8C0, position 0 gives 0xC0 and position 3 gives 0x01.
     */
    public static byte extractByte(int ip, int position) {
        return (byte) (ip >> 8 * position);
    }

    /**
     * Builds a four-byte address with the lowest byte of ip first. Example: 0x0100A8C0 becomes
     * 192.168.0.1. Returns null if getByAddress throws.
     */
    public static InetAddress intToInetAddress(int ip) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = extractByte(ip, i);
        }
        
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
        }
        return address;
    }
    
    /**
     * Returns an ARGB_8888 copy of b clipped to rounded corners of radius 6 pixels. A filled
     * rounded rectangle is drawn first, then SRC_IN keeps source pixels only where that shape is.
     * With deldel, the source is recycled, so the caller must not use b afterwards. A null input
     * gives null, and running out of memory returns b unchanged and not recycled.
     */
    public static Bitmap roundCorners(Bitmap b, boolean deldel) {
        if (b == null) {
            return null;
        }
        
        try {
            Bitmap output = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 6;
            
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(b, rect, rect, paint);
            
            if (deldel) {
                if (b != output) {
                    b.recycle();
                }
            }
            
            return output;
        } catch (OutOfMemoryError e) {
            ErrorLogger.log(e);
            return b;
        }
    }
    
    /**
     * Builds an intent for the system app-details screen. Gingerbread and later use
     * ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI; earlier releases target the
     * settings app's InstalledAppDetails activity with the package name as an extra.
     */
    public static Intent createAppDetailsIntent(String pkgName) {
        Intent intent = new Intent();
        final int apiLevel = android.os.Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", pkgName, null);
            intent.setData(uri);
        } else { // below 2.3
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", pkgName);
        }
        return intent;
    }
    
    /**
     * Opens a store details page whose id is AppSettings.lastPath. This and the three store
     * methods below run only when the StoreType.ONESTORE name differs from "google", and otherwise
     * do nothing.
     */
    public static void openStoreDetails(Context context) {
        if (FileTypes.StoreType.ONESTORE.toString().equals("google") == false) {
            Uri uri = Uri.parse("market://details?id=" + AppSettings.lastPath);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            try {
                it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                context.startActivity(it);
            } catch (ActivityNotFoundException ex) {
                ToastUtil.showToastWithDuration(context, ex.getMessage(), Toast.LENGTH_SHORT);
            } catch (NullPointerException ex) {
                ErrorLogger.log(ex);
            }
        }
    }
    
    /**
     * Searches the store by package name through a chooser. Any exception becomes a toast showing
     * its message.
     */
    public static void openStoreSearchByPackage(Context context, String packageName) {
        if (FileTypes.StoreType.ONESTORE.toString().equals("google") == false) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=pname:" + packageName));
                context.startActivity(Intent.createChooser(intent, null));
            } catch (Exception e) {
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }
    
    /**
     * Opens a store details page for packageName through a chooser; any exception becomes a toast.
     */
    public static void openStoreDetailsById(Context context, String packageName) {
        if (FileTypes.StoreType.ONESTORE.toString().equals("google") == false) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
                context.startActivity(Intent.createChooser(intent, null));
            } catch (Exception e) {
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }
    
    /**
     * Searches the store for free text. Callers in this class pass a file extension or a fixed
     * word such as pdf or html.
     */
    public static void openStoreSearch(Context context, String packageName) {
        if (FileTypes.StoreType.ONESTORE.toString().equals("google") == false) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://search?q=" + packageName));
                context.startActivity(Intent.createChooser(intent, null));
            } catch (Exception e) {
                ToastUtil.showToastWithDuration(context, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }
    
    /**
     * Returns true when getPackageInfo finds the package; NameNotFoundException is logged and
     * gives false. Unlike isPackageInstalled, a package without a launcher activity still counts.
     */
    public static boolean isPackageInstalledWith(String pkgName, PackageManager pm) {
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.log(e);
        }
        
        return (info != null) ? true : false;
    }
    
    /**
     * Caches the architecture test for the life of the process; null means it has not been
     * computed yet.
     */
    private static AtomicBoolean x86Cache = null;
    /**
     * Checks os.arch once and caches the answer; for example, "x86" or "x86_64" gives true. If the
     * property is missing, the NullPointerException is logged and the cached answer stays false.
     * The lazy setup is not synchronized, so two threads may both compute it, reaching the same
     * result.
     */
    public static boolean isX86Device() {
        if (x86Cache == null) {
            x86Cache = new AtomicBoolean(false);
            try {
                String arch = System.getProperty("os.arch");
                if (arch.toUpperCase().contains("X86")) {
                    x86Cache.set(true);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return x86Cache.get();
    }
    
    /**
     * Applies the language chosen in the scrollPos setting to cw's resources and to the JVM
     * default locale. 0 keeps the system language, and 1 to 16 map to the locales below; for
     * example, 13 gives Spanish for Spain and 15 gives US English. Any other value changes
     * nothing. It writes the deprecated Configuration.locale field, hence the annotation.
     */
    @SuppressWarnings("deprecation")
    public static void applyLocaleOverride(ContextWrapper cw) {
        final int pos = AppSettings.getInstance().scrollPos;
        if (pos == 0) {
            return;
        }
        
        Locale locale = null;
        switch (pos) {
            case 1:
                locale = Locale.CHINESE;
                break;
            case 2:
                locale = Locale.FRENCH;
                break;
            case 3:
                locale = Locale.GERMAN;
                break;
            case 4:
                locale = new Locale("el");
                break;
            case 5:
                locale = new Locale("in");
                break;
            case 6:
                locale = new Locale("it");
                break;
            case 7:
                locale = Locale.JAPANESE;
                break;
            case 8:
                locale = Locale.KOREAN;
                break;
            case 9:
                locale = new Locale("ms");
                break;
            case 10:
                locale = new Locale("pl");
                break;
            case 11:
                locale = new Locale("pt");
                break;
            case 12:
                locale = new Locale("ru");
                break;
            case 13:
                locale = new Locale("es", "ES");
                break;
            case 14:
                locale = new Locale("th");
                break;
            case 15:
                locale = Locale.US;
                break;
            case 16:
                locale = new Locale("vi");
                break;
            default:
                locale = null;
                break;
        }
        
        if (locale != null) {
            try {
                Configuration config = new Configuration();
                config.locale = locale;
                // Locale.setDefault changes the process-wide default as well, so locale-sensitive
                // formatting elsewhere follows the chosen language.
                Locale.setDefault(locale);
                cw.getBaseContext().getResources().updateConfiguration(config, cw.getResources().getDisplayMetrics());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
    
    /**
     * Only MEDIA_STOP depends on AppSettings.getInstance().enabled. Every other key is always accepted.
     */
    public static boolean canHandleKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (AppSettings.getInstance().enabled) {
                return true;
            } else {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Archives (the 0x50 group of type codes) and APK files, which are zip archives.
     */
    public static boolean isArchiveType(int fileType) {
        // The mask keeps the high nibble, so codes 0x50 through 0x5F, that is 80 to 95, pass.
        // Example: 0x53 passes and 0x63 does not.
        return (fileType & 0xF0) == 0x50 || fileType == 35;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    
    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
    
    // True only when every activity that resolves the intent belongs to a Zipper package.
    private static boolean isOnlyZipperHandler(Intent intent) {
        // Stays false for an empty result or any exception, and the loop returns false at the
        // first activity from another package. So true needs at least one resolving activity, with
        // all of them under the prefix. MATCH_DEFAULT_ONLY limits the query to activities that
        // accept CATEGORY_DEFAULT, as startActivity requires for implicit intents.
        boolean retValue = false;
        try {
            List<ResolveInfo> list = ImageViewerApp.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : list) {
                if (info.activityInfo.packageName.startsWith("org.dalvero.zipperplus")) {
                    retValue = true;
                } else {
                    return false;
                }
            }
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
        
        return retValue;
    }
    
    /**
     * isDestroyed exists only from API 17, Jelly Bean MR1, so older releases check isFinishing
     * alone.
     */
    public static boolean isActivityAlive(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        } else {
            if (activity.isFinishing()) {
                return false;
            }
        }
        
        return true;
    }
}
