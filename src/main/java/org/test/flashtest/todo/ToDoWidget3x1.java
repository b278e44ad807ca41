package org.test.flashtest.todo;

public class ToDoWidget3x1 extends ToDoWidget2x2 {
}
