package org.test.flashtest.todo;

public class ToDoWidget2x1 extends ToDoWidget2x2 {
}
