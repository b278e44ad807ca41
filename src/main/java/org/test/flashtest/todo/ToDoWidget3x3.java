package org.test.flashtest.todo;

public class ToDoWidget3x3 extends ToDoWidget2x2 {
}
