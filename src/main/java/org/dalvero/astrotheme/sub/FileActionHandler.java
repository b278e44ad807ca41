/*
 * Routes a file the user opened in a list to the matching viewer or installer, based on an integer
 * file type. openEntry and openCachedEntry pass a type to handleAction, which does nothing once
 * the host fragment is gone and otherwise calls dispatchAction. dispatchAction tests exact codes
 * and the high nibble in a fixed order, then hands the file to FileIntentHelper. Code files
 * instead go through an EncodingCheckerTask, whose callback opens the text once an encoding is
 * found. The checkerTask field holds the one detection in flight, and starting a new detection
 * stops the old one.
 */
package org.dalvero.astrotheme.sub;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class FileActionHandler extends HostViewHolder {
    /**
     * The only encoding detection that may still report back. Each checkEncoding call replaces it,
     * and cancelEncodingCheck clears it.
     */
    private EncodingCheckerTask checkerTask;

    public FileActionHandler(AbstractFileListFragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView);
    }

    // 파일브라우저 안의 아이템 열기
    public void openEntry(File rootFolder, FileItem entry, File file, View anchorView, AbstractFileComparator sortOrder) {
        if (isHostActive()) {
            handleAction(entry.fileType, file, anchorView, sortOrder);
        }
    }

    // 미디어 브라우저에서 캐쉬아이템 열기
    public void openCachedEntry(File rootFolder, ImageItem entry, File file, View anchorView, AbstractFileComparator sortOrder) {
        if (isHostActive()) {
            // The cached image item's position field is passed on as the entry type that
            // dispatchAction compares.
            handleAction(entry.position, file, anchorView, sortOrder);
        }

    }

    public void handleAction(int entryType, File file, View anchorView, AbstractFileComparator sortOrder) {
        if (!isHostActive()) {
            return;
        }
        // A false result comes only from the split-volume case, and nothing further is done with
        // it here.
        if (!dispatchAction(entryType, file, anchorView, sortOrder)) {

        }
    }

    // the high nibble (0xf0) of the file type selects the main category
    private boolean dispatchAction(int fileAction, File file, View anchorView, AbstractFileComparator sortOrder) {
        // Every branch except the split-volume case leaves this true.
        boolean handled = true;
        BaseActivity act = getActivity2();
        // Order matters because exact codes share high nibbles with the masked tests. Only the
        // exact value 32 opens flash, so other codes whose high nibble is 32 reach either the 33,
        // 35 and 36 branches or the fallback.
        if (fileAction == 32) {
            // flash
            FileIntentHelper.openFlash(act, file, true);
        } else if ((fileAction & 0xf0) == 16) {
            // Image
            FileIntentHelper.openImageWithTransition(act, file, sortOrder , true,anchorView);
        } else if ((fileAction & 0xf0) == 48) {
            // mp3
            FileIntentHelper.openAudio(act, file, true);
        } else if ((fileAction & 0xf0) == 64) {
            // Video
            FileIntentHelper.openVideo(act, file, true);
        } else if ((fileAction & 0xf0) == 80 ||
                fileAction == 128) {
            // Compression file
            FileIntentHelper.openInZipper(act, file, false);
        } else if (fileAction == 96 ||  fileAction == 97){
            FileIntentHelper.openText(act, file, true);
        } else if ((fileAction & 0xf0) == 96) {
            // office
            FileIntentHelper.openOfficeDocument(act, file, fileAction, true);
        } else if (fileAction == 33) {
            // pdf
            FileIntentHelper.openPdf(act, file, true);
        } else if (fileAction == 35) {
            // apk
            boolean appInstalled = false;
            try {
                // touch screen filter enables, the touching to install package will have no response
                // (flag 0x1 marks a touch on an obscured window)
                if (act != null && act.getLastTouchEvent() != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                        && (act.getLastTouchEvent().getFlags() & 0x1) != 0) {
                    ToastUtil.showToastResWithDuration(act, R.string.msg_clicking_install_not_work_when_using_screenfilter, Toast.LENGTH_LONG);
                    appInstalled = true;
                }
            } catch (Exception ex) {
                // Any failure while reading the touch event falls back to launching the installer.
                ErrorLogger.log(ex);
                appInstalled = false;
            }
            if (!appInstalled) {
                FileIntentHelper.openApk(act, file, false);
            }
        } else if (fileAction == 36) {
            FileIntentHelper.openWithChooser(act, file, false);
        } else if (fileAction == 113) {
            handled = true;
            String name = file.getName();
            // Builds the second volume's name by replacing the last extension, e.g. movie.001
            // becomes movie.002. A name with no dot, or whose only dot is its first character,
            // skips this step.
            int lastDot = name.lastIndexOf('.');
            String volName = "";
            if (lastDot > 0) {
                volName = name.substring(0, lastDot) + ".002";
            }
            File vol2 = new File(file.getParentFile(), volName);
            // When this file and its .002 sibling both exist as regular files, nothing is opened
            // and false is returned. Otherwise the file goes to any app.
            if (file.exists() && file.isFile() &&
                    vol2.exists() && vol2.isFile()) {
                handled = false;
            } else {
                FileIntentHelper.openWithAnyApp(act, file, false);
            }
        } else {
            // Fallback for every other code. When showPreview is on, files with a code-file
            // extension open through encoding detection; all other files open with any app.
            String ext = FileUtils2.getFileExtension(file);
            boolean isTextFile = AppSettings.getInstance().showPreview && FileIntentHelper.isCodeFile(ext.toString());
            // choose
            if (isTextFile) {
                // 텍스트파일이면 인코딩을 알아내서 열기 시작
                cancelEncodingCheck();
                // cancelEncodingCheck has just stopped and cleared any earlier task, so
                // checkEncoding finds nothing left to stop.
                checkEncoding(file);
            } else {
                FileIntentHelper.openWithAnyApp(act, file, false);
            }
        }
        return handled;
    }

    /**
     * Stops any earlier detection, then starts an EncodingCheckerTask for the file whose callback
     * opens the text with the detected encoding. Nothing starts when the host is gone.
     */
    void checkEncoding(final File file) {
        if (checkerTask != null) {
            // stop running task
            checkerTask.stop();
        }
        if (!isHostActive()) {
            return;
        }
        checkerTask = new EncodingCheckerTask(getActivity2(), file, new TaskWithExtras() {
            @Override
            public void run(Object retObj) {
                // The task reports its result as an Object that is cast to String. A null or empty
                // result opens nothing.
                String encoding = (String) retObj;
                handleResult(encoding);
            }

            public void handleResult(String encoding) {
                // The host is checked again because the fragment may have gone away while
                // detection ran.
                if (StringUtils.isNotEmpty(encoding) && isHostActive()) {
                    FileIntentHelper.openTextWithEncoding(getActivity2(), file, encoding, true);
                }
            }
        });

        checkerTask.start();

    }

    /**
     * Also nulls the field, so a later checkEncoding call has nothing to stop.
     */
    private void cancelEncodingCheck() {
        if (checkerTask != null) {
            checkerTask.stop();
            checkerTask = null;
        }
    }
}
