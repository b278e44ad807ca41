package org.test.flashtest.todo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import java.util.LinkedList;

import org.dalvero.zippertools.R;
import org.test.flashtest.todo.db.NoteStore;
import org.test.flashtest.todo.activities.ToDoActivity;
import org.test.flashtest.todo.data.TodoItem;
import org.test.flashtest.todo.data.TodoSettings;
import org.test.flashtest.util.ErrorLogger;

public class ToDoWidget2x2 extends AppWidgetProvider {
    public static String TAG = "ToDoWidgetProvider";

    /**
     * Sets which way updateWidget moves the saved scroll offset; NONE redraws without changing or
     * saving it.
     */
    public static enum ScrollDirection {
        UP,
        DOWN,
        NONE
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is redrawn at its saved offset.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId, ScrollDirection.NONE);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        // One store serves all the ids and is closed once, after the loop.
        NoteStore store = new NoteStore(context.getApplicationContext());
        for (int i = 0; i < N; i++) {
            int widgetId = appWidgetIds[i];
            // Removes the note record and then the items stored for this widget id.
            store.deleteWidgetNote(widgetId);
            store.deleteWidgetItems(widgetId);
        }
        store.close();

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context aContext, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        Context context = aContext;

        // Actions are matched as strings; the toggle action carries the item id as a suffix, which
        // is why that branch uses startsWith.
        if ("org.zipper.todo.ignore_".equals(action)) {
            // Clicks on blank areas are swallowed
        } else if ("org.zipper.todo.btn.up".equals(action)) {
            // The widget id travels as an extra; if it is missing, the result is
            // INVALID_APPWIDGET_ID.
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidget(context, appWidgetManager, widgetId, ScrollDirection.UP);
        } else if ("org.zipper.todo.btn.down".equals(action)) {
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            updateWidget(context, appWidgetManager, widgetId, ScrollDirection.DOWN);
        } else if (action.startsWith("org.zipper.todo.toggle_")) {
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            String itemId = action.substring("org.zipper.todo.toggle_".length());
            toggleItem(context, Integer.parseInt(itemId));
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Redraws with NONE, so the offset is kept and the new status shows at once.
            updateWidget(context, appWidgetManager, widgetId, ScrollDirection.NONE);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // Only the single id in EXTRA_APPWIDGET_ID is handled here; it is wrapped in an array
            // for onDeleted.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                onDeleted(context, new int[]{widgetId});
            }
        } else {
            // Other actions go to AppWidgetProvider, which dispatches standard widget broadcasts
            // such as update to onUpdate.
            super.onReceive(context, intent);
        }
    }

    /**
     * Flips an item between CREATED and FINISHED and saves it; any other status becomes CREATED,
     * and an id with no item changes nothing.
     */
    public static void toggleItem(Context context, int itemId) {
        try {
            NoteStore notes = new NoteStore(context.getApplicationContext());
            TodoItem item = notes.getItem(itemId);
            if (item != null) {
                item.status = item.status == TodoItem.TodoStatus.CREATED ? TodoItem.TodoStatus.FINISHED : TodoItem.TodoStatus.CREATED;
                notes.updateItem(item);
            }
            notes.close();
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Draws one widget: applies the scroll direction, then sets the background, padding, title,
     * scroll arrows and up to 20 item rows before handing the views to appWidgetManager. Any
     * exception is logged, and the widget then keeps whatever it last showed.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, ScrollDirection direction) {
        try {
            NoteStore notes = new NoteStore(context.getApplicationContext());
            TodoSettings settings = new TodoSettings(context, notes);
            String title = notes.getTitle(widgetId);
            // The page up/down setting decides whether the scroll arrows and their bar are shown.
            boolean hasHeader = settings.isPageUpDnEnabled();
            // Check if we are currently scrolled down
            int currentPostion = notes.getScrollPosition(widgetId);
            LinkedList<TodoItem> list = notes.getItems(widgetId);
            int listSize = list.size();
            // Check if we can scroll further up
            if (direction == ScrollDirection.UP) {
                // For example, UP at offset 0 gives -1, which is clamped back to 0.
                currentPostion -= 1;
                if (currentPostion <= 0) {
                    currentPostion = 0;
                }
            }
            // Check if we can scroll further down
            if (direction == ScrollDirection.DOWN) {
                // For example, DOWN with 5 items at offset 4 gives 5, which is clamped to 4; with
                // no items, the offset keeps its incremented value, and the row loop then shows
                // nothing.
                currentPostion += 1;
                if (currentPostion >= listSize && listSize > 0) {
                    currentPostion = listSize - 1;
                }
            }
            if (direction != ScrollDirection.NONE) {
                // Only an actual scroll writes the offset back, and it does so before the store is
                // closed.
                notes.setScrollPosition(widgetId, currentPostion);
            }
            notes.close();

            // Update view
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.todo_widget);
            // Set the background
            if (settings.isBorderEnabled()) {
                // The border flag picks the drawable for both background views; the image flag
                // below then decides which of the two is visible.
                views.setImageViewResource(R.id.widget_background, R.drawable.todo_backgroundborder);
                views.setImageViewResource(R.id.widget_background_fill_rect, R.drawable.todo_backgroundborder);
            } else {
                views.setImageViewResource(R.id.widget_background, R.drawable.todo_transparent);
                views.setImageViewResource(R.id.widget_background_fill_rect, R.drawable.todo_transparent);
            }
            // Show the background
            if (settings.isUseBgImage()) {
                views.setViewVisibility(R.id.widget_background, View.VISIBLE);
                views.setViewVisibility(R.id.widget_background_fill_rect, View.INVISIBLE);
                // With a background image, the image view shows the settings' resource; otherwise
                // the fill view is shown, painted in the back color.
                views.setImageViewResource(R.id.widget_background, settings.getBackgroundResId());
            } else {
                views.setViewVisibility(R.id.widget_background, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_background_fill_rect, View.VISIBLE);
                views.setInt(R.id.widget_background_fill_rect, "setBackgroundColor", settings.getBackColor());
            }
            // Set padding
            views.setViewVisibility(R.id.padding1, View.GONE);
            views.setViewVisibility(R.id.padding2, View.GONE);
            // Both padding views start GONE; a count of 1 shows the first, 2 shows both, and any
            // other value leaves both hidden.
            int padding = settings.getPaddingCount();
            if (padding == 1) {
                views.setViewVisibility(R.id.padding1, View.VISIBLE);
            }
            if (padding == 2) {
                views.setViewVisibility(R.id.padding1, View.VISIBLE);
                views.setViewVisibility(R.id.padding2, View.VISIBLE);
            }
            // Set title
            views.setTextViewText(R.id.notetitle, Html.fromHtml("<b><u>" + title.trim() + "</u></b>"));
            views.setViewVisibility(R.id.notetitle, View.VISIBLE);
            views.setTextColor(R.id.notetitle, settings.getActiveColor());
            // Text sizes are stored as offsets: the title size is the setting plus 10.
            views.setFloat(R.id.notetitle, "setTextSize", (float) (settings.getTitleTextSize() + 10));
            // An empty title hides the title view after it has been styled.
            if (title.length() == 0) {
                views.setViewVisibility(R.id.notetitle, View.GONE);
            }
            // Enable/Disable scrolling
            boolean scrollButtonsPresent = false;
            if (hasHeader) {
                views.setViewVisibility(R.id.widget_scroll_up, View.VISIBLE);
                views.setViewVisibility(R.id.widget_scroll_down, View.VISIBLE);
                views.setViewVisibility(R.id.widget_scroll_vert_bar, View.VISIBLE);
                // Both arrows start with the placeholder drawable; the up arrow becomes live above
                // offset 0, and the down arrow while a later item exists. For example, 3 items at
                // offset 2 show only the up arrow.
                views.setImageViewResource(R.id.widget_scroll_up, R.drawable.todo_background_99_0);
                views.setImageViewResource(R.id.widget_scroll_down, R.drawable.todo_background_99_0);
                if (currentPostion > 0) {
                    views.setImageViewResource(R.id.widget_scroll_up, R.drawable.todo_action_scroll_up);
                    scrollButtonsPresent = true;
                }
                if (listSize > 1 && currentPostion < listSize - 1) {
                    views.setImageViewResource(R.id.widget_scroll_down, R.drawable.todo_action_scroll_down);
                    scrollButtonsPresent = true;
                }
            } else {
                views.setViewVisibility(R.id.widget_scroll_up, View.GONE);
                views.setViewVisibility(R.id.widget_scroll_down, View.GONE);
                views.setViewVisibility(R.id.widget_scroll_vert_bar, View.GONE);
            }
            // Note rows are looked up by field name: note_1 .. note_20
            for (int i = 1; i <= 20; i++) {
                try {
                    // Row view ids are found by reflection on the generated R.id class, so the
                    // layout needs note_i, noteimage_i and note_cancel_i for i from 1 to 20; a
                    // missing field throws, is logged, and that row is skipped.
                    int noteId = R.id.class.getDeclaredField("note_" + i).getInt(null);
                    int noteimageId = R.id.class.getDeclaredField("noteimage_" + i).getInt(null);
                    // Each row starts hidden, so rows past the end of the list, or with empty
                    // text, stay blank.
                    views.setViewVisibility(noteId, View.INVISIBLE);
                    views.setViewVisibility(noteimageId, View.INVISIBLE);
                    views.setFloat(noteId, "setTextSize", (float) (settings.getNoteTextSize() + 10));

                    int noteCancelId = R.id.class.getDeclaredField("note_cancel_" + i).getInt(null);
                    views.setViewVisibility(noteCancelId, View.INVISIBLE);
                    // Row i shows the item at the saved offset plus i-1; for example, offset 3
                    // with 5 items fills rows 1 and 2 with items 3 and 4.
                    if (currentPostion < listSize) {
                        TodoItem item = list.get(currentPostion);
                        // An item with empty text leaves its row hidden but still uses up that
                        // row.
                        if (item.text != null && !item.text.equals("")) {
                            views.setViewVisibility(noteId, View.VISIBLE);
                            views.setViewVisibility(noteimageId, View.VISIBLE);
                            if (settings.hideCheckbox()) {
                                views.setViewVisibility(noteimageId, View.GONE);
                            }
                            int newImage = settings.getActiveIconId();
                            if (item.status == TodoItem.TodoStatus.FINISHED) {
                                newImage = settings.getFinishedIconId();
                            }
                            views.setImageViewResource(noteimageId, newImage);
                            // Attach an on-click listener to the
                            // ImageView
                            Intent clickIntent = new Intent(context, ToDoWidget2x2.class);
                            // The item id goes into the action because PendingIntents are matched
                            // by action and not by extras, so each checkbox gets its own broadcast
                            // even though all share the widget id as request code.
                            clickIntent.setAction("org.zipper.todo.toggle_" + item.id);
                            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                            clickIntent.putExtra("org.zipper.todo.toggle_" + item.id, 1);

                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId,
                                    clickIntent, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(noteimageId, pendingIntent);

                            // Set text and color
                            int color = settings.getActiveColor();
                            // Finished items use the finished color and, if the cancel line is
                            // enabled, show the note_cancel overlay view.
                            if (item.status == TodoItem.TodoStatus.FINISHED) {
                                color = settings.getFinishedColor();
                                if (settings.isCancelLineEnabled()) {
                                    views.setViewVisibility(noteCancelId, View.VISIBLE);
                                }
                            }
                            views.setTextViewText(noteId, item.text);
                            views.setTextColor(noteId, color);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // Advances for every row, even when the row is skipped or throws, so rows stay in
                // step with list positions.
                currentPostion++;
            }

            // Attach an on-click listener to the entire
            // widget to act as button for the whole widget
            Intent intent = new Intent(context, ToDoActivity.class);
            // Using the widget id as the action keeps each widget's activity PendingIntent
            // distinct.
            intent.setAction("" + widgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // NEW_TASK is required to start an activity from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.todoActClickzoneLayout, pendingIntent);

            // Only attach the fake listeners if we need them!
            if (hasHeader && scrollButtonsPresent) {
                // Scroll up
                Intent clickIntent1 = new Intent(context, ToDoWidget2x2.class);
                // Arrow clicks are wired only when at least one arrow is live; both arrows then
                // get broadcasts, and a click on a placeholder arrow just redraws at the clamped
                // offset.
                clickIntent1.setAction("org.zipper.todo.btn.up");
                clickIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                clickIntent1.putExtra("org.zipper.todo.btn.up", 1);
                PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, widgetId, clickIntent1, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_scroll_up, pendingIntent1);

                // Scroll down
                Intent clickIntent2 = new Intent(context, ToDoWidget2x2.class);
                clickIntent2.setAction("org.zipper.todo.btn.down");
                clickIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                clickIntent2.putExtra("org.zipper.todo.btn.down", 1);
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, widgetId, clickIntent2, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.widget_scroll_down, pendingIntent2);

                // fake listener for blank area
                Intent fakeClickIntent = new Intent(context, ToDoWidget2x2.class);
                // The scroll bar gets a broadcast that onReceive ignores, so taps there are caught
                // and dropped.
                fakeClickIntent.setAction("org.zipper.todo.ignore_");
                int nopc = widgetId;
                views.setOnClickPendingIntent(R.id.widget_scroll_vert_bar,
                        PendingIntent.getBroadcast(context, nopc, fakeClickIntent, PendingIntent.FLAG_IMMUTABLE));

            }
            // fake listener for blank area
            Intent fakeClickIntent = new Intent(context, ToDoWidget2x2.class);
            fakeClickIntent.setAction("org.zipper.todo.ignore_");
            int nopc = widgetId;
            views.setOnClickPendingIntent(R.id.widget_layout, PendingIntent.getBroadcast(context, nopc, fakeClickIntent, PendingIntent.FLAG_IMMUTABLE));

            // Update the widget
            appWidgetManager.updateAppWidget(widgetId, views);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
