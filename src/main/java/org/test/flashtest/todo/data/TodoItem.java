package org.test.flashtest.todo.data;

/**
 * One line of a to-do list: its text and whether it is done. Each list belongs to one placed
 * widget (widgetId); position orders the lines of a list.
 */
public class TodoItem {

    public enum TodoStatus {
        CREATED, FINISHED
    }

    public int id;
    public int widgetId;
    public int position;
    public String text;
    public TodoStatus status = TodoStatus.CREATED;

    public TodoItem() {
    }

    public TodoItem(int widgetId, String text) {
        this.widgetId = widgetId;
        this.text = text;
    }
}
