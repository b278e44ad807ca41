/*
 * Opens the date calculator, checks that the first start launches the tutorial, then finds the
 * wanted tab's fragment and drives its date fields through the picker dialogs. One test checks the
 * day, week and month counts between two dates, and that saving them under a name starts DateList2
 * with one row. The others add or subtract days from a date and check that a negative count is
 * saved with its sign. openTab sets main, which the tests later read for the activity a save
 * starts, so openTab must run first in each test.
 */
package org.test.flashtest.datecalculator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.datecalculator.input.DateInputFragment;
import org.test.flashtest.datecalculator.input.DateInputFragment2;
import org.test.flashtest.datecalculator.tutorial.TutorialActivity;

import java.time.Duration;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The date calculator that the start page opens: days between dates, a date plus days, saved D-days. */
@RunWith(RobolectricTestRunner.class)
public class DateCalcTest {

    private DateCalcMainActivity main;

    /**
     * Returns the root view of the first fragment of the given type, or throws AssertionError if
     * there is none. The 200 ms idle is needed because the tab fragments are not attached right
     * after the activity opens.
     */
    private View openTab(Class<? extends Fragment> type) {
        main = FromStartPage.open(32, DateCalcMainActivity.class).get();
        // the first start shows the tutorial
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // the tabs join after the first frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Taps a date field and picks the date in the dialog that it opens. */
    private static void pickDate(View tab, int field, int year, int month, int day) {
        // Months are zero-based as in Calendar, so 0 is January. The DatePicker is found in the
        // dialog's view tree, set and confirmed, then the looper is idled so the field shows the
        // choice.
        tab.findViewById(field).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = Device.find(dialog.getWindow().getDecorView(), DatePicker.class);
        picker.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void daysBetweenTwoDatesAreSavedAsADdayAndListed() {
        View tab = openTab(DateInputFragment.class);
        pickDate(tab, R.id.datePickerTv1, 2024, 0, 1);
        // From 2024-01-01 to 2024-03-01 is 31 days of January plus 29 of leap-year February, 60 in
        // all.
        pickDate(tab, R.id.datePickerTv2, 2024, 2, 1);
        assertEquals("2024-01-01", text(tab, R.id.datePickerTv1));

        tab.findViewById(R.id.result).performClick();
        assertEquals("60", text(tab, R.id.rDays));
        // 60 days is 8 whole weeks (56 days); January to March is 2 months.
        assertEquals("8", text(tab, R.id.rWeeks));
        assertEquals("2", text(tab, R.id.rMonths));

        // save it under a name; the saved list opens
        tab.findViewById(R.id.btn_add).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.date_name)).setText("Spring");
        // Confirming the name dialog saves the entry and starts DateList2, built next from that
        // intent.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DateList2.class.getName(), intent.getComponent().getClassName());

        DateList2 list = Robolectric.buildActivity(DateList2.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.findViewById(R.id.listview);
        // Exactly one saved row, named as typed.
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Spring", ((TextView) row.findViewById(R.id.rTitle)).getText().toString());
    }

    @Test
    public void aDatePlusOrMinusDays() {
        View tab = openTab(DateInputFragment2.class);
        // 2023-12-25 plus 10 days crosses into the next year, giving 2024-01-04. The expected text
        // uses the activity's own dateWithDayFormat, so it matches whatever the locale prints.
        pickDate(tab, R.id.datePickerTv1, 2023, 11, 25);
        ((EditText) tab.findViewById(R.id.numberField)).setText("10");
        tab.findViewById(R.id.result).performClick();
        assertEquals(DateCalcMainActivity.dateWithDayFormat.format(new java.util.GregorianCalendar(2024, 0, 4).getTime()),
                text(tab, R.id.rDate));

        // The toggle switches to subtracting: 25 − 10 gives 2023-12-15, and the day count reads
        // −10.
        tab.findViewById(R.id.aadOrDrop).performClick();
        tab.findViewById(R.id.result).performClick();
        assertEquals(DateCalcMainActivity.dateWithDayFormat.format(new java.util.GregorianCalendar(2023, 11, 15).getTime()),
                text(tab, R.id.rDate));
        assertEquals("-10", text(tab, R.id.rDays));

        // no number: nothing is worked out
        ((EditText) tab.findViewById(R.id.numberField)).setText("");
        // With the number field empty, pressing result leaves the previous −10 in place.
        tab.findViewById(R.id.result).performClick();
        assertEquals("-10", text(tab, R.id.rDays));
    }

    @Test
    public void aDateMinusDaysIsSavedWithItsSign() {
        View tab = openTab(DateInputFragment2.class);
        pickDate(tab, R.id.datePickerTv1, 2023, 11, 25);
        ((EditText) tab.findViewById(R.id.numberField)).setText("10");
        tab.findViewById(R.id.aadOrDrop).performClick();
        // No name is typed; the positive button still saves, and the row shows −10 followed by the
        // unit string.
        tab.findViewById(R.id.btn_add).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();

        DateList2 list = Robolectric.buildActivity(DateList2.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView listView = list.findViewById(R.id.listview);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("-10" + list.getString(R.string.datecalc_unit), ((TextView) row.findViewById(R.id.rDays)).getText().toString());
    }
}
