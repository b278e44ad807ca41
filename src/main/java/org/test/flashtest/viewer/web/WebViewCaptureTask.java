/*
 * Saves a PNG of a web view, either the part visible on screen or its whole content, into the
 * public Pictures/Screenshots folder, then passes the file to a callback. The constructor shows a
 * spinner dialog; onPreExecute draws the bitmap, doInBackground writes and recycles it, and
 * onPostExecute dismisses the dialog and reports the file. Context and web view are held weakly,
 * with one strong bitmap field keeping the capture alive until it is saved. When isStopped()
 * reports true the save and callback are skipped, but the bitmap is still freed and the dialog
 * still dismissed.
 */
package org.test.flashtest.viewer.web;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.dalvero.zippertools.R;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ProgressDialogs;

public class WebViewCaptureTask extends CommonTask2<Void, Void, Void> {
    /**
     * Set together with capturedBitmap and read back in doInBackground, where a null reference
     * means nothing was captured and nothing is saved.
     */
    private WeakReference<Bitmap> capturedBitmapRef;
    /** Keeps the captured bitmap reachable until doInBackground has saved it. */
    private Bitmap capturedBitmap;

    private WeakReference<Context> contextRef;
    private WeakReference<WebView> webViewRef;
    private boolean fullPageCapture;
    /**
     * Created once by the constructor; dismissProgress nulls it so a second dismiss does nothing.
     */
    private android.app.ProgressDialog progressDialog;

    private org.test.flashtest.sdcardcleaner.callback.ResultCallback<File> savedCallback;
    private File savedFile;
    /** Set when the task has ended, stopped or not. */
    private boolean done;

    public WebViewCaptureTask(Context context, WebView webView, boolean fullPageCapture, org.test.flashtest.sdcardcleaner.callback.ResultCallback<File> savedCallback) {
        this.contextRef = new WeakReference<>(context);
        this.webViewRef = new WeakReference<>(webView);
        this.fullPageCapture = fullPageCapture;
        this.savedCallback = savedCallback;

        // The spinner appears as soon as the task is built, before it is started.
        showProgress(context, context.getString(R.string.msg_wait_a_moment));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (!isStopped()) {
            Context context = contextRef.get();
            WebView webView = webViewRef.get();
            if (context != null && webView != null) {
                try {
                    Bitmap bmp = null;
                    // fullPageCapture picks between the whole page content and the area the web
                    // view shows on screen.
                    if (fullPageCapture) {
                        bmp = captureWebContent(webView);
                    } else {
                        bmp = captureWindow(context, webView);
                    }
                    if (bmp != null) {
                        capturedBitmapRef = new WeakReference<>(bmp);
                        capturedBitmap = bmp;
                    }
                } catch (Throwable t) {
                    Logger.log(t);
                }
            }
        }
    }

