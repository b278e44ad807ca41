/*
 * Asks whether to share files as they are or to zip them first, with a message whose two inserted
 * phrases are styled. The positive button simply hands ctx to the caller's callback. The negative
 * button checks the size and free space, then zips a copy of the file list on a ZipTask thread.
 * Back on the UI handler, sendFile passes the archive to one fixed app package through a chooser.
 * isContextGone is checked before each stage, so a finishing activity stops the flow.
 */
package org.test.flashtest.browser.dialog.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;

public class KakaoShareDialog {

    /**
     * Returns at once if ctx is a finishing activity. The callback runs only from the plain-send
     * button.
     */
    public void share(final Context ctx, final ArrayList<File> files, final TaskWithExtras<Context> callback) {
        if (isContextGone(ctx)) return;
        boolean lightTheme = ThemeUtils.isLightTheme(ctx);

        // Copies the list so that later changes to the caller's list do not change what gets
        // zipped.
        final ArrayList<File> fileList = new ArrayList<File>(files);

        final String notSupportFileText = ctx.getString(R.string.kakao_send_not_support_file_type);
        final String maxSizeText = ctx.getString(R.string.kakao_send_senable_archive_max_size);
        String msg = String.format(ctx.getString(R.string.kakao_send_archive_exaplain), notSupportFileText, maxSizeText);
        // Spans cover the first occurrence of each inserted phrase in the formatted message. The
        // first phrase gets a theme color and an underline, and the second gets a theme color at
        // 15dp.
        int startPosition = msg.indexOf(notSupportFileText);
        int endPosition = startPosition + notSupportFileText.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(msg);
        if (lightTheme) {
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E0E0E0")), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.setSpan(new UnderlineSpan(), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        startPosition = msg.indexOf(maxSizeText);
        endPosition = startPosition + maxSizeText.length();
        builder.setSpan(new AbsoluteSizeSpan((int) DisplayUtil.dpToPx(ctx, 15f)), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (lightTheme) {
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#606060")), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.setSpan(new ForegroundColorSpan(Color.parseColor("#E0E0E0")), startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        AlertDialog.Builder b = new RoundCornerAlertDialogBuilder(ctx);
        b.setTitle(R.string.confirmation);
        b.setMessage(builder);
        b.setPositiveButton(R.string.kakao_send_just_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isContextGone(ctx)) return;

                callback.run(ctx);
            }
        });
        b.setNegativeButton(R.string.kakao_send_after_zip_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (isContextGone(ctx)) return;
                    // All archives go into one KakaoSend subfolder of the app's temp path, created
                    // on first use.
                    final File dstdir = new File(StoragePaths.tempDir + "/KakaoSend");
                    if (!dstdir.exists()) {
                        dstdir.mkdirs();
                    }
                    // An empty list ends here with no toast and no archive.
                    if (fileList.size() > 0) {
                        // The millisecond timestamp keeps archive names apart. Any leftover file
                        // with the same name is deleted first so zip4j starts a new archive.
                        final File zipFile = new File(dstdir, "kakao_send_" + System.currentTimeMillis() + ".zip");
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }
                        ArrayList<File> list = new ArrayList<File>();
                        long totalFileLen = 0;
                        for (File f : fileList) {
                            list.add(f);
                            totalFileLen += f.length();
                        }
                        // The limit is 300 * 1024 * 1024 = 314,572,800 bytes, compared against the
                        // summed uncompressed File.length of the entries.
                        if (totalFileLen > 300 * 1024 * 1024) { // 300MB
                            ToastUtil.showToastResWithDuration(ctx, R.string.kakao_send_error_over_max_size, Toast.LENGTH_SHORT);
                        } else if (zipFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) && Environment.getExternalStorageDirectory().getUsableSpace() < totalFileLen) {
                            ToastUtil.showToastResWithDuration(ctx, R.string.kakao_send_error_no_space_for_archive, Toast.LENGTH_SHORT);
                        } else {
                            ToastUtil.showToastResWithDuration(ctx, R.string.kakao_send_start_zip, Toast.LENGTH_SHORT);
                            final ArrayList<File> entries = list;
                            // Compression runs off the UI thread. Each failure is only logged.
                            new ZipTask(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        if (isContextGone(ctx)) return;
                                        ZipFile contentZipper = new ZipFile(zipFile.getAbsolutePath());
                                        ZipParameters param = new ZipParameters();
                                        // ZIP method 8 is deflate, used here at a mid-range level
                                        // of 5.
                                        param.setCompressionMethod(8);
                                        param.setCompressionLevel(5);
                                        contentZipper.addFiles(entries, param);
                                        // The archive is sent only if it exists and is non-empty.
                                        // Otherwise the flow ends silently after the start toast.
                                        if (zipFile.exists() && zipFile.length() > 0) {
                                            Runnable task = new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (isContextGone(ctx)) return;
                                                    try {
                                                        ToastUtil.showToastResWithDuration(ctx, R.string.kakao_send_completed_zip, Toast.LENGTH_SHORT);
                                                        sendFile(ctx, zipFile);
                                                    } catch (Exception e) {
                                                        ErrorLogger.log(e);
                                                    }
                                                }
                                            };
                                            // Toasts and startActivity are posted back to the main
                                            // thread through the app's UI handler.
                                            ImageViewerApp.getInstance().uiHandler.post(task);
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                }

                            }).start();
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        AlertDialog dlg = b.create();
        dlg.show();

        try {
            // Bold and underlined text marks the plain-send button. The negative button gets a zip
            // icon on its left. Both are styled after show, since the buttons exist only then.
            Button btnOk = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (btnOk != null) {
                btnOk.setTypeface(null, Typeface.BOLD);
                btnOk.setPaintFlags(btnOk.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        try {
            Button btnNegative = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (btnNegative != null) {
                btnNegative.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.zip_compressed_icon, null), null, null, null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Sends the zip as an application/zip stream. The URI comes from FileUriUtil.
     */
    private void sendFile(Context ctx, File f) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileUriUtil.getUriForFile(f, intent);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // When a file provider is used on API 16 and up, the URI is also attached as clip data
        // alongside EXTRA_STREAM.
        if (FileUriUtil.useFileProvider() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.setClipData(ClipData.newRawUri("", uri));
        }
        intent.putExtra(Intent.EXTRA_TITLE, f.getName());
        intent.setType("application/zip");
        // The intent is limited to one package, but the chooser is still shown around it.
        intent.setPackage("com.kakao.talk");
        ctx.startActivity(Intent.createChooser(intent, "공유"));
    }

    /**
     * Only an Activity can be gone. Any other Context always counts as usable.
     */
    private boolean isContextGone(Context ctx) {
        return ctx instanceof Activity ? ((Activity) ctx).isFinishing() : false;
    }

    /**
     * Plain thread that runs the given task once. A null task does nothing.
     */
    class ZipTask extends Thread {
        private Runnable task;
        ZipTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            if (task != null) {
                task.run();
            }
        }
    }
}
