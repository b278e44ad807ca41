package org.test.flashtest.todo;

public class ToDoWidget3x4 extends ToDoWidget2x2 {
}
