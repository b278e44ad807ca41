/*
 * Registers a shadow orientation sensor, grants the location permissions and sets a GPS last known
 * location before the compass opens, because the place text is read straight after opening. A 135°
 * sensor event is then sent, and the direction and angle layouts are checked image by image
 * through the drawable resource id each image was created from.
 */
package org.test.flashtest.compass;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The compass that the start page opens, turned by the orientation sensor. */
@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    /**
     * Compares resource ids rather than bitmaps; the child at index must be an ImageView or the
     * cast throws.
     */
    private static int imageOf(LinearLayout layout, int index) {
        return shadowOf(((ImageView) layout.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheHeadingAndThePlaceFromTheDevice() {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.2561);
        here.setLongitude(-122.5);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        CompassActivity compass = FromStartPage.open(34, CompassActivity.class).get();
        // 0.2561° × 60 is 15.366', and 0.366' × 60 is 21.96", shown as 21, so seconds are cut off
        // rather than rounded. The negative longitude is shown as W 122°30'0".
        assertEquals("N 37°15'21\"    W 122°30'0\"",
                ((TextView) compass.findViewById(R.id.textview_location)).getText().toString());

        // heading south-east: 135°
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {135f, 0f, 0f}).build());
        // Runs the main looper for two simulated seconds so that work posted after the event runs
        // before the layouts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        LinearLayout direction = compass.findViewById(R.id.layout_direction);
        assertEquals(2, direction.getChildCount());
        // 135° is drawn as two letter images, S then E.
        assertEquals(R.drawable.compass_s, imageOf(direction, 0));
        assertEquals(R.drawable.compass_e, imageOf(direction, 1));
        LinearLayout angle = compass.findViewById(R.id.layout_angle);
        assertEquals(4, angle.getChildCount());
        // The angle is one image per digit, 1, 3 and 5, then a degree sign, four children in all.
        assertEquals(R.drawable.compass_number_1, imageOf(angle, 0));
        assertEquals(R.drawable.compass_number_3, imageOf(angle, 1));
        assertEquals(R.drawable.compass_number_5, imageOf(angle, 2));
        assertEquals(R.drawable.compass_degree, imageOf(angle, 3));
    }
}
