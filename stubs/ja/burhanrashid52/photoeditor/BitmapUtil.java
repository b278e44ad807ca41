/*
 * Stand-in for the PhotoEditor library (ja.burhanrashid52.photoeditor), which no registry serves,
 * written from the photo editor's and the comic viewers' calls under the names those calls use.
 */
package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Pictures of views. */
public class BitmapUtil {

    /** What the view shows now, as a bitmap of its size; null for a view that has no size yet. */
    public static Bitmap createBitmapFromView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
