package org.test.flashtest.todo;

public class ToDoWidget2x3 extends ToDoWidget2x2 {
}
