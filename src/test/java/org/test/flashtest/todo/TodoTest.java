package org.test.flashtest.todo;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.test.flashtest.todo.activities.ToDoActivity;
import org.test.flashtest.todo.activities.ToDoWidgetConfigTab2;
import org.test.flashtest.todo.data.TodoItem;
import org.test.flashtest.todo.db.NoteStore;
import org.test.flashtest.todo.fragment.PreferenceFrag;

import java.time.Duration;
import java.util.LinkedList;

import tools.FromStartPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The to-do lists: a placed widget's list is written in ToDoActivity (opened by a tap on the
 * widget), kept in the NoteStore, shown by the widget and listed by the settings screen that the
 * start page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoTest {

    private Application app;
    private ShadowAppWidgetManager widgets;
    /**
     * Set in placeWidget before each test, and passed to getItems to read this widget's items.
     */
    private int widgetId;

    @Before
    public void placeWidget() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Runs before each test, so each test starts with a new widget id.
        widgetId = widgets.createWidget(ToDoWidget2x2.class, R.layout.todo_widget);
    }

    private View widgetView() {
        return widgets.getViewFor(widgetId);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap on the widget opens its list. */
    private ActivityController<ToDoActivity> openListFromWidget() {
        // The click starts the widget's intent, which is recorded on the application's shadow
        // rather than on an activity.
        widgetView().findViewById(R.id.todoActClickzoneLayout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ToDoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ToDoActivity> controller = Robolectric.buildActivity(ToDoActivity.class, intent).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void add(ToDoActivity list, String text) {
        ((EditText) list.findViewById(R.id.todoNewItemEt)).setText(text);
        list.findViewById(R.id.todoAddBtn).performClick();
    }

    private static View row(ToDoActivity list, int position) {
        ListView items = list.findViewById(R.id.todoItemsLv);
        // Idles 100 ms so the list has laid out its rows. getChildAt counts only attached rows, so
        // the first visible position is subtracted; for example, with first visible 2, position 3
        // is child 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return items.getChildAt(position - items.getFirstVisiblePosition());
    }

    /** A touch at a place of the screen, as the list receives it. */
    private static void touchList(ListView list, int[] listAt, long time, int action, float x, float y) {
        // The event is built in screen coordinates, with the down time 1 ms before the event, and
        // then shifted by the list's screen location into the list's own coordinates.
        MotionEvent event = MotionEvent.obtain(time - 1, time, action, x, y, 0);
        event.offsetLocation(-listAt[0], -listAt[1]);
        list.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LinkedList<TodoItem> stored() {
        // Opens its own store and closes it in finally, even when getItems throws.
        NoteStore store = new NoteStore(app);
        try {
            return store.getItems(widgetId);
        } finally {
            store.close();
        }
    }

    @Test
    public void itemsAreAddedEditedCheckedOffDeletedAndMovedAndKept() {
        ToDoActivity list = openListFromWidget().get();
        ((EditText) list.findViewById(R.id.todoTitleEt)).setText("Shopping");
        add(list, "Milk");
        add(list, "Eggs");
        add(list, "Bread");
        add(list, "   ");
        assertEquals(3, stored().size());

        // check off Eggs, edit Bread, delete Milk
        ((CheckBox) row(list, 1).findViewById(R.id.todoItemChk)).performClick();
        row(list, 2).findViewById(R.id.todoItemTv).performClick();
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("Rye bread");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deleting Milk at row 0 leaves Eggs at row 0 and Rye bread at row 1, so the handle below
        // is Rye bread's.
        row(list, 0).findViewById(R.id.todoDeleteBtn).performClick();

        // drag Rye bread by its handle above Eggs
        View handle = row(list, 1).findViewById(R.id.todoDragIv);
        ListView items = list.findViewById(R.id.todoItemsLv);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        int[] listAt = new int[2];
        items.getLocationOnScreen(listAt);
        // The drag starts at the center of the handle, in screen coordinates.
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        touchList(items, listAt, now, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of 8 px, 20 ms apart, drag the handle 80 px up; the up event is released at
        // that same point at now + 300.
        for (int step = 1; step <= 10; step++) {
            touchList(items, listAt, now + step * 20, MotionEvent.ACTION_MOVE, x, y - step * 8);
        }
        MotionEvent up = MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, y - 80, 0);
        up.offsetLocation(-listAt[0], -listAt[1]);
        items.dispatchTouchEvent(up);
        // the drop animation reposts itself at once until its time is up: frames, one by one
        for (int frame = 0; frame < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Done finishes the activity; what it kept is read back from the store.
        list.findViewById(R.id.todoDoneBtn).performClick();
        assertTrue(list.isFinishing());

        LinkedList<TodoItem> kept = stored();
        // Rye bread now comes before Eggs; Rye bread is still CREATED and Eggs is FINISHED from
        // its check box.
        assertEquals(2, kept.size());
        assertEquals("Rye bread", kept.get(0).text);
        assertEquals(TodoItem.TodoStatus.CREATED, kept.get(0).status);
        assertEquals("Eggs", kept.get(1).text);
        assertEquals(TodoItem.TodoStatus.FINISHED, kept.get(1).status);

        // the start page's to-do screen lists it and all its items; its list opens it again
        ToDoWidgetConfigTab2 settings = FromStartPage.open(29, ToDoWidgetConfigTab2.class).get();
        // Idles and waits so the screen's lists have loaded before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        FromStartPage.waitABit();
        ListView notes = settings.findViewById(R.id.noteLv);
        // The notes list holds the two items of the list.
        assertEquals(2, notes.getAdapter().getCount());
        PreferenceFrag lists = null;
        // The last PreferenceFrag found among the fragments is the one used.
        for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFrag) {
                lists = (PreferenceFrag) fragment;
            }
        }
        ListView titles = lists.getView().findViewById(R.id.todoListLv);
        assertEquals("Shopping", titles.getAdapter().getItem(0));
        titles.performItemClick(null, 0, 0);
        Intent again = shadowOf(settings).getNextStartedActivity();
        // The intent from the title click reopens the same list, with its title and both items.
        ToDoActivity reopened = Robolectric.buildActivity(ToDoActivity.class, again).setup().get();
        assertEquals("Shopping", text(reopened.getWindow().getDecorView(), R.id.todoTitleEt));
        assertEquals(2, ((ListView) reopened.findViewById(R.id.todoItemsLv)).getAdapter().getCount());

        // an item deleted from the settings screen's list is gone from the store and the widget
        View first = notes.getAdapter().getView(0, null, notes);
        first.findViewById(R.id.deleteBtn).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals(1, stored().size());
        // With Rye bread deleted, Eggs moves up to the first slot of the widget and the second
        // slot is hidden.
        assertEquals("Eggs", text(widgetView(), R.id.note_1));
        assertEquals(View.INVISIBLE, widgetView().findViewById(R.id.note_2).getVisibility());
    }

    @Test
    public void theWidgetShowsTheListAndChecksItemsOff() {
        // Before any list is written, the widget's title view is GONE.
        assertEquals(View.GONE, widgetView().findViewById(R.id.notetitle).getVisibility());
        ToDoActivity list = openListFromWidget().get();
        ((EditText) list.findViewById(R.id.todoTitleEt)).setText("Work");
        add(list, "Report");
        add(list, "Call Ann");
        list.findViewById(R.id.todoDoneBtn).performClick();

        View widget = widgetView();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.notetitle).getVisibility());
        assertEquals("Work", text(widget, R.id.notetitle));
        assertEquals("Report", text(widget, R.id.note_1));
        assertEquals("Call Ann", text(widget, R.id.note_2));
        // Two items fill note_1 and note_2, so the third slot is INVISIBLE.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.note_3).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.note_cancel_2).getVisibility());

        // its check box on the widget checks the item off, in the store and on the widget
        widget.findViewById(R.id.noteimage_2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TodoItem.TodoStatus.FINISHED, stored().get(1).status);
        ImageView check = widgetView().findViewById(R.id.noteimage_2);
        ImageView open = widgetView().findViewById(R.id.noteimage_1);
        // The checked item's drawable comes from a different resource than the open first item's.
        assertFalse(shadowOf(check.getDrawable()).getCreatedFromResId() == shadowOf(open.getDrawable()).getCreatedFromResId());
    }
}
