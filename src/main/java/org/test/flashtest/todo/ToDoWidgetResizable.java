package org.test.flashtest.todo;

public class ToDoWidgetResizable extends ToDoWidget2x2 {
}
