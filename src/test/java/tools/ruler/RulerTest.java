/*
 * Drives the ruler as the user reaches it from the start page, on a 600 by 960 dp mdpi screen; one
 * test switches to 960 by 600. The first test dismisses the tutorial and saves a measurement to
 * the drawer's list. It then calibrates on the credit-card screen and checks that the ruler uses
 * the new density after a pause and resume. The second test draws the ruler into a bitmap and
 * reads pixels to compare tick lengths. The third drags a handle of the coin calibration view and
 * checks the density that results.
 */
package tools.ruler;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import tools.FromStartPage;
import tools.ruler.tutorial.TutorialDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ruler that the start page opens: measurements kept in its drawer, calibration by a credit card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp-mdpi")
public class RulerTest {

    /**
     * Sends one down, one move and one up event at the same height, so the view sees a single
     * horizontal jump from fromX to toX.
     */
    private static void drag(View view, float fromX, float toX, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void savesAMeasurementAndCalibratesByACreditCard() {
        // Tool id 41 is the ruler's entry in the start page's drawer; open also asserts that the
        // started intent targets RulerMainActivity.
        ActivityController<RulerMainActivity> controller = FromStartPage.open(41, RulerMainActivity.class);
        RulerMainActivity ruler = controller.get();
        // The tutorial dialog shows on its own when the ruler first opens and must be dismissed
        // before the ruler's views are used.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial instanceof TutorialDialog && tutorial.isShowing());
        tutorial.dismiss();

        DisplayMetrics metrics = ruler.getResources().getDisplayMetrics();
        RulerView rulerView = ruler.findViewById(R.id.main_rulerview);
        // Before any calibration here, the ruler's pixels per inch equal the display's xdpi.
        assertEquals(metrics.xdpi, rulerView.getCurrentDensity(), 0.01f);

        // the guides' measurement goes into the drawer's list
        ruler.findViewById(R.id.main_save_measurement_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView saved = ruler.findViewById(R.id.left_drawer);
        assertEquals(1, saved.getAdapter().getCount());
        View row = saved.getAdapter().getView(0, null, saved);
        // The row formats the length with "###0.00", so it always has two decimals; for example
        // 2.5 is shown as "2.50".
        assertEquals(new java.text.DecimalFormat("###0.00").format(rulerView.getMeasuredLengthX()),
                ((TextView) row.findViewById(R.id.drawer_list_item_x)).getText().toString());

        // calibrate: the card's long side between the guides
        shadowOf(ruler).clickMenuItem(R.id.ruler_menu_calibrate_card);
        // The calibrate menu item starts CalibrateCreditCardActivity, and the test builds that
        // screen from the same intent.
        Intent intent = shadowOf(ruler).getNextStartedActivity();
        assertEquals(CalibrateCreditCardActivity.class.getName(), intent.getComponent().getClassName());
        CalibrateCreditCardActivity card = Robolectric.buildActivity(CalibrateCreditCardActivity.class, intent)
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The value 3.37 is a card's long side in inches, so side is that length in pixels. With
        // an xdpi of 160, side is (int) 539.2 = 539, and on a 600 px wide screen left is 300 - 269
        // = 31 and right is 300 + 269 = 569.
        int side = (int) (metrics.xdpi * 3.37f);
        int left = metrics.widthPixels / 2 - side / 2;
        int right = metrics.widthPixels / 2 + side / 2;
        // Drags the right guide 34 px inward at y 50, so the card now spans 34 px less than at the
        // starting density.
        drag(card.findViewById(R.id.calibrate_card_view), right, right - 34, 50);
        card.findViewById(R.id.calibrate_save_button).performClick();
        // Saving finishes the card screen, which returns the user to the ruler.
        assertTrue(card.isFinishing());

        // back on the ruler, it measures with the new density
        controller.pause().resume();
        // The ruler reads the saved density on resume. With the numbers above, (569 - 34 - 31) /
        // 3.37 = 504 / 3.37, about 149.55 pixels per inch.
        assertEquals((right - 34 - left) / 3.37f, rulerView.getCurrentDensity(), 0.01f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void inchTicksAreLongestAtWholeInches() {
        RulerMainActivity ruler = FromStartPage.open(41, RulerMainActivity.class).get();
        RulerView rulerView = ruler.findViewById(R.id.main_rulerview);
        // With inches, the ticks fall every sixteenth of an inch.
        rulerView.setUnits("in");
        Bitmap shot = Bitmap.createBitmap(rulerView.getWidth(), rulerView.getHeight(), Bitmap.Config.ARGB_8888);
        rulerView.draw(new Canvas(shot));
        // 30 dp down, past a sixteenth's tick (12 dp) but within a whole inch's (40 dp)
        int y = Math.round(30 * ruler.getResources().getDisplayMetrics().density);
        // Position 23 sixteenths is odd, so its tick is the shortest kind. Position 32 sixteenths
        // is exactly 2 inches. With a density of 160, a sixteenth is 10 px, so the columns read
        // are 230 and 320.
        float sixteenth = rulerView.getCurrentDensity() / 16;
        boolean sixteenthReaches = false, inchReaches = false;
        // Three adjacent columns are read, so rounding of the tick's position or a thin stroke
        // still gets hit.
        for (int dx = -1; dx <= 1; dx++) {
            // Any non-white pixel at that height counts as the tick reaching down to it.
            sixteenthReaches |= shot.getPixel(Math.round(23 * sixteenth) + dx, y) != Color.WHITE;
            inchReaches |= shot.getPixel(Math.round(32 * sixteenth) + dx, y) != Color.WHITE;
        }
        assertFalse(sixteenthReaches);
        assertTrue(inchReaches);
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-mdpi")
    public void coinHandleMovesUpWithinTheView() {
        // Opens the coin screen directly, passing a starting density of 160 through the extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalibrateCoinActivity.class)
                .putExtra("ruler.app.mainactivity.EXTRA_DENSITY", 160f);
        CalibrateCoinActivity coin = Robolectric.buildActivity(CalibrateCoinActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        CalibrateCoinView view = coin.findViewById(R.id.calibrate_coin_view);
        view.setCoinDiameter(25.4f);
        // the top-left handle, 80 px up and left of the middle, goes 50 px further out: still inside the view
        float x = view.getWidth() / 2 - 80, y = view.getHeight() / 2 - 80;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x - 50, y - 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x - 50, y - 50, 0));
        // The expected 210 is the starting 160 plus the 50 px that the handle moved outward on
        // each axis.
        assertEquals(210f, view.getUserDensity(), 0.01f);
    }
}
