package org.test.flashtest.todo;

public class ToDoWidget1x1 extends ToDoWidget2x2 {
}
