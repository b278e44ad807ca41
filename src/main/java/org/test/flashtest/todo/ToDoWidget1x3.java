package org.test.flashtest.todo;

public class ToDoWidget1x3 extends ToDoWidget2x2 {
}
