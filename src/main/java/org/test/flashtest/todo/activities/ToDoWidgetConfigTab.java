package org.test.flashtest.todo.activities;

/**
 * The to-do settings screen that the start page opens on platforms older than API 11: the same
 * screen as ToDoWidgetConfigTab2.
 */
public class ToDoWidgetConfigTab extends ToDoWidgetConfigTab2 {
}
