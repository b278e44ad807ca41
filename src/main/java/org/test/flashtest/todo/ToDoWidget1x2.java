package org.test.flashtest.todo;

public class ToDoWidget1x2 extends ToDoWidget2x2 {
}
