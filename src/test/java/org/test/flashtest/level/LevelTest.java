/*
 * Tests the bubble level under Robolectric. An accelerometer is registered with the shadow sensor
 * manager, and the level activity is opened from the start page. Its LevelView is handed a
 * BitmapSurface, so the frames it draws land in a 200 by 300 bitmap. tilt sends gravity split by
 * an angle between the x and z axes, and bubbleX finds the bubble as the mean x of all white
 * pixels. A second test adds no sensor and expects the no-sensor message.
 */
package org.test.flashtest.level;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.test.flashtest.level.view.LevelView;

import java.time.Duration;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bubble level that the start page opens, moved by the accelerometer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelTest {

    /** The window's surface, here a bitmap that the level draws its frames into. */
    static class BitmapSurface implements SurfaceHolder {
        /**
         * Its 200 by 300 size matches getSurfaceFrame and the size passed to surfaceChanged.
         */
        final Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);

        /**
         * Both lockCanvas overloads draw into the same bitmap, ignoring the dirty rect, and
         * unlockCanvasAndPost does nothing, so the last frame stays there for bubbleX.
         */
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas canvas) {
        }

        /**
         * Callbacks are not kept; the test calls surfaceCreated and surfaceChanged on the view
         * itself.
         */
        public void addCallback(Callback callback) {
        }

        public void removeCallback(Callback callback) {
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 200, 300);
        }

        public Surface getSurface() {
            return null;
        }

        /** The middle of the white bubble, across the screen. */
        float bubbleX() {
            // Averages the x of every pure white pixel in the bitmap, so any other white drawn
            // would shift the result; with none found, the assertion fails instead of dividing by
            // zero.
            long sum = 0;
            int count = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    if (bitmap.getPixel(x, y) == Color.WHITE) {
                        sum += x;
                        count++;
                    }
                }
            }
            assertTrue("the bubble is drawn", count > 0);
            return (float) sum / count;
        }
    }

    private static final double G = 9.81;

    /**
     * Gravity is split as x = G·sin and z = G·cos with y = 0; for 10 degrees that gives x ≈ 1.70
     * and z ≈ 9.66 m/s².
     */
    private static void tilt(SensorManager sensors, Sensor accelerometer, double degrees) {
        double radians = Math.toRadians(degrees);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {(float) (G * Math.sin(radians)), 0f, (float) (G * Math.cos(radians))}).build());
        // Three seconds of looper time let the level redraw before the bubble is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void theBubbleGoesToTheHighSide() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        LevelActivity level = FromStartPage.open(35, LevelActivity.class).get();
        // With an accelerometer present, the no-sensor message must be hidden.
        assertEquals(View.GONE, level.findViewById(R.id.noSensorTv).getVisibility());

        LevelView view = level.findViewById(R.id.levelView);
        BitmapSurface surface = new BitmapSurface();
        view.surfaceCreated(surface);
        view.surfaceChanged(surface, 0, 200, 300);

        // Flat, the bubble must sit at x 100 within 2. At +10 and −10 degrees it must move past
        // 110 and below 90, mirrored about the centre, so left ≈ 200 − right.
        tilt(sensors, accelerometer, 0);
        assertEquals(100f, surface.bubbleX(), 2f);
        tilt(sensors, accelerometer, 10);
        float right = surface.bubbleX();
        tilt(sensors, accelerometer, -10);
        float left = surface.bubbleX();
        assertTrue(right + " " + left, right > 110 && left < 90);
        assertEquals(200 - right, left, 2f);
    }

    @Test
    public void withoutAnAccelerometerItSaysSo() {
        // No sensor is added here, so the message must be visible.
        LevelActivity level = FromStartPage.open(35, LevelActivity.class).get();
        assertEquals(View.VISIBLE, level.findViewById(R.id.noSensorTv).getVisibility());
    }
}
