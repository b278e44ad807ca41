// Stand-in for the ToastCompat library (me.drakeet.support.toast), which is not served: a Toast
// that does not crash when its window token has gone (Android 7.1). Here it is a plain Toast whose
// show() swallows that failure.
package me.drakeet.support.toast;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ToastCompat extends Toast {
    private Toast base;

    public ToastCompat(Context context) {
        super(context);
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        ToastCompat toast = new ToastCompat(context);
        toast.base = Toast.makeText(context, text, duration);
        return toast;
    }

    public static ToastCompat makeText(Context context, int resId, int duration) {
        return makeText(context, context.getText(resId), duration);
    }

    @Override
    public void show() {
        try {
            if (base != null) {
                base.show();
            } else {
                super.show();
            }
        } catch (RuntimeException e) {
            Log.w("ToastCompat", "Toast could not be shown", e);
        }
    }
}
