package org.test.flashtest.todo;

public class ToDoWidget3x2 extends ToDoWidget2x2 {
}
