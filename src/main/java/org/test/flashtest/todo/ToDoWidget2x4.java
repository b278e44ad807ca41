package org.test.flashtest.todo;

public class ToDoWidget2x4 extends ToDoWidget2x2 {
}
