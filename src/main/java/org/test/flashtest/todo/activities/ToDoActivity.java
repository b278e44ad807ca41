package org.test.flashtest.todo.activities;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.LinkedList;

import org.dalvero.zippertools.R;
import org.test.flashtest.todo.ToDoWidget2x2;
import org.test.flashtest.todo.data.TodoItem;
import org.test.flashtest.todo.db.NoteStore;

/**
 * The to-do list of one widget (EXTRA_APPWIDGET_ID): its title and items. Items are added, edited
 * (tap the text), checked off, deleted and moved by their handle; every change goes to the
 * NoteStore and to the widget at once. It also configures a newly placed widget: Done reports
 * the widget as set up.
 */
public class ToDoActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * This stays INVALID_APPWIDGET_ID when the intent carries no id, and onCreate then finishes
     * before building the screen.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * The store is opened in onCreate and closed in onDestroy. It is still null when onCreate
     * finished early, which is why onDestroy checks it.
     */
    private NoteStore store;
    private EditText titleEdit;
    private EditText newItemEdit;
    private ItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a widget being placed is removed again unless this screen reports it set up
        setResult(RESULT_CANCELED);
        if (getIntent().getExtras() != null) {
            widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        setContentView(R.layout.todo_activity);
        setTitle(R.string.todo_app_name);

        store = new NoteStore(getApplicationContext());
        titleEdit = (EditText) findViewById(R.id.todoTitleEt);
        titleEdit.setText(store.getTitle(widgetId));
        newItemEdit = (EditText) findViewById(R.id.todoNewItemEt);
        findViewById(R.id.todoAddBtn).setOnClickListener(this);
        findViewById(R.id.todoDoneBtn).setOnClickListener(this);

        DragSortListView listView = (DragSortListView) findViewById(R.id.todoItemsLv);
        // The adapter holds the store's list, ordered by position, and also serves as the drop
        // listener. A drag therefore reorders the same list that the click handlers change.
        adapter = new ItemAdapter(store.getItems(widgetId));
        listView.setAdapter(adapter);
        DragSortController controller = new DragSortController(listView);
        controller.setDragHandleId(R.id.todoDragIv);
        controller.setSortEnabled(true);
        // Removing by fling is off, so items are deleted only through their delete button. Drags
        // start on touch-down on the row's handle view.
        controller.setRemoveEnabled(false);
        controller.setDragInitMode(DragSortController.ON_DOWN);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setDropListener(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (store != null) {
            store.close();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.todoAddBtn) {
            String text = newItemEdit.getText().toString().trim();
            // Text that is blank or only whitespace adds nothing.
            if (text.length() > 0) {
                // addItem sets the item's position to the list's current count and its id from the
                // insert. The new item therefore goes last both in the store and in the adapter.
                adapter.items.add(store.addItem(new TodoItem(widgetId, text)));
                adapter.notifyDataSetChanged();
                newItemEdit.setText("");
                updateWidget();
            }
        } else if (id == R.id.todoDoneBtn) {
            // This is the only place the title is saved. Leaving any other way drops title edits
            // and keeps the RESULT_CANCELED set in onCreate.
            store.setTitle(widgetId, titleEdit.getText().toString().trim());
            updateWidget();
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, result);
            finish();
        } else if (id == R.id.todoItemChk) {
            TodoItem item = (TodoItem) v.getTag();
            // The check box has already toggled by the time its click arrives, so isChecked gives
            // the new state.
            item.status = ((CheckBox) v).isChecked() ? TodoItem.TodoStatus.FINISHED : TodoItem.TodoStatus.CREATED;
            store.updateItem(item);
            adapter.notifyDataSetChanged();
            updateWidget();
        } else if (id == R.id.todoDeleteBtn) {
            TodoItem item = (TodoItem) v.getTag();
            store.delete(item);
            adapter.items.remove(item);
            // Deleting leaves a gap in the stored positions, and saveOrder renumbers the rest from
            // 0. For example, deleting the middle of three items leaves positions 0 and 1.
            store.saveOrder(adapter.items);
            adapter.notifyDataSetChanged();
            updateWidget();
        } else if (id == R.id.todoItemTv) {
            editItem((TodoItem) v.getTag());
        }
    }

    private void editItem(final TodoItem item) {
        final EditText edit = new EditText(this);
        edit.setText(item.text);
        new AlertDialog.Builder(this).setTitle(R.string.todo_edit_item).setView(edit)
                .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = edit.getText().toString().trim();
                        // Empty text keeps the old text. The change is also skipped once the
                        // activity is finishing, because onDestroy then closes the store.
                        if (text.length() > 0 && !isFinishing()) {
                            item.text = text;
                            store.updateItem(item);
                            adapter.notifyDataSetChanged();
                            updateWidget();
                        }
                    }
                }).setNegativeButton(R.string.cancel_btn, null).show();
    }

    /**
     * Called after every change, so the placed widget shows the list as it is stored.
     */
    private void updateWidget() {
        Context context = getApplicationContext();
        ToDoWidget2x2.updateWidget(context, AppWidgetManager.getInstance(context), widgetId, ToDoWidget2x2.ScrollDirection.NONE);
    }

    class ItemAdapter extends BaseAdapter implements DragSortListView.DropListener {
        final LinkedList<TodoItem> items;

        ItemAdapter(LinkedList<TodoItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The database row id serves as the list's item id.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row still holds the previous item's tag, check state and colours.
            // Everything below is therefore set again for the current item.
            if (convertView == null) {
                convertView = LayoutInflater.from(ToDoActivity.this).inflate(R.layout.todo_item_row, parent, false);
            }
            TodoItem item = items.get(position);
            boolean finished = item.status == TodoItem.TodoStatus.FINISHED;
            CheckBox check = (CheckBox) convertView.findViewById(R.id.todoItemChk);
            check.setChecked(finished);
            check.setTag(item);
            check.setOnClickListener(ToDoActivity.this);
            TextView text = (TextView) convertView.findViewById(R.id.todoItemTv);
            text.setText(item.text);
            text.setTextColor(finished ? Color.GRAY : Color.BLACK);
            // Strike-through is set or cleared explicitly because a reused row may still carry the
            // flag from a finished item.
            text.setPaintFlags(finished ? text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                    : text.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            text.setTag(item);
            text.setOnClickListener(ToDoActivity.this);
            View delete = convertView.findViewById(R.id.todoDeleteBtn);
            delete.setTag(item);
            delete.setOnClickListener(ToDoActivity.this);
            return convertView;
        }

        @Override
        public void drop(int from, int to) {
            // Dropping an item back on its own place changes nothing and skips the store write.
            if (from == to) {
                return;
            }
            // The item is removed and then inserted at the target index. Moving from 0 to 2 in A,
            // B, C gives B, C, A, and saveOrder then writes positions 0 to 2.
            TodoItem item = items.remove(from);
            items.add(to, item);
            store.saveOrder(items);
            notifyDataSetChanged();
            updateWidget();
        }
    }
}
