/*
 * Wraps two native methods from the tinyJpeg shared library, which is loaded once when the class
 * is first initialized. If the load fails, a static flag is set, the error is logged and a toast
 * is posted to the UI thread. After that, both executeTask overloads return RESULT_ERROR without
 * calling the native methods, which would otherwise throw UnsatisfiedLinkError. With the library
 * loaded, they pass the native result through unchanged.
 */
package decorder.scapDec.tinyimg;

import android.text.TextUtils;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileIntentHelper;

public class TinyJpeg
{
    // Result Codes
    public static final int RESULT_ERROR = -1;
    /**
     * Only the static initializer writes this flag. Each executeTask reads it so that native
     * methods that were never bound are not called.
     */
    private static boolean gLoadLibFail = false;

    static
    {
        try
        {
            System.loadLibrary("tinyJpeg");
        }
        catch (UnsatisfiedLinkError e)
        {
            gLoadLibFail = true;
            ErrorLogger.logException(e);

            // The toast is posted through the UI handler because class initialization may run on
            // any thread, and Android toasts need the main looper.
            ImageViewerApp.instance.uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    try
                    {
                        String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_tinyjpeg_so);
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

    native public int execute(String p1, String p2, int p3);
    native public int execute2(String tag, String path, int qualityLevel, int maxSize);

    public int executeTask(String p1, String p2, int p3)
    {
        return !gLoadLibFail?execute(p1, p2, p3):RESULT_ERROR;
    }

    public int executeTask(int qualityLevel, String path, int maxSize)
    {
        // The native tag argument is always an empty string here. The parameters are also
        // reordered, with path moved ahead of qualityLevel.
        return !gLoadLibFail?execute2("", path, qualityLevel, maxSize):RESULT_ERROR;
    }

}
