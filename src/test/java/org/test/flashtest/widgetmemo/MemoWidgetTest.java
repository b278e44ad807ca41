/*
 * Drives the memo widgets end to end under Robolectric: widgets are created through the shadow
 * AppWidgetManager, and their rendered views are clicked to start MemoWidgetSettingFragAct. Text
 * typed on its pager pages is saved, and the widget's redrawn views are then checked. setUp clears
 * the MemoDbHelper instance field and fetches the application and the widget shadow again before
 * every test. openSettings and page are the shared steps: the first follows a widget tap to the
 * recorded activity intent and builds that screen, and the second switches the ViewPager and
 * returns the fragment view at that index. Later tests reach the memo list, the D-day view and the
 * preference screen from the start page or a menu.
 */
package org.test.flashtest.widgetmemo;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The memo widgets: a placed widget, tapped, opens its settings, where a memo or a D-day is
 * written and styled; the widget then shows it, and the memo list that the start page opens lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoWidgetTest {

    private Application app;
    /**
     * Shadow of the real AppWidgetManager, used both to create widgets and to read back the view
     * each widget currently renders.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // each test is a new process of the app: its database helper is made anew, on this test's files
        java.lang.reflect.Field helper = org.test.flashtest.widgetmemo.memodb.MemoDbHelper.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its declared access, and
        // Field.set with a null target only works because instance is a static field.
        helper.setAccessible(true);
        helper.set(null, null);
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Throws a ClassCastException if the id is not a TextView, and a NullPointerException if the
     * id is absent from root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the widget's text and starts the screen that the tap opens. */
    private MemoWidgetSettingFragAct openSettings(int widgetId, int textId) {
        // Robolectric records an activity started by the widget's click intent instead of
        // launching it, so the screen is built below from the recorded intent.
        widgets.getViewFor(widgetId).findViewById(textId).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Checking the target class first makes a wrong tap target fail here, not later as a
        // confusing activity setup error.
        assertEquals(MemoWidgetSettingFragAct.class.getName(), intent.getComponent().getClassName());
        MemoWidgetSettingFragAct settings = Robolectric.buildActivity(MemoWidgetSettingFragAct.class, intent)
                .setup().visible().get();
        // Advances the main looper clock by 1.1 seconds, so work the screen posts with a delay up
        // to that length runs before the test touches the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return settings;
    }

    private static View page(MemoWidgetSettingFragAct settings, int position) {
        ViewPager pager = settings.findViewById(R.id.pager);
        // Idling after setCurrentItem lets the pager create and attach the fragment for that
        // position.
        pager.setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        // This indexes fragments by pager position, which assumes the fragment manager lists them
        // in page order.
        return settings.getSupportFragmentManager().getFragments().get(position).getView();
    }

    @Test
    public void aMemoIsWrittenStyledAndShownByThe2x1Widget() {
        int widgetId = widgets.createWidget(MemoWidgetProvider2x1.class, R.layout.widget_v_2x1);
        // A fresh widget with no memo shows this placeholder in its center text view.
        assertEquals("Zipper\nMemo", text(widgets.getViewFor(widgetId), R.id.center_text));

        MemoWidgetSettingFragAct settings = openSettings(widgetId, R.id.center_text);
        View edit = page(settings, 0);
        ((EditText) edit.findViewById(R.id.inputEdit)).setText("Buy milk");
        // Top then left alignment should move the memo into top_left_text and hide center_text, as
        // the assertions below check.
        edit.findViewById(R.id.topAlignIv).performClick();
        edit.findViewById(R.id.leftAlignIv).performClick();
        edit.findViewById(R.id.okBtn).performClick();
        // Runs the save and widget update posted to the main looper before the widget view is read
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());

        View widget = widgets.getViewFor(widgetId);
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.center_text).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.top_left_text).getVisibility());
        assertEquals("Buy milk", text(widget, R.id.top_left_text));

        // the memo list of the start page lists it, and opens it again
        MemoWidgetMainAct main = FromStartPage.open(25, MemoWidgetMainAct.class).get();
        ListView list = main.findViewById(R.id.widgetList);
        // The adapter count includes header views, so exactly one memo row means headers plus one.
        assertEquals(list.getHeaderViewsCount() + 1, list.getAdapter().getCount());
        // The position after the headers is the first data row, here the memo just saved.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MemoWidgetSettingFragAct.class.getName(), again.getComponent().getClassName());
        // The -1 default makes a missing INTENT_WIDGET_ID extra fail the comparison, not pass
        // silently.
        assertEquals(widgetId, again.getIntExtra("INTENT_WIDGET_ID", -1));
    }

    @Test
    public void anUnsavedMemoIsStillConfirmedAfterTheScreenTurns() {
        int widgetId = widgets.createWidget(MemoWidgetProvider2x1.class, R.layout.widget_v_2x1);
        // Unlike openSettings, this does not check the intent's target and skips the 1.1 second
        // idle.
        widgets.getViewFor(widgetId).findViewById(R.id.center_text).performClick();
        org.robolectric.android.controller.ActivityController<MemoWidgetSettingFragAct> screen = Robolectric
                .buildActivity(MemoWidgetSettingFragAct.class, shadowOf(app).getNextStartedActivity()).setup().visible();
        ((EditText) page(screen.get(), 0).findViewById(R.id.inputEdit)).setText("Buy milk");
        // recreate tears the activity down and builds it again, as a configuration change does, so
        // the typed text must survive through saved state.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().onBackPressed();
        // Back leaving the recreated screen open is how this test sees that the unsaved text was
        // kept.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void aDdayIsCountedByThe2x2Widget() {
        int widgetId = widgets.createWidget(MemoWidgetProvider2x2.class, R.layout.widget_v_2x2);
        MemoWidgetSettingFragAct settings = openSettings(widgetId, R.id.center_text);
        // Page 1 of the pager is the D-day editor; page 0 is the memo editor.
        View dday = page(settings, 1);
        ((EditText) dday.findViewById(R.id.ddayTitleEdit)).setText("Exam");
        dday.findViewById(R.id.ddayDateValueBtn).performClick();
        // Three days after today in local time, so the widget should count down "D-3".
        Calendar inThreeDays = Calendar.getInstance();
        inThreeDays.add(Calendar.DAY_OF_MONTH, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog's month argument is, so the value
        // passes through unchanged.
        picker.updateDate(inThreeDays.get(Calendar.YEAR), inThreeDays.get(Calendar.MONTH), inThreeDays.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dday.findViewById(R.id.okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // it was a memo widget: overwrite it with the D-day
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // If no overwrite question appeared, the latest dialog is still the picker and this step
        // is skipped.
        if (confirm != picker && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(settings.isFinishing());

        View widget = widgets.getViewFor(widgetId);
        // The title, a newline, then "D-" and the days left: a date three days ahead gives
        // "Exam\nD-3".
        assertEquals("Exam\nD-3", text(widget, R.id.center_text));

        // a tap on a D-day widget opens its D-day view
        widget.findViewById(R.id.center_text).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MemoWidgetDDayViewAct.class.getName(), intent.getComponent().getClassName());
        // Building the D-day view checks that it starts from the tap's intent without throwing.
        Robolectric.buildActivity(MemoWidgetDDayViewAct.class, intent).setup().visible();
    }

    @Test
    public void theResizableWidgetRedrawsAtItsNewSize() {
        // The resizable provider reuses the 2x2 layout for its first draw.
        int widgetId = widgets.createWidget(MemoWidgetProviderResizable.class, R.layout.widget_v_2x2);
        MemoWidgetSettingFragAct settings = openSettings(widgetId, R.id.center_text);
        View edit = page(settings, 0);
        ((EditText) edit.findViewById(R.id.inputEdit)).setText("Call home");
        edit.findViewById(R.id.okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call home", text(widgets.getViewFor(widgetId), R.id.center_text));

        android.os.Bundle options = new android.os.Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        // New minimum size options are pushed for this widget; the memo must still be drawn
        // afterwards, and the stored record must hold the new width.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(widgetId, options);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call home", text(widgets.getViewFor(widgetId), R.id.center_text));
        // Reads the memo straight from the database through MemoDao, so the check covers what was
        // stored, not only what was drawn.
        assertEquals(250, new org.test.flashtest.widgetmemo.memodb.MemoDao(app).getMemo(widgetId).widgetMinWidth);
    }

    @Test
    public void aWidgetSizeIsSwitchedOffFromTheSettings() {
        // the device lists the widgets that the manifest declares
        for (Class<?> provider : new Class<?>[] {MemoWidgetProvider2x1.class, MemoWidgetProvider2x2.class}) {
            android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
            info.provider = new android.content.ComponentName(app, provider);
            info.providerInfo = new android.content.pm.ActivityInfo();
            info.providerInfo.packageName = app.getPackageName();
            info.providerInfo.name = provider.getName();
            info.providerInfo.applicationInfo = app.getApplicationInfo();
            widgets.addInstalledProvider(info);
        }
        MemoWidgetMainAct main = FromStartPage.open(25, MemoWidgetMainAct.class).get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        MemoWidgetPreferenceAct preferences = Robolectric.buildActivity(MemoWidgetPreferenceAct.class, intent).setup().visible().get();
        android.view.ViewGroup rows = preferences.findViewById(R.id.widgetListLayout);
        // Child index 1 relies on the registration order above; the label check guards that
        // assumption.
        android.widget.CheckBox size2x2 = (android.widget.CheckBox) rows.getChildAt(1);
        assertEquals("Widget 2x2", size2x2.getText().toString());
        assertTrue(size2x2.isChecked());
        size2x2.setChecked(false);
        preferences.findViewById(R.id.okBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the unchecked size is disabled; the 2x1 provider keeps its default state because it
        // was never set.
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new android.content.ComponentName(app, MemoWidgetProvider2x2.class)));
        assertEquals(android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager()
                .getComponentEnabledSetting(new android.content.ComponentName(app, MemoWidgetProvider2x1.class)));
        assertTrue(preferences.isFinishing());
    }
}
