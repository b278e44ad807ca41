/*
 * Loads a Typeface from a file path in the background and passes it to a callback. doInBackground
 * builds the typeface and records any exception message. onPostExecute delivers the result, which
 * may be null, shows the message as a toast, and then clears its references in a finally block, so
 * one instance serves one load. Context and callback are held through weak references, so the task
 * does not keep them from being collected.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.ref.WeakReference;

import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

@SuppressWarnings("rawtypes")
public class FontLoaderTask extends CommonTask {

    private WeakReference<Context> contextRef;
    private WeakReference<TaskWithExtras<Typeface>> callbackRef;
    private boolean cancelRequested = false;

    private String fontPath;
    private Typeface typeface;
    private String errorMessage;

    public FontLoaderTask(Context context, String fontPath, TaskWithExtras<Typeface> callback) {
        this.contextRef = new WeakReference<Context>(context);
        this.fontPath = fontPath;
        this.callbackRef = new WeakReference<TaskWithExtras<Typeface>>(callback);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        if (isAborted()) {
            return null;
        }
        try {
            // Without a live context the load is skipped, and typeface stays null.
            if (contextRef == null || contextRef.get() == null) {
                return null;
            }
            if (StringUtils.isNotEmpty(fontPath)) {
                typeface = Typeface.createFromFile(fontPath);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                errorMessage = e.getMessage();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        try {
            // If cancellation was requested before completion, neither the callback nor the toast
            // runs, but the finally block still clears the task's state.
            if (isAborted()) {
                return;
            }
            if (callbackRef != null && callbackRef.get() != null) {
                callbackRef.get().run(typeface);
            }
            if (StringUtils.isNotEmpty(errorMessage)) {
                ToastUtil.showToast(contextRef.get(), errorMessage);
            }
        } finally {
            cancelRequested = true;
            typeface = null;
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
            if (contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
        }
    }

    /**
     * Repeated calls issue only one cancel(false). onPostExecute also sets the flag, so a call
     * made after delivery does nothing.
     */
    public void cancelLoading() {
        if (!cancelRequested) {
            cancelRequested = true;
            cancel(false);
        }
    }

    private boolean isAborted() {
        return cancelRequested || isCancelled();
    }
}