    @Override
    protected Void doInBackground(Void... args) {
        Bitmap bmp = capturedBitmapRef != null ? capturedBitmapRef.get() : null;
        if (bmp != null) {
            try {
                // Returning here still runs the finally block, so the bitmap is recycled even when
                // no file is written.
                if (isStopped()) {
                    return null;
                }
                File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File targetDir = new File(externalDir, "Screenshots");
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                // Named by local time to the second, in yyyyMMdd-HHmmss form.
                File file = new File(targetDir, DateFormat.format("yyyyMMdd-HHmmss", new Date()) + ".png");
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }

                // Only set after the stream is closed; any failure leaves it null, so no callback
                // follows.
                savedFile = file;
            } catch (Throwable t) {
                Logger.log(t);
            } finally {
                // Runs whether the save worked or not, freeing the pixels and dropping both
                // references to the bitmap.
                bmp.recycle();
                capturedBitmapRef.clear();
                capturedBitmap = null;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        try {
            // Dismissed before the stop check, so the spinner goes away even for a stopped task.
            dismissProgress();
            if (isStopped()) {
                return;
            }

            Context context = contextRef.get();
            WebView webView = webViewRef.get();
            // The callback only runs while the context and web view are still alive and the file
            // really exists; its own errors are logged, not thrown.
            if (context != null && webView != null && savedFile != null && savedFile.exists()) {
                try {
                    savedCallback.accept(savedFile);
                } catch (Throwable t) {
                    Logger.log(t);
                }
            }
        } finally {
            done = true;
        }
    }

    private void showProgress(Context context, String message) {
        try {
            // A second call leaves the existing dialog as it is; errors while creating or showing
            // it are only logged.
            if (progressDialog == null) {
                progressDialog = ProgressDialogs.createProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            progressDialog = null;
        }
    }

    private Bitmap captureWindow(Context context, WebView webView) {
        Bitmap bmp = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                bmp = captureRootView(context, webView);
            } else {
                bmp = captureRootView(context, webView);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return bmp;
    }

    // Crops the web view's visible area out of the window's drawing cache
    private Bitmap captureRootView(Context context, WebView webView) {
        Bitmap bmp = null;

        Rect bound = new Rect();
        webView.getGlobalVisibleRect(bound);
        // Sized to the visible rectangle; it is replaced by the cropped window snapshot below.
        bmp = Bitmap.createBitmap(bound.width(), bound.height(), Bitmap.Config.ARGB_8888);
        int[] loc = new int[2];
        webView.getLocationInWindow(loc);

        // context must be an Activity, since the snapshot comes from its window's decor view.
        Activity activity = (Activity)context;
        View screen = activity.getWindow().getDecorView().getRootView();
        // The drawing cache is switched on just long enough to copy it, and the copy stays usable
        // after the cache is turned off.
        screen.setDrawingCacheEnabled(true);
        Bitmap bmpWithStatusBar = Bitmap.createBitmap(screen.getDrawingCache());
        screen.setDrawingCacheEnabled(false);
        if (bmpWithStatusBar != null) {

            // Crop size is clamped to the window snapshot. Example: visible rect top 200 and
            // height 2000 on a 2160-pixel-tall snapshot gives cropHeight min(2000, 1960) = 1960.
            int cropWidth = Math.min(bound.width(), bmpWithStatusBar.getWidth() - bound.left);
            int cropHeight = Math.min(bound.height(), bmpWithStatusBar.getHeight() - bound.top);

            bmp = Bitmap.createBitmap(bmpWithStatusBar, bound.left, bound.top, cropWidth, cropHeight);
            // createBitmap can hand back the source itself when the crop covers all of it, so the
            // snapshot is only recycled when a separate bitmap came back.
            if (bmp != null && !bmpWithStatusBar.equals(bmp)) {
                bmpWithStatusBar.recycle();
            }
        }

        return bmp;
    }

    private Bitmap captureWebContent(WebView webView) {
        float scale = webView.getScale();
        int width = webView.getWidth();
        // Content height is scaled by the current zoom and rounded; e.g. content height 1500 at
        // scale 2.0 gives 3000.5, cast to 3000.
        int height = (int) (webView.getContentHeight() * scale + 0.5);
        // Laying the view out at full content height lets draw paint the whole page, not only the
        // on-screen part; the view keeps this size until it is laid out again.
        webView.layout(0, 0, width, height);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable bg = webView.getBackground();
        Canvas bmpCanvas = new Canvas(bmp);
        // The background drawable, or white when there is none, goes under the page so transparent
        // areas are filled.
        if (bg != null) {
            bg.draw(bmpCanvas);
        } else {
            bmpCanvas.drawColor(Color.WHITE);
        }
        webView.draw(bmpCanvas);
        return bmp;
    }

    /**
     * Lays the web view out at full content height as captureWebContent does, then runs action one
     * second later through the view's message queue.
     */
    public static void layoutThenRun(final WebView webView, final Runnable action) {
        float scale = webView.getScale();
        webView.layout(0, 0, webView.getWidth(), (int) (webView.getContentHeight() * scale + 0.5));
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                action.run();
            }
        }, 1000);
    }
}
