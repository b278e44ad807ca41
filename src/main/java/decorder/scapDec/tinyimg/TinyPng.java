/*
 * Applies the same load-or-flag scheme to the tinyPng library. A failed load is logged, reported
 * by a toast on the UI thread and remembered in a static flag. Both executeTask overloads then
 * return false without touching the native methods, so false can mean either a missing library or
 * a native failure.
 */
package decorder.scapDec.tinyimg;

import android.text.TextUtils;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileIntentHelper;

public class TinyPng
{
    /**
     * Only the static initializer writes this flag, so its value stays fixed once class
     * initialization ends.
     */
    private static boolean gLoadLibFail = false;

    static
    {
        try
        {
            System.loadLibrary("tinyPng");
        }
        catch (UnsatisfiedLinkError e)
        {
            gLoadLibFail = true;
            ErrorLogger.logException(e);

            ImageViewerApp.instance.uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    try
                    {
                        String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_tinypng_so);
                        // On x86 devices a second message line is appended before the toast is
                        // shown.
                        if (FileIntentHelper.isX86Device())
                        {
                            msg += ("\n" + ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so));
                        }
                        ToastUtil.showToastWithDuration(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
                    }
                    catch (Exception toastEx)
                    {
                        ErrorLogger.logException(toastEx);
                    }
                }
            });
            new Exception(TextUtils.isEmpty(e.getMessage())?"":e.getMessage());
        }
    }

    native public boolean execute(String p1, String p2);
    native public boolean execute2(int qualityLevel, String path);

    public boolean executeTask(String p1, String p2)
    {
        return !gLoadLibFail?execute(p1, p2):false;
    }

    public boolean executeTask(int qualityLevel, String path)
    {
        return !gLoadLibFail?execute2(qualityLevel, path):false;
    }
}
