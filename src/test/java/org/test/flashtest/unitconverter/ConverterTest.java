/*
 * Tests the unit converter by driving its screens the way a user would. openCategory goes from the
 * start page to the category list, taps one entry, and builds the detail screen from the intent
 * that the list asked to start. press clicks keypad views in order and text reads a display field.
 * After a spinner selection, the tests idle the main looper, so the selection's handling has run
 * before any result is read.
 */
package org.test.flashtest.unitconverter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unit converter that the start page opens: a category from the list, then its keypad. */
@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    /** Taps the category at this place of the main list and starts the screen it asks for. */
    private static ConverterDetailActivity openCategory(int position) {
        ConverterMainActivity main = FromStartPage.open(36, ConverterMainActivity.class).get();
        ListView list = main.findViewById(R.id.unitListview);
        list.performItemClick(null, position, position);
        // Robolectric records the intent instead of starting it. The detail screen is built from
        // that same intent, so it receives exactly the extras the list screen put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConverterDetailActivity.class.getName(), intent.getComponent().getClassName());
        ConverterDetailActivity detail = Robolectric.buildActivity(ConverterDetailActivity.class, intent).setup().visible().get();
        // Runs the work posted during setup, so the displays hold their first values before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /**
     * Clicks each key in the order given, so a call reads like the user's keystrokes.
     */
    private static void press(ConverterDetailActivity detail, int... keys) {
        for (int key : keys) {
            detail.findViewById(key).performClick();
        }
    }

    private static String text(ConverterDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void convertsLengthsAsTheKeysAndUnitsChange() {
        ConverterDetailActivity detail = openCategory(0);
        assertEquals(detail.getString(R.string.converter_type_distance), detail.getTitle().toString());

        // cm to m, as the category starts
        press(detail, R.id.button1, R.id.button2, R.id.button5);
        // Entering 125 in centimetres gives 125 / 100 = 1.25 in metres.
        assertEquals("125", text(detail, R.id.converter_value));
        assertEquals("1.25", text(detail, R.id.converter_result));

        // The value becomes 125.5 cm, which is 1.255 m.
        press(detail, R.id.buttonPoint, R.id.button5);
        assertEquals("1.255", text(detail, R.id.converter_result));
        // The first CE removes the 5 and the second removes the point, leaving 125. Inv then
        // negates it, giving -1.25 m.
        press(detail, R.id.buttonCE, R.id.buttonCE, R.id.buttonInv);
        assertEquals("-1.25", text(detail, R.id.converter_result));

        // to inches
        Spinner target = detail.findViewById(R.id.converter_unit_select_target);
        // Target entry 4 is inches. -125 cm / 2.54 = -49.2125984…, shown with six decimals as
        // -49.212598.
        target.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-49.212598", text(detail, R.id.converter_result));

        // C clears the whole entry, and the result falls back to "0".
        press(detail, R.id.buttonC);
        assertEquals("0", text(detail, R.id.converter_result));
    }

    @Test
    public void mileageTakesAZeroWithAPointAndConvertsBetweenUkAndUsGallons() {
        ConverterDetailActivity detail = openCategory(9);

        // l/100km to mpg, as the category starts
        press(detail, R.id.button0, R.id.buttonPoint, R.id.button0);
        // The keys 0, point, 0 must be accepted and leave the result at "0".
        assertEquals("0", text(detail, R.id.converter_result));

        // UK mpg to US mpg
        Spinner source = detail.findViewById(R.id.converter_unit_select_source);
        // Source entry 1 and target entry 2 are UK and US mpg. The looper is idled after both
        // selections, before C clears the entry.
        source.setSelection(1);
        Spinner target = detail.findViewById(R.id.converter_unit_select_target);
        target.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        press(detail, R.id.buttonC, R.id.button1, R.id.button0);
        // 10 UK mpg × 3.785411784 / 4.54609 (US over UK gallon, in litres) = 8.3267418…, shown as
        // 8.326742.
        assertEquals("8.326742", text(detail, R.id.converter_result));
    }

    @Test
    public void temperaturesConvertWithTheirOffsetAndAllUnitsAreListed() {
        ConverterDetailActivity detail = openCategory(2);

        // °C to °F
        press(detail, R.id.button1, R.id.button0, R.id.button0);
        // The offset is applied after scaling: 100 × 9 / 5 + 32 = 212.
        assertEquals("212", text(detail, R.id.converter_result));

        // All opens a dialog whose title holds the source unit and value, with one item per listed
        // unit. 100 °C gives 100 + 273.15 = 373.15 K.
        press(detail, R.id.buttonAll);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("°C: 100", shadowOf(dialog).getTitle().toString());
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals(3, items.length);
        assertTrue(java.util.Arrays.asList(items).toString(),
                java.util.Arrays.asList(items).contains("K: 373.15"));
    }
}
