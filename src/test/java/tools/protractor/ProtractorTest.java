package tools.protractor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The protractor that the start page opens: the angle between handles that the user drags. */
@RunWith(RobolectricTestRunner.class)
public class ProtractorTest {

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void drawOnScreen(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void measuresTheAngleOfTheDraggedHandles() {
        ProtactorActivity protractor = FromStartPage.open(40, ProtactorActivity.class).get();
        ProtactorView view = protractor.findViewById(R.id.protactorView);
        TextView angle = protractor.findViewById(R.id.angleTv);
        drawOnScreen(view);
        // a second after the start, the mode is applied again and reports the angle that it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(angle.getText().toString(), angle.getText().toString().startsWith("45."));

        // A sits at the lower left of the middle, B 100 dp to its right and C 45° above B's
        // direction: C straight up from A makes a right angle
        float density = protractor.getResources().getDisplayMetrics().density;
        float ax = view.getWidth() / 2 - 50 * density;
        float ay = view.getHeight() / 2 + 50 * density;
        float cx = ax + (float) Math.cos(Math.PI / 4) * 100 * density;
        float cy = ay - (float) Math.sin(Math.PI / 4) * 100 * density;
        drag(view, cx, cy, ax, ay - 100 * density);
        assertEquals("90.00˚", angle.getText().toString());

        // two lines crossing: 200 by 100 dp diagonals, and the angle beside it
        protractor.findViewById(R.id.modeBtn).performClick();
        drawOnScreen(view);
        assertEquals("53.13˚ (126.87˚)", angle.getText().toString());
    }

    @Test
    public void showsTheCameraPhotoWhenTheScreenWasRecreatedMeanwhile() {
        ActivityController<ProtactorActivity> controller = FromStartPage.open(40, ProtactorActivity.class);
        controller.get().findViewById(R.id.cameraBtn).performClick();
        // the system recreates the screen while the camera app is open
        ProtactorActivity protractor = controller.recreate().get();
        protractor.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, protractor.findViewById(R.id.touchIv).getVisibility());
    }
}
